/*
 * A table of contents built on VBase. It has a name and group set through setters, plus a separate
 * map of entries. Entries are keyed by the printed form of the content id they refer to, so two
 * entries whose ids print the same replace one another.
 */
package com.dorvavia.virtual;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class VToc extends VBase
{
	protected final static String CLASS = VToc.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	protected String name;
	protected String group;
	Map entries;
	
	public VToc ()
	{
		super();
		entries = new HashMap();
	}
	
	public void setName (String name)
	{
		this.name = name;
	}
	
	public String getName ()
	{
		return name;
	}
	
	public void setGroup (String group)
	{
		this.group = group;
	}
	
	public String getGroup ()
	{
		return group;
	}
	
	public void addTocEntry (VTocEntry entry)
	{
		// The entry's referred content id must be set before this call, because a null id makes
		// the toString call throw a NullPointerException.
		String key = entry.getReferredContentId().toString();
		entries.put(key, entry);
	}
	
	public Map getTocEntries ()
	{
		return entries;
	}
	
	public String debug ()
	{
		String debug = "* ---VToc [START]---\n";
		
		debug += super.debug();
		
		debug += "* group:\t\t" + group + "\n";
		debug += "* name:\t\t\t" + name + "\n";
		Iterator iter = entries.keySet().iterator();
		while (iter.hasNext())
		{
			VTocEntry data = (VTocEntry) entries.get(iter.next());
			debug += data.debug();
		}

		debug += "* ---VToc [STOP]----\n";
		
		return debug;
	}
}
