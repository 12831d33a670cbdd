/*
 * Abstract holder for a file's name and an info string, both set once through the constructor and
 * read back through getters; VBase keys its file map by this name.
 */
package com.dorvavia.virtual;

import java.util.logging.Logger;

public abstract class FileInfo
{
	protected final static String CLASS = FileInfo.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	protected String name;
	protected String info;
	
	public FileInfo (String name, String info)
	{
		this.name = name;
		this.info = info;
	}
	
	public String getName ()
	{
		return name;
	}
	
	public String getInfo ()
	{
		return info;
	}
	
	/**
	 * Builds a multi-line block with one starred line per field, framed by START and STOP marker
	 * lines.
	 */
	public String debug ()
	{
		String debug = "* ---FileInfo [START]---\n";
		
		debug += "* name:\t\t" + name + "\n";
		debug += "* info:\t\t" + info + "\n";
		
		debug += "* ---FileInfo [STOP]----\n";
		
		return debug;
	}
}
