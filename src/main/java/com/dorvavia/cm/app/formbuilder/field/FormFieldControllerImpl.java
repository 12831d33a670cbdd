/*
 * Base controller for one form field: it checks a request against the field's validation rules,
 * builds the view model from errors, parameters and view mode, and stores submitted data.
 * validateRequest leaves its error list on the request under the policy name plus ".errors", and
 * getModel reads it back from there, so errors reach the model only when validation ran earlier on
 * the same request. Subclasses supply defaults through setDefaultParameterValues and do the
 * storing in the abstract storeFieldData overload, which the public one calls with the request
 * wrapped as FormParameters.
 */
package com.dorvavia.cm.app.formbuilder.field;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.formbuilder.BaseFormController;
import com.dorvavia.cm.app.formbuilder.input.FormParameters;
import com.dorvavia.cm.app.formbuilder.input.WrapperFormParameters;
import com.dorvavia.cm.app.formbuilder.input.validation.policy.ValidationRulePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class FormFieldControllerImpl extends BaseFormController
    implements FormFieldController
{
    /**
     * Model keys under which getModel puts the error list and the FormParameters;
     * getFormParametersFromModel reads the latter back.
     */
    public final static String MODEL_ERRORS = "errors";
    public final static String MODEL_PARAMETERS = "parameters";

    public void validateRequest(FormFieldPolicy policy,
                                HttpServletRequest request,
                                List errors)
        throws CMException
    {
        Map validationPolicyMap = policy.getValidationPolicyMap();
        FormParameters formParameters = new WrapperFormParameters(request,
                                                                  policy);

        // Each ValidationRulePolicy appends to the shared errors list; with no map the rules are
        // skipped, but the list is still stored on the request below.
        if (validationPolicyMap != null) {
            Collection validationPolicies = validationPolicyMap.values();
            Iterator iter = validationPolicies.iterator();
            while (iter.hasNext()) {
                ValidationRulePolicy validationPolicy =
                    (ValidationRulePolicy) iter.next();
                validationPolicy.validate(formParameters, errors);
            }
        }
        // store errors on request
        request.setAttribute(policy.getPolicyName()+".errors", errors);
    }

    protected FormFieldPolicy getPolicyFromRequest(HttpServletRequest request)
        throws CMException
    {
        FormFieldPolicy policy =
            (FormFieldPolicy) getContext(request).getPolicy();
        return policy;
    }

    /**
     * Fetch data from request and store in model
     */
    protected Map getModel(ContentId contentId,
                           String mode,
                           HttpServletRequest request)
        throws CMException
    {
        Map model = super.getModel(contentId, mode, request);
        Policy policy = getPolicyFromRequest(request);

        // store errors in model
        // they may have been stored in request when validation failed
        List errors = (List) request.getAttribute(policy.getPolicyName()+".errors");
        // Null when validateRequest has not run for this policy on this request.
        model.put(MODEL_ERRORS, errors);

        // store parameters in model
        FormParameters formParameters = new WrapperFormParameters(request, policy);
        // Runs before the parameters go into the model, so subclasses such as the selector
        // controller see the defaults through getFormParametersFromModel.
        setDefaultParameterValues(formParameters, policy);
        model.put(MODEL_PARAMETERS, formParameters);

        // fetch from request if view mode
        Boolean isViewMode = (Boolean) request.getAttribute("form.isViewMode");
        // The key is added only when the request attribute is set, so a view can find isViewMode
        // absent.
        if (isViewMode != null) {
            model.put("isViewMode", isViewMode);
        }

        return model;
    }

    protected FormParameters getFormParametersFromModel(Map model)
    {
        return (FormParameters) model.get(MODEL_PARAMETERS);
    }

    protected void setDefaultParameterValues(FormParameters formParameters,
                                             Policy policy)
        throws CMException
    {
        // subclasses are supposed to override this method
    }

    public void storeFieldData(FormFieldPolicy policy,
                               HttpServletRequest request,
                               List dataStorage)
        throws CMException
    {
        FormParameters formParameters = new WrapperFormParameters(request, policy);
        // Wraps the request the same way validateRequest does, so the subclass reads the same
        // values that were validated.
        storeFieldData(policy, formParameters, dataStorage);
    }

    protected abstract void storeFieldData(FormFieldPolicy policy,
                                           FormParameters formParameters,
                                           List dataStorage)
        throws CMException;
}
