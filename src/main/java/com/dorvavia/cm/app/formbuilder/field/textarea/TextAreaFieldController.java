/*
 * Moves text-area data between the form parameters and the stored form data.
 * setDefaultParameterValues seeds the "textArea" parameter from the policy's default text.
 * storeFieldData later reads that same key and appends one StringFormData, identified by the
 * policy name and labelled with the field label. RequiredTextAreaFieldPolicy validates this same
 * key, so renaming it in one place breaks the link.
 */
package com.dorvavia.cm.app.formbuilder.field.textarea;

import com.dorvavia.cm.app.formbuilder.field.FormFieldControllerImpl;
import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.FormParameters;
import com.dorvavia.cm.app.formbuilder.submit.formdata.StringFormData;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.util.List;

public class TextAreaFieldController extends FormFieldControllerImpl
{

    protected void storeFieldData(
        FormFieldPolicy policy,
        FormParameters formParameters,
        List dataStorage) throws CMException
    {
        // The policy name is the id of the stored entry, and the label travels with it.
        String id = policy.getPolicyName();
        String label = policy.getLabel();
        String value = formParameters.getParameterValue("textArea");

        dataStorage.add(new StringFormData(id, label, value));
    }

    /**
     * @see com.dorvavia.cm.app.formbuilder.field.FormFieldControllerImpl#setDefaultParameterValues(com.dorvavia.cm.app.formbuilder.input.FormParameters, com.dorvavia.cm.policy.Policy)
     */
    protected void setDefaultParameterValues(
            FormParameters formParameters,
            Policy policy) throws CMException
    {
        // The cast assumes this controller is only given text-area policies.
        TextAreaFieldPolicy textAreaFieldPolicy = (TextAreaFieldPolicy)policy;
        
        formParameters.setDefaultValue("textArea",
                                        textAreaFieldPolicy.getDefaultText());
    }
}
