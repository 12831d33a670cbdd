package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.thinclient.ThinTimeBin;

import java.util.logging.Logger;

/**
* Represents a single bin in a time bin group that holds exactly one named field.
* Setting any other field than the one given at construction is rejected.
*/

public class ThinTimeBinSingleValue implements ThinTimeBin
{
    protected static final String CLASS=ThinTimeBinSingleValue.class.getName();
    protected static Logger logger=Logger.getLogger(CLASS);

	String fieldName;
	String value;
	/**
	 * fieldName may be null. Then getFieldNames returns an empty array, getField always returns
	 * null and setField always throws.
	 */
	public ThinTimeBinSingleValue(String fieldName, String value)
	{
		this.fieldName=fieldName;
		this.value=value;
	}
    @Override
    public String[] getFieldNames() 
	{
		String[] names=null;
		if (fieldName!=null)
		{
			names = new String[1];
			names[0]=fieldName;
		}
		else
		{
			names = new String[0];
		}
		return names;
    }
	
	@Override
	public  String getField(String fieldName)
	{
		String result=null;
        
		// A null name or a different name yields null rather than an exception.
		if (fieldName!=null && this.fieldName !=null && this.fieldName.equals(fieldName))
		{
			result=value;
		}
		return result;
	}

	@Override
	public  void setField(String fieldName, String value)
	{
		// Only the name given at construction may be set, and the new value may be null.
		if (fieldName!=null && fieldName.equals(this.fieldName))
		{
			this.value = value;
		}
		else
		{
			throw new IllegalArgumentException("Trying to set field '"+fieldName +"' in time bin with single field '"+this.fieldName+"'");
		}
	}
	  
	
}
