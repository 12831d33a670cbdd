/*
 * Validation rule that checks a field's first value against a regular expression, which must match
 * the whole string.
 */
package com.dorvavia.cm.app.formbuilder.input.validation.rule;

import java.util.regex.Pattern;

public class RegularExpressionRule extends SingleValueFieldRule
{
    private final Pattern regExp;

    public RegularExpressionRule(Pattern regExp)
    {
        this.regExp = regExp;
    }

    public RegularExpressionRule(String regularExpression)
    {
        this.regExp = Pattern.compile(regularExpression);
    }

    public boolean execute(String fieldValue)
    {
        // Null or empty values pass, so emptiness is left to other rules.
        if (fieldValue != null && fieldValue.length() > 0)
            return regExp.matcher(fieldValue).matches();
        else
            return true;
    }
}
