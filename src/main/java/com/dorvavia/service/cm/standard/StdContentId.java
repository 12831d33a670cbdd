package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.ContentId;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A small class modeling a pair of integers, a major and a minor key.<p>
 *
 * This comparable object can preferably be used
 * as a key in a hashmap, or in the comparison of in nature equal
 * objects.</p>
 */

public class StdContentId implements ContentId, Externalizable
{
    static final long serialVersionUID = -1L;

    protected int _major;
    protected int _minor;

    /**
     * Cached hash. 0 means not yet computed, so an id whose real hash is 0 is recomputed each
     * time.
     */
    private volatile int _hashCode;

    public StdContentId()
    {
    }

    public StdContentId(ContentId contenId)
    {
        this(contenId.getMajor(), contenId.getMinor());
    }

    /** Create a new object for temporary handling. */
    public StdContentId(int major, int minor)
    {
        _major = major;
        _minor = minor;
    }

    public StdContentId(DataInput di) throws IOException
    {
        readExternal(di);
    }

    /**
     * Create a new object by parsing a string following the pattern:
     * major.minor.
     */
    public StdContentId(String id)
    {
        // Parsing is delegated to StdIdFactory; major and minor are copied from its result.
        this(new StdIdFactory().createContentId(id));
    }

    /** Returns a String of the structure major.minor. */
    public String getContentIdString()
    {
        return majorString(_major) + "." + minorString(_minor);
    }

    /** Returns the major portion of the id. */
    public int getMajor()
    {
        return _major;
    }

    /** Returns the minor portion of the id. */
    public int getMinor()
    {
        return _minor;
    }

    /**
     * See {@link java.lang.Comparable#compareTo(Object)}.
     */
    public int compareTo(ContentId contentId)
    {
        // Orders by major first, then by minor; only the sign of the result carries meaning.
        return
                _major != contentId.getMajor() ?
                _major - contentId.getMajor() :
                (
                        _minor != contentId.getMinor() ?
                        _minor - contentId.getMinor() :
                        0
                );
    }

    /**
     * See {@link java.lang.Object#hashCode()}.
     */
    public int hashCode()
    {
        if (_hashCode == 0)
        {
            // For major 1 and minor 2: (4711 * 37 + 1) * 37 + 2 = 6449398.
            int result = 4711;

            result = 37 * result + _major;
            result = 37 * result + _minor;

            _hashCode = result;
        }

        return _hashCode;
    }

    /**
     * See {@link java.lang.Object#equals(Object)}.
     */
    public boolean equals(Object other)
    {
        if (other instanceof ContentId)
        {
            ContentId otherId = (ContentId) other;

            // The hash check comes first, so any ContentId implementation must hash as this one
            // does, or equal ids compare unequal.
            return other.hashCode() == hashCode() &&
                    otherId.getMajor() == _major &&
                    otherId.getMinor() == _minor;
        }

        return false;
    }

    /**
     * See {@link java.lang.Object#toString()}.
     * @return a literal reporesentation of the object.
     */
    public String toString()
    {
        return "ContentId(" + getContentIdString() + ")";
    }

    /**
     * See {@link java.io.Externalizable#readExternal(ObjectInput)}.
     */
    public void readExternal(ObjectInput in) throws IOException
    {
        readExternal((DataInput) in);
    }

    /**
     * See {@link java.io.Externalizable#writeExternal(ObjectOutput)}.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        StdCMSObjectBroker.writeContentId(out, false, this);
    }

    /**
     * Reads the type id, then major, then minor; this must stay in step with writeContentId.
     */
    public void readExternal(DataInput in) throws IOException
    {
        StdCMSObjectBroker.assertClassVersion(
                StdCMSObjectBroker.CONTENTID_CLASS_VERSION_ID, in.readInt());

        _major = in.readInt();
        _minor = in.readInt();
    }

    /**
     * Returns the major as a string, or "UNDEFINED_MAJOR" if it is -1.
     */
    public static String majorString(int major)
    {
        // -1 marks an unset part; for example, (-1, 5) prints as UNDEFINED_MAJOR.5.
        return major == -1 ? "UNDEFINED_MAJOR" : "" + major;
    }

    /**
     * Returns the minor as a string, or "UNDEFINED_MINOR" if it is -1.
     */
    public static String minorString(int minor)
    {
        return minor == -1 ?
                "UNDEFINED_MINOR" : "" + minor;
    }
}
