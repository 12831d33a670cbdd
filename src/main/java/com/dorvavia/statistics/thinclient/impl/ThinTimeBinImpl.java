package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.thinclient.ThinTimeBin;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* Represents a single bin in a time bin group. A bin contains information for a specific statistic and point in time, e.g.
* number of requests for page 16 during hour 12 on 2002-11-27.
* This bin holds any number of named fields with string values.
*/

public class ThinTimeBinImpl implements ThinTimeBin 
{

	protected ThinTimeBinGroupImpl group;
	protected Hashtable fields;
	
	public ThinTimeBinImpl(ThinTimeBinGroupImpl group)
	{
		this.group=group;
		fields=new Hashtable();
	}
	/**
	 * A bin made this way belongs to no group.
	 */
	public ThinTimeBinImpl()
	{
		this(null);
	}
	
    /**
    * Sets a field in this bin.
    * @param fieldName The name of the field to set.
    * @param value The value of the field to set.
    */
    @Override
    public void setField(String fieldName, String value) 
	{
		// Hashtable rejects null, so a null name or value throws NullPointerException. A repeated
		// name replaces the old value.
		fields.put(fieldName, value);
    }

    /**
    * Gets all field names of this bin.
    * @return A string array of field names, e.g. ["count", "time", "speed" ]
    */
    @Override
    public String[] getFieldNames() 
	{
		String[] names=new String[fields.size()];
		Enumeration e = fields.keys();
		// Both bounds guard the loop. Names come in Hashtable order, not insertion order.
		for (int i = 0; i< names.length && e.hasMoreElements(); i++)
		{
			names[i]= (String)e.nextElement();
		}
        return names;
    }

    /**
    * Gets the value for a specified field.
    * @param fieldName The name of the field to get. Example: "speed".
    * @return The value of specified field. Example: "25".
    */
    @Override
    public String getField(String fieldName) 
	{
		// Needed because Hashtable.get(null) would throw NullPointerException.
		if (fieldName == null) 
		{
			return null;
		}
		return (String)fields.get(fieldName);
			
    }

}
