/*
 * Shared base that keeps four maps of attached items: components and content references keyed by
 * "group:name", and files and values keyed by their own name. Content, policy, table of contents
 * and entry classes extend it and inherit these maps. Each of their debug methods calls this one
 * to dump the maps. Adding an item whose key is already present replaces the earlier item without
 * any warning.
 */
package com.dorvavia.virtual;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public abstract class VBase
{
	protected final static String CLASS = VBase.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	/**
	 * The getters hand back these same map objects, so callers that change them change this
	 * instance's contents.
	 */
	protected Map components;
	protected Map references;
	protected Map files;
	protected Map values;
		
	public VBase ()
	{
		components = new HashMap();
		references = new HashMap();
		files = new HashMap();
		values = new HashMap();
	}
	
	/**
	 * Components with a null name are dropped, but a null group is kept and concatenated as the
	 * text "null"; for example, group null with name "x" is stored as "null:x".
	 */
	public void addComponent (VComponent component)
	{
		String name = component.getName();
		if (name != null)
		{
			String key = component.getGroup() + ":" + name;
			components.put(key, component);
		}
	}
	
	public void addComponent (String group, String name, String value)
	{
		VComponent component = new VComponent(group, name, value);
		addComponent(component);
	}
	
	public Map getComponents ()
	{
		return components;
	}
	
	/**
	 * Unlike addComponent, this needs both group and name to be non-null; otherwise the reference
	 * is silently ignored.
	 */
	public void add (VContentRef contentRef)
	{
		String name = contentRef.getName();
		String group = contentRef.getGroup();
		if (name != null && group != null)
		{
			String key = group + ":" + name;
			references.put(key, contentRef);
		}
	}
	
	public Map getContentRefs ()
	{
		return references;
	}
	
	/**
	 * There is no null check on the name, and a later file with the same name replaces the earlier
	 * one.
	 */
	public void addFile (FileInfo file)
	{
		String key = file.getName();
		files.put(key, file);
	}
	
	public Map getFiles ()
	{
		return files;
	}
	
	public void addValue (ValueInfo value)
	{
		String key = value.getName();
		values.put(key, value);
	}
	
	public Map getValues ()
	{
		return values;
	}
	
	/**
	 * Appends each item's own debug text group by group; within a group the order follows HashMap
	 * iteration, which is unspecified.
	 */
	public String debug ()
	{
		String debug = "* ---VBase [START]---\n";
					
		Iterator compIter = components.keySet().iterator();
		while (compIter.hasNext())
		{
			VComponent data = (VComponent) components.get(compIter.next());
			debug += data.debug();
		}

		Iterator refIter = references.keySet().iterator();
		while (refIter.hasNext())
		{
			VContentRef data = (VContentRef) references.get(refIter.next());
			debug += data.debug();
		}

		Iterator fileIter = files.keySet().iterator();
		while (fileIter.hasNext())
		{
			FileInfo data = (FileInfo) files.get(fileIter.next());
			debug += data.debug();
		}

		Iterator valueIter = values.keySet().iterator();
		while (valueIter.hasNext())
		{
			ValueInfo data = (ValueInfo) values.get(valueIter.next());
			debug += data.debug();
		}

		debug += "* ---VBase [STOP]----\n";
		
		return debug;
	}
}
