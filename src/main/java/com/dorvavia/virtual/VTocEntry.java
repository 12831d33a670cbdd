/*
 * One entry in a table of contents. It points at a referred content id and holds a position and a
 * mode string, with modify and remove offered as constants. Through VBase it can also carry its
 * own components, references, files and values.
 */
package com.dorvavia.virtual;

import java.util.logging.Logger;

public class VTocEntry extends VBase
{
	protected final static String CLASS = VTocEntry.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	protected String mode;
	protected int position;
	protected VContentId contentId;
	
	public final static String MODE_MODIFY = "modify";
	public final static String MODE_REMOVE = "remove";

	public VTocEntry ()
	{
		super();
		// The position stays -1 until setPosition is called.
		position = -1;
	}

	public void setMode (String mode)
	{
		this.mode = mode;
	}
	
	public void setModeModify ()
	{
		mode = MODE_MODIFY;
	}
	
	public void setModeRemove ()
	{
		mode = MODE_REMOVE;
	}
	
	public void resetMode ()
	{
		mode = null;
	}
	
	public String getMode ()
	{
		return mode;
	}
	
	public void setPosition (int position)
	{
		this.position = position;
	}
	
	public int getPosition ()
	{
		return position;
	}
	
	public void setReferredContentId (VContentId contentId)
	{
		this.contentId = contentId;
	}
	
	public VContentId getReferredContentId ()
	{
		return contentId;
	}
			
	public String debug ()
	{
		String debug = "* ---VTocEntry [START]---\n";
		
		debug += super.debug();
		
		debug += "* mode:\t\t" + mode + "\n";
		debug += "* position:\t" + position + "\n";
		// This calls toString on the referred id, so setReferredContentId must be called before
		// debug.
		debug += "* contentId:\t" + contentId.toString() + "\n";

		debug += "* ---VTocEntry [STOP]----\n";
		
		return debug;
	}
}
