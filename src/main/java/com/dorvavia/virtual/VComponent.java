/*
 * Holds a group, name and value string, set only through the constructor and exposed by getters.
 * VBase stores it under the key "group:name" and skips it when the name is null. The constructor
 * takes group first and name second, so callers must keep that argument order.
 */
package com.dorvavia.virtual;

import java.util.logging.Logger;

public class VComponent
{
	protected final static String CLASS = VComponent.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	protected String name;
	protected String group;
	protected String value;
	
	public VComponent (String group, String name, String value)
	{
		this.name = name;
		this.group = group;
		this.value = value;
	}
	
	public String getName ()
	{
		return name;
	}
	
	public String getGroup () 
	{
		return group;
	}
	
	public String getValue ()
	{
		return value;
	}
	
	public String debug ()
	{
		String debug = "* ---VComponent [START]---\n";
		
		debug += "* group:\t\t" + group + "\n";
		debug += "* name:\t\t\t" + name + "\n";
		debug += "* value:\t\t" + value + "\n";
		
		debug += "* ---VComponent [STOP]----\n";
		
		return debug;
	}
}
