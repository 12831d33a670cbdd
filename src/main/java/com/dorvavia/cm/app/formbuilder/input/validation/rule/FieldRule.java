package com.dorvavia.cm.app.formbuilder.input.validation.rule;

/**
 * A check on the submitted values of one form field.
 */
public interface FieldRule
{
    public boolean execute(Input input);

    /**
     * The submitted values a rule checks, and the output values it leaves for the error message.
     */
    public static class Input
    {
        private final String[] inputValues;
        private String[] outputValues;

        public Input(String[] inputValues)
        {
            this.inputValues = inputValues;
        }

        public String[] getInputValues()
        {
            return inputValues;
        }

        public String[] getOutputValues()
        {
            return outputValues;
        }

        public void setOutputValues(String[] outputValues)
        {
            this.outputValues = outputValues;
        }
    }
}
