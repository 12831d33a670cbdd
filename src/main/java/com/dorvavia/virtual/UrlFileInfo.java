/*
 * Subtype of FileInfo that adds nothing, inheriting storage and debug output unchanged.
 */
package com.dorvavia.virtual;

public class UrlFileInfo extends FileInfo
{
	public UrlFileInfo (String name, String info)
	{
		super(name,info);
	}
}
