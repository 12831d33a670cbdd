package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A number input field. Look at the type parameter to determine the expected number format.
 */
@PublicApi
public class NumberInputPolicy
    extends SingleValuePolicy 
{
    private static final String PARAMETER_TYPE = "type";
    
    private static final String TYPE_INT = "int";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_FLOAT = "float";
    private static final String TYPE_DOUBLE = "double";
    
    private static final String DEFAULT_TYPE = TYPE_INT;
    
    /**
     * Returns the value of this policy as an int.
     * 
     * @throws NumberFormatException the stored value is not a number or not a valid int.
     */
    public int getIntValue() throws CMException, NumberFormatException
    {
        // There is no comma handling here: "1,5" and "1.5" both throw, and a null value throws
        // NumberFormatException.
        return Integer.parseInt(getValue());
    }
    
    /**
     * Returns the value of this policy as an int. 
     * 
     * @param defaultValue value to return if the value is missing or not a valid int.
     */
    public int getIntValue(int defaultValue) throws CMException
    {
        try {
            return getIntValue();
        } catch (NumberFormatException nfe) {
            // Only parse failures fall back to the default; a CMException still propagates.
            return defaultValue;
        }
    }

    /**
     * Returns the value of this policy as a long.
     * 
     * @throws NumberFormatException the stored value is not a number or not a valid long.
     */
    public long getLongValue() throws CMException, NumberFormatException
    {
        return Long.parseLong(getValue()); 
    }
    
    /**
     * Returns the value of this policy as a long.
     * 
     * @param defaultValue value to return if the value is missing or not a valid long.
     */
    public long getLongValue(long defaultValue) throws CMException
    {
        try {
            return getLongValue();
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }
    
    /**
     * Returns the value of this policy as a float.
     * 
     * @throws NumberFormatException the stored value is not a number or not a valid float.
     */
    public float getFloatValue() throws CMException, NumberFormatException
    {
        // Commas become dots first, so "3,14" parses as 3.14, but "1,000.5" becomes "1.000.5" and
        // fails.
        return Float.parseFloat(replaceCommasWithDots(getValue()));
    }
    
    /**
     * Returns the value of this policy as a float.
     * 
     * @param defaultValue value to return if the value is missing or not a valid float.
     */
    public float getFloatValue(float defaultValue) throws CMException
    {
        try {
            return getFloatValue();
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }    

    /**
     * Returns the value of this policy as a double.
     * 
     * @throws NumberFormatException the stored value is not a number or not a valid double.
     */
    public double getDoubleValue() throws CMException, NumberFormatException
    {
        return Double.parseDouble(replaceCommasWithDots(getValue()));
    }

    /**
     * Returns the value of this policy as a double.
     * 
     * @param defaultValue value to return if the value is missing or not a valid double.
     */
    public double getDoubleValue(double defaultValue) throws CMException
    {
        try {
            return getDoubleValue();
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }
    
    
    /** 
     * Returns the configured type of this policy.
     */
    public String getType() 
    {
    	// Defaults to "int" when the parameter is not set.
    	return PolicyUtil.getParameter(PARAMETER_TYPE, DEFAULT_TYPE, this);    
    }

    /**
     * Verifies that the field has a value if it is required and that a stored
     * value can be parsed as a number of the configured type.
     */
    @Override
    public PrepareResult prepareSelf()
        throws CMException
    {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));
    	
    	// An empty string counts as missing, the same as null.
    	if (PolicyUtil.isRequired(this) && (getValue() == null || getValue().length() == 0)) 
        {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
        } 
        else if (getValue() == null || getValue().length() == 0) 
        {
            return prepareResult;
        } 
        else 
        {
        	String type = getType();
        	
            try {
            	// The comparison ignores case. An unrecognized type skips parsing, so any
            	// non-empty value passes.
            	if (type.equalsIgnoreCase(TYPE_INT)) 
            	{
            		getIntValue();
            	} else if (type.equalsIgnoreCase(TYPE_LONG)) 
            	{
            		getLongValue();
            	} else if (type.equalsIgnoreCase(TYPE_FLOAT)) 
            	{
            		getFloatValue();
            	} else if (type.equalsIgnoreCase(TYPE_DOUBLE)) 
            	{
            		getDoubleValue();
            	}
            } catch (NumberFormatException nfe) {
                prepareResult.setError(true);
                prepareResult.setLocalizeMessage("cm.field.numberinput.NotANumber");
                return prepareResult;
            }

            return prepareResult;
        }
        
        return prepareResult;
    }

    /**
     * In some locales commas are used to separate a decimal part from the whole number.
     * This method replaces such commas with dots.
     * 
     * @param value to work on
     * @throws NumberFormatException if the value is missing
     */
    private String replaceCommasWithDots(String value)
    {
    	if (value == null) {
    		// Float.parseFloat(null) throws NullPointerException. Throwing NumberFormatException
    		// instead keeps the default-value getters working for a missing value.
    		throw new NumberFormatException("null");
    	}
    	return value.replace(',', '.');
    }
}
