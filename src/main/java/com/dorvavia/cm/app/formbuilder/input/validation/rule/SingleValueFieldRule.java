/*
 * Adapter for rules that check one value: it takes the first input value, or null when there are
 * none, and passes it to the subclass check.
 */
package com.dorvavia.cm.app.formbuilder.input.validation.rule;

public abstract class SingleValueFieldRule implements FieldRule
{
    public boolean execute(Input fieldInput)
    {
        String[] fieldValues = fieldInput.getInputValues();

        String fieldValue;

        if (fieldValues == null || fieldValues.length == 0)
            fieldValue = null;
        else
            fieldValue = fieldValues[0];

        return execute(fieldValue);
    }

    protected abstract boolean execute(String fieldValue);
}
