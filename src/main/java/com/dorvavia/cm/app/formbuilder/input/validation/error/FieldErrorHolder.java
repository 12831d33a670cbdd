/*
 * Error holder that also records the local name of the field that failed, as RuleValidator passes
 * it.
 */
package com.dorvavia.cm.app.formbuilder.input.validation.error;

public class FieldErrorHolder extends ErrorHolder
{
    private final String field;
    
    public FieldErrorHolder(FormError error, String[] outputValues, String field)
    {
        super(error, outputValues);
        this.field = field;
    }

    public String getField()
    {
        return field;
    }

    
}
