/*
 * Supplies a form's submit action and accepts the form builder policy it belongs to.
 */
package com.dorvavia.cm.app.formbuilder.submit;

import com.dorvavia.cm.app.formbuilder.FormBuilderPolicy;

public interface SubmitActionPolicy {
    public SubmitAction getSubmitAction();

    public void setFormBuilderPolicy(FormBuilderPolicy formBuilderPolicy);
}
