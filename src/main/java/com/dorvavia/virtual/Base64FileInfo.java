/*
 * Subtype of FileInfo whose debug output shows only the name and never prints the stored info
 * string.
 */
package com.dorvavia.virtual;

public class Base64FileInfo extends FileInfo
{
	public Base64FileInfo (String name, String info)
	{
		super(name,info);
	}

	public String debug ()
	{
		String debug = "* ---Base64FileInfo [START]---\n";
		
		debug += "* name:\t\t" + name + "\n";
		
		debug += "* ---Base64FileInfo [STOP]----\n";
		
		return debug;
	}
}
