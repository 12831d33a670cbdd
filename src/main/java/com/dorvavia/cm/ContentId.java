package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.Hash;

import java.io.Serializable;

/**
 * Uniquely identifies a content file. Also used to identify versions of
 * content.
 */
@PublicApi
public class ContentId implements Serializable, Comparable
{
    /**
     * Lowest possible major contentId. Essentially this is the first
     * number generated for contents. 
     * NOTE: MIN_MAJOR, UNDEFINED_MAJOR, MAJORCONFIG_MAJOR could clash.  
     */
    public static final int MIN_MAJOR = 0;
    
    /**
     * The major that contains the content file describing the content managment
     * configuration.
     * NOTE: MIN_MAJOR, UNDEFINED_MAJOR, MAJORCONFIG_MAJOR could clash.  
     */
    public static final int MAJORCONFIG_MAJOR = 0;

    /**
     * The major that indicates that the major has not yet been set.
     * NOTE: MIN_MAJOR, UNDEFINED_MAJOR, MAJORCONFIG_MAJOR could clash.  
     */
    public static final int UNDEFINED_MAJOR = -1;

    /**
     * Lowest possible minor contentId. Essentially this is the first number
     * generated for contents with a major.
     * NOTE: MIN_MINOR and UNDEFINED_MINOR could clash.  
     */
    public static final int MIN_MINOR = 0;

    /**
     * The minor that indicates that the minor has not yet been set.
     * NOTE: MIN_MINOR and UNDEFINED_MINOR could clash.  
     */
    public static final int UNDEFINED_MINOR = -1;

    /**
     * The minor that is used to indicate that the content is new and
     * still not created (not written down).
     */
    public static final int NEW_MINOR = -2;
    
    /**
     * A content id with undefined major and minor.
     */   
    public static final ContentId UNDEFINED_CONTENTID = 
        new ContentId(UNDEFINED_MAJOR, UNDEFINED_MINOR);

    private static final long serialVersionUID = 1L;

    int major;
    final int minor;
    /**
     * Caches hashCode, with 0 meaning not yet computed; being transient it is 0 again after
     * deserialization and gets recomputed.
     */
    transient int hash;

    public ContentId(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
        this.hash = 0;
    }

    /** Create a ContentId with the major and minor of another contentId.*/
    public ContentId(ContentId fromWhat)
    {
        this(fromWhat.getMajor(), fromWhat.getMinor());
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
    	return minor;
    }

    /**
     * Get the version part of the content id. Literal numbers >= 0 means
     * a specific version.
     * @return version part of contentid, -2 if no version part is defined (or 
     * supported by this instance)
     */
    public int getVersion() 
    {
        // -2 is also what ContentIdFactory maps "UNDEFINED" to, and for that version it builds a
        // plain ContentId.
        return -2;
    }
    
    public int getBranch ()
    {
        // -1 is the same value as BranchInfo.UNDEFINED_BRANCH.
        return -1;
    }

    /**
     * Return the external id.
     */
    String getExternalId()
    {
        // Plain ids never have an external id. equals, hashCode and compareTo test this with ==
        // against UNDEFINED_EXTERNALID.
        return ExternalContentId.UNDEFINED_EXTERNALID;
    }

    /**
     * Check if the id is symbolic.
     */
    public boolean isSymbolicId()
    {
        // A negative major or minor makes the id symbolic. So does a negative version other than
        // -1 (the meta data version), or any external id. A plain ContentId reports version -2, so
        // it is always symbolic here.
        return
            (getMajor()<0) || 
            (getMinor()<0) ||
            ((getVersion()<0) && (getVersion() != -1)) || 
            (getExternalId() != ExternalContentId.UNDEFINED_EXTERNALID);
    }
   
    public ContentId getContentId() {
        return this;
    }

    public final VersionedContentId getDefaultStageVersionId() {
        return getOtherVersionId(VersionedContentId.DEFAULT_STAGE_VERSION);
    }

    public final VersionedContentId getLatestCommittedVersionId() {
        // -8 is the value ContentIdFactory parses from "LATEST-COMMITTED".
        return getOtherVersionId(-8);
    }

    public final VersionedContentId getLatestVersionId() {
        // -7 is the value ContentIdFactory parses from "LATEST".
        return getOtherVersionId(-7);
    }

    public final VersionedContentId getMetaDataVersionId() {
        // -1 is the value ContentIdFactory parses from "META".
        return getOtherVersionId(-1);
    }
    
