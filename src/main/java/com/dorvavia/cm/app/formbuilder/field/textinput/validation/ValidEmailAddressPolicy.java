/*
 * Validation policy with one validator that tests the "inputText" parameter against a
 * RegularExpressionRule and reports failures through the "error" child policy.
 */
package com.dorvavia.cm.app.formbuilder.field.textinput.validation;

import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.RuleValidator;
import com.dorvavia.cm.app.formbuilder.input.validation.policy.RequiredFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.RegularExpressionRule;
import com.dorvavia.cm.client.CMException;

import java.util.List;

public class ValidEmailAddressPolicy extends RequiredFieldPolicy
{

    protected void initValidators(FormFieldPolicy policy, List validators) throws CMException
    {
        validators.add(new RuleValidator("inputText",
                                             new RegularExpressionRule(".+@.+\\.[a-z]+"),
                                             getErrorProvider()));

    }

}
