/*
 * Validator that accepts any input and leaves the prepare result unchanged, so it never flags an
 * error.
 */
package com.dorvavia.cm.policy.impl;

import com.dorvavia.cm.policy.InputValidator;
import com.dorvavia.cm.policy.PrepareResult;

public class InputValidatorAcceptAll implements InputValidator
{
    public void validate(String inputValue, PrepareResult prepareResult)
    {
        // accept
    }
}
