/*
 * Policy base that builds a list of validators once and then runs them in order over a form's
 * parameters. The public initValidators creates a fresh list and hands it to the subclass hook to
 * fill. validate must be called after that, since until then the list is null. Each validator
 * appends its own errors to the shared list passed to validate. Error definitions are read from
 * named child policies.
 */
package com.dorvavia.cm.app.formbuilder.input.validation.policy;

import com.dorvavia.cm.app.formbuilder.error.ErrorLinkPolicy;
import com.dorvavia.cm.app.formbuilder.error.FormErrorFactory;
import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.FormParameters;
import com.dorvavia.cm.app.formbuilder.input.validation.Validator;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class links together a list of validators and making them initiate properly. All validators added to this
 * by initValidators are called when validate is invoked.
 *
 */
public abstract class ValidationRulePolicy extends PolicyImplBase
{
    private List validators;

    public void initValidators(FormFieldPolicy policy) throws CMException
    {
        // Replacing the list on each call means validators from an earlier initialization are
        // dropped.
        validators = new ArrayList();
        initValidators(policy, validators);
    }
    
    protected abstract  void initValidators(FormFieldPolicy policy, List validators) throws CMException;

    public void validate(FormParameters formParameters, List errors)
    {
        Iterator iter = validators.iterator();
        while (iter.hasNext())
        {
            Validator validator = (Validator) iter.next();
            validator.validate(formParameters, errors);
        }
    }

    public String getValidationName()
    {
        String policyName = getPolicyName();
        
        // For "forms/validation/email" this yields "email"; a name with no slash is returned
        // whole, and a trailing slash gives an empty string.
        int lastIndexOfDelimiter = policyName.lastIndexOf('/');
        if (lastIndexOfDelimiter < 0)
        {
            lastIndexOfDelimiter = 0;
        }
        else
        {
            lastIndexOfDelimiter++;
        }
        
        String validationName = policyName.substring(lastIndexOfDelimiter);
        
        return validationName;
    }
    
    /**
     * Returns the errorLinkPolicy that is the baseclass for any errormessages issued by the current
     * validator.
     */
    public FormErrorFactory getErrorProvider(String errorFieldName) throws CMException
    {
        return (ErrorLinkPolicy) getChildPolicy(errorFieldName);
    }

    public FormErrorFactory getErrorProvider() throws CMException
    {
        return getErrorProvider("error");
    }
}
