/*
 * Versioned content id that also carries an external id string. When either side has one,
 * ContentId.equalsIgnoreVersion compares only the external ids, and hashCode hashes the external
 * id instead of major and minor. The constructors chain down to the four-argument one, defaulting
 * major and minor to undefined (-1) and version to -2. getOtherVersionId returns this when the
 * version already matches, otherwise a new ExternalContentId with the same major, minor and
 * external id.
 */
package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A versioned content file id with an external id.
 *
 */
@PublicApi
public class ExternalContentId extends VersionedContentId
{
    /**
     * Indicates that no external id has been defined. (Internal use only)
     */
    public static final String UNDEFINED_EXTERNALID = null;

    private static final long serialVersionUID = 6154416826864781926L;
    String externalID;

    public ExternalContentId(String externalID)
    {
        this(UNDEFINED_MAJOR, externalID);
    }
        

    public ExternalContentId(int major, String externalID)
    {
        this(major, UNDEFINED_MINOR, externalID);
    }

    public ExternalContentId(int major, int minor, String externalID)
    {
        this(major, minor, -2, externalID);
    }

    public ExternalContentId(int major, int minor, int version, String externalID)
    {
        super(major, minor, version);
        this.externalID = externalID;
    }

    public ExternalContentId(ExternalContentId ecid, 
        int newVersion)
    {
        this(ecid.getMajor(), ecid.getMinor(), newVersion, ecid.getExternalId());
    }
    
    public String toString()
    {
        return "ExternalContentId("+getContentIdString()+
            ((externalID!=UNDEFINED_EXTERNALID)?
             (": "+externalID):
             (""))+
            ")";
    }

    public String getContentIdString()
    {
        return super.getContentIdString();
    }

    /**
     * Caches the result in the inherited contentId field. When major or minor is undefined, it
     * caches the version -2 form from getOtherVersionId; otherwise it leaves filling the field to
     * the superclass call.
     */
    public ContentId getContentId()
    {
        if(contentId==null)
        {
            if(minor==UNDEFINED_MINOR || major==UNDEFINED_MAJOR)
            {
                contentId=getOtherVersionId(-2);
            }
            else
            {
                super.getContentId();
            }
        }
        return contentId;
    }

    public VersionedContentId getOtherVersionId(int version)
    {
        if(getVersion()==version)
        {
            return this;
        }
        return new ExternalContentId(this, version);
    }
    
    /**
     * Returns true whether or not an external id is set.
     */
    public boolean isSymbolicId()
    {
        return true;
    }

    public String getExternalId()
    {
        return externalID;
    }
}
