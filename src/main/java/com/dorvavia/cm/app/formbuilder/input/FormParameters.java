/*
 * Map view of one form's request parameters, addressed by names local to the form, with defaults
 * used where the request lacks a value.
 */
package com.dorvavia.cm.app.formbuilder.input;

import java.util.Map;

public interface FormParameters extends Map
{
    public String getParameterValue(String localParameterName);
    public String [] getParameterValues(String localParameterName);  
    public void setDefaultValue(String localParameterName,String defaultValue);
    public void setDefaultValues(String localParameterName,String[] defaultValues);
}
