/*
 * Holds a name and value string pair set through the constructor. VBase keys its value map by the
 * name, so a later value with the same name replaces the earlier one.
 */
package com.dorvavia.virtual;

import java.util.logging.Logger;

public class ValueInfo
{
	protected final static String CLASS = ValueInfo.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);
	
	protected String name;
	protected String value;

	public ValueInfo (String name, String value)
	{
		this.name = name;
		this.value = value;
	}
	
	public String getName ()
	{
		return name;
	}
	
	public String getValue ()
	{
		return value;
	}
		
	public String debug ()
	{
		String debug = "* ---ValueInfo [START]---\n";
		
		debug += "* name:\t\t" + name + "\n";
		debug += "* value:\t\t" + value + "\n";
		
		debug += "* ---ValueInfo [STOP]----\n";
		
		return debug;
	}
}
