/*
 * Builds the validators that bound how many options a selector field may have selected. It reads
 * the bounds from the child single-value policies minSelections and maxSelections. It then appends
 * a below-limit and an above-limit RuleValidator on the "select" parameter, each with its own
 * error provider key. For a select box whose first option is a header, both rules are built with
 * that option's label as an extra argument; every other case uses the plain one-argument rules.
 */
package com.dorvavia.cm.app.formbuilder.field.selector.validation;

import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.field.selector.SelectorFieldPolicy;
import com.dorvavia.cm.app.formbuilder.field.selector.type.SelectBoxPolicy;
import com.dorvavia.cm.app.formbuilder.field.selector.type.SelectorTypePolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.RuleValidator;
import com.dorvavia.cm.app.formbuilder.input.validation.policy.ValidationRulePolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.MaxNumberParametersRule;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.MinNumberParametersRule;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;

import java.util.List;

public class ConstrainedSelectionPolicy extends ValidationRulePolicy
{

    /* (non-Javadoc)
     * @see com.dorvavia.cm.app.formbuilder.input.validation.policy.ValidationRulePolicy#initValidators(com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy, java.util.List)
     */
    protected void initValidators(FormFieldPolicy policy, List validators) throws CMException
    {
        // The cast assumes this rule is only attached to selector fields.
        SelectorFieldPolicy selectFieldPolicy = (SelectorFieldPolicy)policy;
        SelectorTypePolicy selectorTypePolicy = selectFieldPolicy.getSelectorType(); 

        // The cast below relies on getType returning SELECT_BOX, and among the shown subclasses
        // only SelectBoxPolicy does so.
        if (selectorTypePolicy.getType() == SelectorTypePolicy.SELECT_BOX)
        {
            if (((SelectBoxPolicy)selectorTypePolicy).isFirstOptionHeader())
            {
                // Only the label of the option at index 0 is read, and it becomes the first
                // argument of both rules.
                String firstOptionValue =
                    selectFieldPolicy.getOptions().getSelectOptionPolicy(0).getLabel();
    
                // Each branch appends the minimum validator before the maximum one.
                validators.add(new RuleValidator("select",
                        new MinNumberParametersRule(firstOptionValue, getMinLimit()),
                        getErrorProvider("belowLimitError")));
    
                validators.add(new RuleValidator("select",
                        new MaxNumberParametersRule(firstOptionValue, getMaxLimit()),
                        getErrorProvider("aboveLimitError")));
            }
            else
            {
                validators.add(new RuleValidator("select",
                        new MinNumberParametersRule(getMinLimit()),
                        getErrorProvider("belowLimitError")));
    
                validators.add(new RuleValidator("select",
                        new MaxNumberParametersRule(getMaxLimit()),
                        getErrorProvider("aboveLimitError")));
            }
        }
        else
        {
            // Check boxes and radio buttons have no header flag, so they get the same plain rules
            // as a select box without a header.
            validators.add(new RuleValidator("select",
                    new MinNumberParametersRule(getMinLimit()),
                    getErrorProvider("belowLimitError")));

            validators.add(new RuleValidator("select",
                    new MaxNumberParametersRule(getMaxLimit()),
                    getErrorProvider("aboveLimitError")));
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException on null as well as on non-numeric text, so a
     * blank or missing maxSelections becomes -1 instead of an error. The rule receives that -1
     * unchanged.
     */
    private int getMaxLimit() throws CMException
    {
        SingleValuePolicy policy =
            (SingleValuePolicy)getChildPolicy("maxSelections");

        int maxLimit;
        
        try
        {
            maxLimit = Integer.parseInt(policy.getValue());
        }
        catch (NumberFormatException e)
        {
            maxLimit = -1;
        }

        return maxLimit;
    }

    /**
     * Same fallback as getMaxLimit, here for minSelections: "3" gives 3, while "" or "x" gives -1.
     */
    private int getMinLimit() throws CMException
    {
        SingleValuePolicy policy =
            (SingleValuePolicy)getChildPolicy("minSelections");

        int minLimit ;
        
        try 
        {
            minLimit = Integer.parseInt(policy.getValue());
        }
        catch (NumberFormatException e)
        {
            minLimit = -1;
        }

        return minLimit;
    }
}
