/*
 * Holds one multi-valued form field and renders it as a single line of text.
 */
package com.dorvavia.cm.app.formbuilder.submit.formdata;

/**
 * The submitted values of one multi-valued field; toString gives "label: value1, value2".
 */
public class StringArrayFormData implements FormData
{
    private final String id;
    private final String label;
    private final String[] values;

    public StringArrayFormData(String id, String label, String[] values)
    {
        this.id = id;
        this.label = label;
        this.values = values;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // The id stands in when the label is null.
        buffer.append(label != null ? label : id).append(": ");
        // A null array gives only the prefix. For example, values {"a","b"} with label Size yield
        // "Size: a, b", and a null element prints as "null".
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(values[i]);
        }
        return buffer.toString();
    }
}
