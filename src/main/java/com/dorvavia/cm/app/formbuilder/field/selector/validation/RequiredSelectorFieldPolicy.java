/*
 * Adds the required-field check for selector fields: one FieldNotEmptyRule on the "select"
 * parameter, using the shared error provider. When the selector is a select box whose first option
 * is a header, the rule is built with that option's label; in every other case it is built without
 * arguments.
 */
package com.dorvavia.cm.app.formbuilder.field.selector.validation;

import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.field.selector.SelectorFieldPolicy;
import com.dorvavia.cm.app.formbuilder.field.selector.type.SelectBoxPolicy;
import com.dorvavia.cm.app.formbuilder.field.selector.type.SelectorTypePolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.RuleValidator;
import com.dorvavia.cm.app.formbuilder.input.validation.policy.RequiredFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.FieldNotEmptyRule;
import com.dorvavia.cm.client.CMException;

import java.util.List;

public class RequiredSelectorFieldPolicy extends RequiredFieldPolicy
{

    protected void initValidators(FormFieldPolicy policy, List validators) throws CMException
    {
        SelectorFieldPolicy selectFieldPolicy = (SelectorFieldPolicy)policy;
        // The style decides which constructor of FieldNotEmptyRule is used below.
        SelectorTypePolicy selectorTypePolicy = selectFieldPolicy.getSelectorType(); 

        // The cast to SelectBoxPolicy depends on SELECT_BOX being reported; check boxes and radio
        // buttons fall through to the outer else.
        if (selectorTypePolicy.getType() == SelectorTypePolicy.SELECT_BOX)
        {
            if (((SelectBoxPolicy)selectorTypePolicy).isFirstOptionHeader())
            {
                // Only the label of option 0 is read, and it is passed as the rule's sole
                // argument.
                String firstOptionValue =
                    selectFieldPolicy.getOptions().getSelectOptionPolicy(0).getLabel();

                validators.add(new RuleValidator("select",
                        new FieldNotEmptyRule(firstOptionValue), getErrorProvider()));
            }
            else
            {
                validators.add(new RuleValidator("select",
                        new FieldNotEmptyRule(), getErrorProvider()));
            }
        }
        else
        {
            validators.add(new RuleValidator("select",
                    new FieldNotEmptyRule(), getErrorProvider()));
        }

    }

}
