/*
 * Passes when the counted number of parameters is at most the limit; a limit of -1 turns the check
 * off, so every count passes.
 */
package com.dorvavia.cm.app.formbuilder.input.validation.rule;

public class MaxNumberParametersRule extends NumberParametersRule
{
    public MaxNumberParametersRule(String skipValue, int limit)
    {
        super(skipValue, limit);
    }

    public MaxNumberParametersRule(int limit)
    {
        super(limit);
    }

    public boolean test(int numParameters)
    {
        if (getLimit() != -1)
            return numParameters <= getLimit();
        else
            return true;
    }
}
