/*
 * Describes a reference from one content to another by group and name, pointing at a target
 * content id. VBase keeps it under the key "group:name" only when both of these are non-null.
 */
package com.dorvavia.virtual;

import java.util.logging.Logger;

public class VContentRef 
{
	protected final static String CLASS = VContentRef.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	protected String name;
	protected String group;
	protected VContentId contentId;
	
	public VContentRef (String group, String name, VContentId contentId)
	{
		this.group = group;
		this.name = name;
		this.contentId = contentId;
	}
	
	public String getName ()
	{
		return name;
	}
	
	public String getGroup () 
	{
		return group;
	}
	
	public VContentId getContentId ()
	{
		return contentId;
	}
	
	public String debug ()
	{
		String debug = "* ---VContentRef [START]---\n";
		
		debug += "* group:\t\t" + group + "\n";
		debug += "* name:\t\t\t" + name + "\n";
		// Uses the id's own toString method, so an external id prints in its ExternalContentId
		// form rather than the base form.
		debug += "* contentId:\t" + contentId.toString() + "\n";

		debug += "* * ---VContentRef [STOP]----\n";
		
		return debug;
	}
}
