/*
 * Makes a text area required by appending one FieldNotEmptyRule, with the shared error provider,
 * on "textArea", the key that TextAreaFieldController seeds and reads.
 */
package com.dorvavia.cm.app.formbuilder.field.textarea.validation;

import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.RuleValidator;
import com.dorvavia.cm.app.formbuilder.input.validation.policy.RequiredFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.FieldNotEmptyRule;
import com.dorvavia.cm.client.CMException;

import java.util.List;

public class RequiredTextAreaFieldPolicy extends RequiredFieldPolicy
{
    protected void initValidators(FormFieldPolicy policy, List validators) throws CMException
    {
        validators.add(new RuleValidator("textArea", new FieldNotEmptyRule(), getErrorProvider()));
    }

}
