/*
 * Submit policy whose action does nothing and always reports success; the form builder policy it
 * is given is discarded, so it keeps no state.
 */
package com.dorvavia.cm.app.formbuilder.submit;

import com.dorvavia.cm.app.formbuilder.FormBasePolicy;
import com.dorvavia.cm.app.formbuilder.FormBuilderPolicy;

import java.util.logging.Logger;

public class NoActionPolicy extends FormBasePolicy implements
        SubmitActionPolicy
{
    private static String CLASS = NoActionPolicy.class.getName();

    static Logger logger = Logger.getLogger(CLASS);

    public SubmitAction getSubmitAction() {
        return new NoSubmitAction();
    }

    public void setFormBuilderPolicy(FormBuilderPolicy formBuilderPolicy) {
        // Ignored
    }
}
