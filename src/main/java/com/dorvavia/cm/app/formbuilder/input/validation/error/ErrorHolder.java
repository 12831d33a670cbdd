package com.dorvavia.cm.app.formbuilder.input.validation.error;

import com.dorvavia.cm.app.formbuilder.input.validation.policy.MissingErrorBundle;

/**
 * Each ErrorHolder wraps a definition of error and a set of output values that
 * will be placed into the error description when the getErrorMessage() method
 * is called, thus forming a complete and valid error description.
 */
public class ErrorHolder
{
    protected final FormError formError;
    protected final String[] outputValues;

    public ErrorHolder(FormError formError, String[] outputValues)
    {
        if (formError == null)
        {
            this.formError = new MissingErrorBundle();
        }
        else
        {
            this.formError = formError;
        }
        // May be null. The message is then returned without any placeholder replacement.
        this.outputValues = outputValues;
    }

    /**
     * Returns the message of the wrapped error. Any {digit} parts are replaced
     * with the corresponding value from the output values, if there are any.
     */
    public String getErrorMessage()
    {
        String errorMessage = formError.getMessage();
        if (outputValues != null)
        {
            return replacePlaceHoldersWithOutputValues(errorMessage,
                    outputValues);
        }
        else
        {
            return errorMessage;
        }
    }

    /**
     * Example: "Value {0} too long" with ["abc"] gives "Value abc too long".
     */
    protected String replacePlaceHoldersWithOutputValues(String errorMessage,
            String[] outputValues)
    {
        int startSegmentIndex = 0;
        int startDelimeterIndex;
        int endDelimeterIndex;

        StringBuffer message = new StringBuffer();

        while ((startDelimeterIndex = errorMessage.indexOf('{',
                startSegmentIndex)) != -1)
        {
            endDelimeterIndex = errorMessage.indexOf('}', startDelimeterIndex);
            if (endDelimeterIndex == -1)
            {
                // An unclosed '{' ends the scan. The trailing append copies the rest, brace
                // included, unchanged.
                break;
            }

            String outputValueIndexString = errorMessage.substring(
                    startDelimeterIndex + 1, endDelimeterIndex);
            String outputValueString = getOutputValueString(
                    outputValueIndexString, outputValues);

            message.append(errorMessage.substring(startSegmentIndex,
                    startDelimeterIndex));
            message.append(outputValueString);

            // Scanning resumes after '}', so a value inserted into the message is never itself
            // scanned for placeholders.
            startSegmentIndex = endDelimeterIndex + 1;
        }

        // Copies any text after the last placeholder.
        if (startSegmentIndex != errorMessage.length())
        {
            message.append(errorMessage.substring(startSegmentIndex,
                    errorMessage.length()));
        }

        return message.toString();
    }

    protected String getOutputValueString(String outputValueIndexString,
            String[] outputValues)
    {
        int outputValueIndex;
        try
        {
            // Text that is not a number, such as "{x}", becomes -1 and gets the illegal-index
            // marker.
            outputValueIndex = Integer.parseInt(outputValueIndexString);
        }
        catch (Exception e)
        {
            outputValueIndex = -1;
        }

        // outputValues is non-null here because getErrorMessage calls this only when it is set.
        if (outputValueIndex >= 0 && outputValueIndex < outputValues.length)
        {
            return outputValues[outputValueIndex];
        }

        // Example: "{5}" with two output values becomes "{###Illegal index >>5<<###}".
        return "{###Illegal index >>" + outputValueIndexString + "<<###}";
    }
}
