/*
 * Checks form parameters and appends any failures to the given error list.
 */
package com.dorvavia.cm.app.formbuilder.input.validation;

import com.dorvavia.cm.app.formbuilder.input.FormParameters;

import java.util.List;

public interface Validator
{
    public void validate(FormParameters formParameters, List errors);
}
