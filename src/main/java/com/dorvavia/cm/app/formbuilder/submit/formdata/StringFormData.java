package com.dorvavia.cm.app.formbuilder.submit.formdata;

/**
 * One submitted field value; toString gives "label: value" (the field id when there is no label).
 */
public class StringFormData implements FormData
{
    private final String id;
    private final String label;
    private final String value;

    public StringFormData(String id, String label, String value)
    {
        this.id = id;
        this.label = label;
        this.value = value;
    }

    public String toString()
    {
        return (label != null ? label : id) + ": " + (value != null ? value : "");
    }
}
