/*
 * Moves text-input data between the form parameters and the stored form data.
 * setDefaultParameterValues seeds the "inputText" parameter from the policy's defaultText value.
 * storeFieldData reads that same key and appends one StringFormData, identified by the policy name
 * and labelled with the field label, to the caller's list.
 */
package com.dorvavia.cm.app.formbuilder.field.textinput;

import com.dorvavia.cm.app.formbuilder.field.FormFieldControllerImpl;
import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.FormParameters;
import com.dorvavia.cm.app.formbuilder.submit.formdata.StringFormData;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.util.List;

public class TextInputFieldController extends FormFieldControllerImpl
{

    /**
     * Unlike the text-area controller, this override is public; both append exactly one entry per
     * call.
     */
    public void storeFieldData(
            FormFieldPolicy formFieldPolicy,
            FormParameters formParameters,
            List dataStorage) throws CMException
    {
        String id = formFieldPolicy.getPolicyName();
        String label = formFieldPolicy.getLabel();
        // The key must match the one seeded in setDefaultParameterValues below.
        String value = formParameters.getParameterValue("inputText");

        dataStorage.add(new StringFormData(id, label, value));
    }

    /**
     * @see com.dorvavia.cm.app.formbuilder.field.FormFieldControllerImpl#setDefaultParameterValues(com.dorvavia.cm.app.formbuilder.input.FormParameters, com.dorvavia.cm.policy.Policy)
     */
    protected void setDefaultParameterValues(
            FormParameters formParameters,
            Policy policy) throws CMException
    {
        // The cast assumes this controller is only given text-input policies.
        TextInputFieldPolicy textInputPolicy = (TextInputFieldPolicy)policy;
        
        formParameters.setDefaultValue("inputText",
                                        textInputPolicy.getDefaultText());
    }
}
