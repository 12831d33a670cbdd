/*
 * Controller for a selector field whose submitted values arrive under the parameter name "select".
 * Default values are the labels of options marked default-selected, and the model's options list
 * pairs each option with whether its label is among the "select" values.
 */
package com.dorvavia.cm.app.formbuilder.field.selector;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.formbuilder.field.FormFieldControllerImpl;
import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.FormParameters;
import com.dorvavia.cm.app.formbuilder.submit.formdata.StringArrayFormData;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SelectorFieldController extends FormFieldControllerImpl
{
    protected void setDefaultParameterValues(FormParameters formParameters,
                                             Policy policy)
        throws CMException
    {
        // Defaults are option labels, so both stored data and selection matching work on labels
        // rather than indexes.
        formParameters.setDefaultValues("select",
                                     ((SelectorFieldPolicy) policy).getDefaultSelectedOptions());
    }

    public void storeFieldData(FormFieldPolicy formFieldPolicy,
                               FormParameters formParameters, 
                               List dataStorage) throws CMException
    {
        String id = formFieldPolicy.getPolicyName();
        String label = formFieldPolicy.getLabel();
        String[] values = formParameters.getParameterValues("select");
        // Adds one entry keyed by the policy name, holding the field label and the selected
        // labels.
        dataStorage.add(new StringArrayFormData(id, label, values));
    }

    protected Map getModel(ContentId contentId,
                           String mode,
                           HttpServletRequest request) throws CMException
    {
        Map model = super.getModel(contentId, mode, request);
        SelectorFieldPolicy policy = (SelectorFieldPolicy) getPolicyFromRequest(request);

        SelectorOptions selectOptions = policy.getOptions();

        FormParameters formParameters = getFormParametersFromModel(model);
        // The parameters already carry the defaults set during super.getModel; for options A, B, C
        // and values {"B"}, only the Option for B is marked selected.
        List options =
            selectOptions.getOptions(formParameters.getParameterValues("select"));

        model.put("options", options);
        return model;
    }

}
