/*
 * Checks input against a regular expression compiled once at construction. When a non-empty input
 * fails to match, it marks the prepare result as an error with the given message.
 */
package com.dorvavia.cm.policy.impl;

import com.dorvavia.cm.policy.InputValidator;
import com.dorvavia.cm.policy.PrepareResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidatorRegExp implements InputValidator
{
    private final Pattern pattern;
    
    private final String errorMessage;

    public InputValidatorRegExp(String regExp, String errorMessage)
    {
        this.errorMessage = errorMessage;

        // An invalid expression throws PatternSyntaxException here, at construction rather than
        // during validation.
        pattern = Pattern.compile(regExp);
    }
    
    public void validate(String inputValue, PrepareResult prepareResult)
    {
        // Null and empty input skip the check and pass, even when the pattern would require text.
        if (inputValue != null && inputValue.length() > 0)
        {
            Matcher matcher = pattern.matcher(inputValue);
            
            // matches() needs the whole input to match, so the pattern \d+ rejects "12a".
            if (!matcher.matches())
            {
                prepareResult.setError(true);
                prepareResult.setLocalizeMessage(errorMessage);
            }
        }
    }    
}
