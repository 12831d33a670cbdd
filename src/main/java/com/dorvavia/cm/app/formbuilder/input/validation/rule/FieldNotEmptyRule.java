/*
 * Validation rule that passes only when a field's first input value is present, non-empty and
 * different from an optional placeholder string.
 */
package com.dorvavia.cm.app.formbuilder.input.validation.rule;

public class FieldNotEmptyRule implements FieldRule
{
    private final String nonValueString;

    public FieldNotEmptyRule(String nonValueString)
    {
        this.nonValueString = nonValueString;
    }

    public FieldNotEmptyRule()
    {
        this.nonValueString = null;
    }

    public boolean execute(Input fieldInput)
    {
        String[] fieldValues = fieldInput.getInputValues();

        String fieldValue;

        if (fieldValues == null || fieldValues.length == 0)
            fieldValue = null;
        else
            fieldValue = fieldValues[0];

        // Only the first value counts; with placeholder "none", values {"none","x"} fail.
        if (fieldValue == null ||
            fieldValue.length() <= 0 ||
            (nonValueString != null && nonValueString.equals(fieldValue)))
            return false;

        return true;
    }
}
