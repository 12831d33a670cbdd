/*
 * Validation policy that adds one validator rejecting an empty "inputText" parameter, as judged by
 * FieldNotEmptyRule, with the error message taken from the "error" child policy.
 */
package com.dorvavia.cm.app.formbuilder.field.textinput.validation;

import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.RuleValidator;
import com.dorvavia.cm.app.formbuilder.input.validation.Validator;
import com.dorvavia.cm.app.formbuilder.input.validation.policy.ValidationRulePolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.FieldNotEmptyRule;
import com.dorvavia.cm.client.CMException;

import java.util.List;

public class RequiredTextInputFieldPolicy extends ValidationRulePolicy
{    
    protected void initValidators(FormFieldPolicy policy, List validators) throws CMException
    {
        // The name is local to the form; WrapperFormParameters, for one, prefixes it with the
        // policy name before reading the request.
        Validator validator = new RuleValidator("inputText",
                                             new FieldNotEmptyRule(),
                                             getErrorProvider());
        validators.add(validator);                                     
    }
}
