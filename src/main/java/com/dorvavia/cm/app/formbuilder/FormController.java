/*
 * Builds the model for a form page on top of the base model. It takes the form policy's "form"
 * child and collects that child's policies in name order. On POST it first validates each form
 * field through the controller returned as its output template. Only if every field passes does it
 * store the field data and run the submit action. The errors, hasErrors and formPolicies entries
 * are added only when the "form" child exists.
 */
package com.dorvavia.cm.app.formbuilder;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.formbuilder.field.FormFieldController;
import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.submit.SubmitAction;
import com.dorvavia.cm.app.policy.MultiTypeDuplicatorPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller for forms built with the form builder.
 * 
 */
@PublicApi
public class FormController extends BaseFormController
{
    @SuppressWarnings("unchecked")
    public Map getModel(ContentId cid,
                        String parameter,
                        HttpServletRequest request)
        throws CMException
    {        
        Map model = super.getModel(cid, parameter, request);
        
        // Assumes the policy the base model put under "policy" is a FormBuilderPolicy.
        FormBuilderPolicy policy = (FormBuilderPolicy) getPolicy(model);

        MultiTypeDuplicatorPolicy multiTypeDuplicatorPolicy = 
            (MultiTypeDuplicatorPolicy) policy.getChildPolicy("form");
        
        List errors = new ArrayList();

        // Without a "form" child the model has no errors, hasErrors or formPolicies keys.
        if (multiTypeDuplicatorPolicy != null) {
            List duplicatorElementPolicyNames =
                multiTypeDuplicatorPolicy.getChildPolicyNames();
            
            List formPolicies = new ArrayList();
            boolean hasErrors = initAndValidateFormFields(parameter, request,
                                                          multiTypeDuplicatorPolicy,
                                                          duplicatorElementPolicyNames,
                                                          formPolicies);
        
            // A GET never submits, so it renders the fields with hasErrors false; a POST submits
            // only after validation found nothing.
            if (!hasErrors) {
                if (request.getMethod().equalsIgnoreCase("POST")) {
                    // Submit the form; the method returns whether
                    // the submission succeeded.
                    hasErrors = !submit(parameter, request, model, 
                                        policy, formPolicies, errors);
                }                    
            }
        
            // Holds only messages from the submit action; validation messages stay in per-field
            // lists and only affect hasErrors.
            model.put("errors", errors);
            model.put("hasErrors", hasErrors);
            model.put("formPolicies", formPolicies);            
        }

        return model;
    }

    private boolean initAndValidateFormFields(String parameter, HttpServletRequest request,
                                              MultiTypeDuplicatorPolicy multiTypeDuplicatorPolicy,
                                              List duplicatorElementPolicyNames, List formPolicies)
        throws CMException    
    {
        boolean hasErrors = false;

        // The name order sets the order of formPolicies, which rendering and submit both follow.
        for (Iterator iter = duplicatorElementPolicyNames.iterator(); iter.hasNext(); ) {
            String childPolicyName = (String)iter.next();
            
            Policy childPolicy =
                multiTypeDuplicatorPolicy.getChildPolicy(childPolicyName);
            
            // Missing children are skipped, so formPolicies can be shorter than the name list.
            if (childPolicy != null) {
                formPolicies.add(childPolicy);
                
                if (request.getMethod().equalsIgnoreCase("POST")) {
                    if (childPolicy instanceof FormFieldPolicy) {
                        FormFieldPolicy formFieldPolicy =
                            (FormFieldPolicy) childPolicy;
                        
                        // The output template chosen for this parameter must be a
                        // FormFieldController, or the cast fails.
                        FormFieldController formFieldController =
                            (FormFieldController) childPolicy.getOutputTemplate(parameter);
                        
                        /* If the request is a POST, do validation
                           of the form data. */
                        
                        List errors = new ArrayList();
                        
                        formFieldController.validateRequest(formFieldPolicy,
                                                            request,
                                                            errors);
                        
                        // One failing field marks the whole form, but the loop goes on, so every
                        // field is still validated.
                        hasErrors |= !errors.isEmpty();
                    }
                }
            }
        }
        
        return hasErrors;
    }

    private boolean submit(String parameter, HttpServletRequest request,
                           Map model, FormBuilderPolicy policy,
                           List formPolicies, List errors)
        throws CMException
    {
        /* Set the form to view mode before storing the field data. */
        model.put("isViewMode", Boolean.TRUE);
        // View mode is set before the fields store their data, so it is already on the request
        // while they do so.
        request.setAttribute("form.isViewMode", Boolean.TRUE);
        
        List dataStorage = new ArrayList();
                            
        /* Iterate through the form fields and store their
           values. */
        
        for (Iterator iter = formPolicies.iterator();
             iter.hasNext();) {
            Object next = iter.next();
            // Policies that are not form fields are skipped here but stay in formPolicies for
            // rendering.
            if (!(next instanceof FormFieldPolicy)) {
                continue;
            }
            FormFieldPolicy formFieldPolicy =
                (FormFieldPolicy) next;
            
            FormFieldController formFieldController =
                (FormFieldController) formFieldPolicy.getOutputTemplate(parameter);
            
            // Every field appends to the same dataStorage list, which is handed whole to the
            // submit action.
            formFieldController.storeFieldData(formFieldPolicy,
                                               request,
                                               dataStorage);
        }
        
        SubmitAction submitAction = policy.getSubmitAction();
        
        // The action reports success as its result and adds any messages to errors, which the
        // model already references.
        boolean success = submitAction.submit(dataStorage, errors);

        if (success) {
            // Put the view mode in the model and on the request.
            model.put("isViewMode", Boolean.TRUE);
            request.setAttribute("form.isViewMode", Boolean.TRUE);
            
            // the form was successfully submitted
            return true;
        } else {
            // On failure view mode is turned off again so the form is shown for editing.
            model.put("isViewMode", Boolean.FALSE);
            request.setAttribute("form.isViewMode", Boolean.FALSE);
            
            // form failed
            return false;
        }
    }
}
