/*
 * Identifies content by a major name plus a numeric major and minor part, and renders them as
 * majorName.major.minor with named sentinels spelled out.
 */
package com.dorvavia.virtual;

public class VContentId 
{
	/**
	 * These are sentinel values for unset or special parts; MIN_MINOR and ROOT_MINOR share -1, so
	 * they cannot be told apart.
	 */
	public final static int MIN_MAJOR = 0;
	public final static int UNDEFINED_MAJOR = -1;
	public final static int MIN_MINOR = -1;
	public final static int UNDEFINED_MINOR = -2;
	public final static int NEW_MINOR = -3;
	public final static int ROOT_MINOR = -1;
	
	protected int major;
	protected String majorName;
	protected int minor;

	public VContentId (String majorName, int major, int minor)
	{
		this.majorName = majorName;
		this.major = major;
		this.minor = minor;
	}

	public String getMajorName ()
	{
		return majorName;
	}
	
	public int getMajor ()
	{
		return major;
	}
	
	public int getMinor ()
	{
		return minor;
	}
	
	public String toString ()
	{
		return "VContentId(" + getContentIdString() + ")";
	}
	
	/**
	 * For example, name "a" with major -1 and minor -3 gives "a.UNDEFINED.NEW", while major 5 and
	 * minor -1 gives "a.5.-1", because -1 has no case of its own in the minor switch.
	 */
	public String getContentIdString ()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(majorName);
		buf.append(".");
		switch (major) 
		{
			case UNDEFINED_MAJOR :
				buf.append("UNDEFINED");
				break;
			default :
				buf.append(major);
				break;
		}
		buf.append(".");
		switch (minor) 
		{
			case NEW_MINOR :
				buf.append("NEW");
				break;
			case UNDEFINED_MINOR :
				buf.append("UNDEFINED");
				break;
			default :
				buf.append(minor);
				break;
		}
		
		return new String(buf);
	}
}
