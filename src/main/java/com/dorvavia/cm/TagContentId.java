package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A ContentId that also has a specific tagID. ContentId's have a field called
 * version, which is actually the internal version number affecting locking etc.
 * These objects of this class have this too plus a field for a tagId. The point
 * is that this is internally all encoded in the version field so that a
 * TagContentId can be translated into a VersionedContentId and back.
 */
@PublicApi
public class TagContentId extends VersionedContentId {
    private static final long serialVersionUID = -7076479633171985098L;

    int tagId;

    public TagContentId(int major, int minor, int tagId) {
        // The tag is stored encoded in the version field, so tagId 1 gives version -1001.
        super(major, minor, code(tagId));
        this.tagId = tagId;

        // The check runs after super, so a negative tagId still throws before the object can be
        // used.
        if (tagId < 0) {
            throw new IllegalArgumentException(
                    "A positive tagId must be specified");
        }
    }

    /**
     * Allows constructing a tag ID by specifying a ContentId and a separate
     * tagId.
     */
    public TagContentId(ContentId id, int tagId) {
        super(id, code(tagId));
        this.tagId = tagId;
    }

    public TagContentId(VersionedContentId encodedTagId) {
        // code is its own inverse: code(-1001) = -1000 - (-1001) = 1. This recovers the tagId from
        // an encoded version.
        this(encodedTagId, code(encodedTagId.getVersion()));
    }

    /**
     * Returns the tag ID.
     */
    public int getTagId() {
        return tagId;
    }

    /**
     * Makes a VersionedContentId of this TagContentId with the special encoding
     * of tag IDs.
     */
    public VersionedContentId encodeAsVersionedId() {
        // The result keeps the encoded version, e.g. -1001 for tag 1. It is a plain
        // VersionedContentId, not a TagContentId.
        return new VersionedContentId(this, version);
    }

    @Override
    public String toString() {
        return "TagContentId(" + getContentIdString() + " [" + tagId + "])";
    }

    /**
     * Tests a version field if it denotes a tag version.
     */
    public static boolean isTagVersion(int version) {
        // -1000 is code(0), so tagId 0 is still a tag version.
        return version <= -1000;
    }

    /**
     * Encode a version/tagId according to the tag encoding scheme.
     */
    public static int code(int value) {
        return (-1000) - value;
    }
}
