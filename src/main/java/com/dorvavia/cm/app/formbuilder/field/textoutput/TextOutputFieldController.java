/*
 * Controller for display-only text fields. It sets no default parameter values and stores nothing,
 * so such a field adds no entries to the data-storage list that other controllers fill when form
 * data is saved.
 */
package com.dorvavia.cm.app.formbuilder.field.textoutput;

import com.dorvavia.cm.app.formbuilder.field.FormFieldControllerImpl;
import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.FormParameters;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.util.List;

public class TextOutputFieldController extends FormFieldControllerImpl
{
 
    protected void setDefaultParameterValues(FormParameters formParameters,
                                             Policy policy) throws CMException
    {
    }

    public void storeFieldData(FormFieldPolicy formFieldPolicy,
                               FormParameters formParameters,
                               List dataStorage) throws CMException
    {
        // not to be included in data-input map
    }

}
