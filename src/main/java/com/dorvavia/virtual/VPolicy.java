/*
 * A named VBase, so a policy holds the same four maps of components, references, files and values;
 * its debug method prints the inherited maps before the name.
 */
package com.dorvavia.virtual;

import java.util.logging.Logger;

public class VPolicy extends VBase
{
	protected final static String CLASS = VPolicy.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	protected String name;
	
	public VPolicy (String name)
	{
		super();
		this.name = name;
	}

	public String getName ()
	{
		return name;
	}
		
	public String debug ()
	{
		String debug = "* ---VPolicy [START]---\n";
		
		debug += super.debug();
		
		debug += "* name:\t\t" + name + "\n";

		debug += "* ---VPolicy [STOP]----\n";
		
		return debug;
	}
}