    /**
     * ExternalContentId overrides this to keep its external id and to return itself when the
     * version already matches.
     */
    public VersionedContentId getOtherVersionId(int version) {
        return new VersionedContentId(this, version);
    }
    
    public final boolean equals(Object another)
    {
        // Version and branch must match as well, so a plain id equals another only if that one
        // also reports version -2 and branch -1.
        if (equalsIgnoreVersion(another) == false)
            return false;
        ContentId otherId = (ContentId)another;
        return ((getVersion() == otherId.getVersion()) &&
        	    (getBranch() == otherId.getBranch()));
    }

    /**
     * Checks if an external id has been set, if so only uses the external id
     * in the comparison. No matter what version that is specified.
     *
     * @param another the object that should be compared.
     */
    public final boolean equalsIgnoreVersion(Object another)
    {
        if (another instanceof ContentId)
        {
            ContentId otherId = (ContentId) another;

            //Versions are ignored in this comparison.
            Object myExternalId = getExternalId();
            Object anothersExternalId = otherId.getExternalId();

            // Major and minor are compared only when neither side has an external id. If exactly
            // one side has one the result is false; if both do, only the external ids count.
            if (myExternalId == ExternalContentId.UNDEFINED_EXTERNALID &&
                anothersExternalId == ExternalContentId.UNDEFINED_EXTERNALID)
            {
                return ((otherId.getMajor() == getMajor()) &&
                        (otherId.getMinor() == getMinor()));
            }
            else
            {
                return myExternalId != ExternalContentId.UNDEFINED_EXTERNALID &&
                    myExternalId.equals(anothersExternalId);
            }
        }
        else
        {
            return false;
        }
    }
    
    /** 
     * Comparison method that defines a partial ordering.
     * Note: This method throws an UnsupportedOperationException 
     * if an external id is present.
     * @param another the content id that we should compare this object to.
     * @return a number that is less than zero if the object is smaller than 
     * the another object, greater than zero if it is greater and 
     * zero if they are equal. 
     */
    public final int compareTo(Object another)
    {
        // A non-ContentId argument throws ClassCastException, and null throws
        // NullPointerException.
        ContentId other = (ContentId)another;

        if (getExternalId() == ExternalContentId.UNDEFINED_EXTERNALID &&
            other.getExternalId() == ExternalContentId.UNDEFINED_EXTERNALID) {
            // Orders by major, then minor, then version; branch takes no part.
            int result = getMajor()-other.getMajor();

            if (result==0) {
                result = getMinor()-other.getMinor();
            }

            if (result==0) {
                result = getVersion()-other.getVersion();
            }

            return result;
        } else {
            throw new UnsupportedOperationException("Don't know order if external id is used");
        }
    }

    public final int hashCode()
    {
        // Hashes the external id if set, else major and minor, mirroring equalsIgnoreVersion;
        // version and branch are always mixed in, mirroring equals.
        if (hash == 0) {
            String myExternalId = getExternalId();
            int h;
            if (myExternalId != ExternalContentId.UNDEFINED_EXTERNALID) {
                h = Hash.hash(myExternalId);
            } else {
                h = Hash.hash(getMajor());
                h = Hash.hash(getMinor(), h);
            }
            h = Hash.hash(getVersion(), h);
            hash = Hash.hash(getBranch(), h);
        }
        return hash;
    }

    public String toString()
    {
        return "ContentId("+getContentIdString()+")";
    }

    /**
     * Return the major and minor in a string of the form "12.345".
     */
    public String getContentIdString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append(majorString(getMajor()));
        buf.append(".");
        buf.append(minorString(getMinor()));

        return buf.toString();
    }

    /**
     * This will print the major number part of told major string. This will
     * convert the constants that represents non-positive numbers to symbolic
     * names.
     */
    public static String majorString(int major){
        // Only -1 gets a name, and createMajor reads "UNDEFINED" back as -1.
        switch(major){
        case ContentId.UNDEFINED_MAJOR:
            return "UNDEFINED";
        default:
            return Integer.toString(major);
        }

    }

    /**
     * This will print the minor number part of told minor string. This will
     * convert the constants that represents non-positive numbers to symbolic
     * names.
     */
    public static String minorString(int minor){
        // Names -2 and -1 so that createMinor can read them back; major -1 and minor -2 print as
        // "UNDEFINED.NEW".
        switch(minor){
        case ContentId.NEW_MINOR:
            return "NEW";
        case ContentId.UNDEFINED_MINOR:
            return "UNDEFINED";
        default:
            return Integer.toString(minor);
        }

    }

}
