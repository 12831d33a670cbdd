/*
 * Base for rules that count a field's input values, leaving out any equal to an optional skip
 * value, and hand the count to a subclass test against a fixed limit. Before testing, it sets the
 * limit, as text, as the input's single output value.
 */
package com.dorvavia.cm.app.formbuilder.input.validation.rule;

public abstract class NumberParametersRule implements FieldRule
{
    private final String skipValue;
    private final int limit;
    private String[] outputValues;

    public NumberParametersRule(int limit)
    {
        this(null, limit);
    }

    public NumberParametersRule(String skipValue, int limit)
    {
        this.skipValue = skipValue;
        this.limit = limit;

        outputValues = new String[]{Integer.toString(limit)};
    }

    public boolean execute(Input input)
    {
        String[] inputValues = input.getInputValues();

        int numParameters = 0;

        if (skipValue == null)
        {
            if (inputValues != null)
                numParameters = inputValues.length;
        }
        else
        {
            if (inputValues != null)
            {
                // With skip value "-" and inputs {"a","-","b"} the count is 2; a null array counts
                // as 0.
                for (int i = 0; i < inputValues.length; i++)
                {
                    if (!inputValues[i].equals(skipValue))
                        numParameters++;
                }
            }
        }

        input.setOutputValues(outputValues);

        return test(numParameters);
    }

    public abstract boolean test(int numParameters);

    protected int getLimit()
    {
        return limit;
    }
}
