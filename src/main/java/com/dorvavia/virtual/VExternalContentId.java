/*
 * A content id that also carries an external identifier string alongside the major name and
 * numbers.
 */
package com.dorvavia.virtual;

public class VExternalContentId extends VContentId
{
	protected String externalID;

	public VExternalContentId (String majorName, int major, String externalID) 
	{
		// When no minor is given, it defaults to UNDEFINED_MINOR (-2).
		this(majorName, major, UNDEFINED_MINOR, externalID);
	}

	public VExternalContentId (String majorName, int major, int minor, String externalID) 
	{
		super(majorName, major, minor);
		this.externalID = externalID;
	}

	/**
	 * @see com.dorvavia.virtual.VContentId#toString()
	 */
	public String toString() 
	{
		// Prints the raw numbers, so sentinel values show as -1 or -2 instead of the words used by
		// getContentIdString.
		return "ExternalContentId(" + majorName + "." + major + "." + minor + "." + externalID+ ")";
	}

	public String getExternalId ()
	{
		return externalID;
	}
}
