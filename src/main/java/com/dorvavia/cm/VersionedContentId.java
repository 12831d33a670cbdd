package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A ContentId that also has a specific version. Compare TagContentId.
 */
@PublicApi
public class VersionedContentId extends ContentId {
    private static final long serialVersionUID = -8590577632639289710L;

    /**
     * The offset to use for encoding tag IDs as versions.
     */
    public static final int TAG_ENCODING_VERSION_OFFSET = -1000;

    public static final int NEW_VERSION = -999;

    /**
     * The version to indicate that there is no specific version, for instance
     * when searching for dependencies of a ContentId without specifying which
     * of the content item versions you are interested in.
     */
    public static final int NO_EXISTING_VERSION = -99;

    /**
     * The version to use to indicate that a session should modify the default
     * stage version. Same as TagContentId.code(TagInfo.DEFAULT_STAGE_ID).
     */
    public static final int DEFAULT_STAGE_VERSION = TagContentId
            .code(TagInfo.DEFAULT_STAGE_ID);

    public static final int DELETED_VERSION = -5;

    public static final int LATEST_COMMITTED_VERSION = -8;

    public static final int LATEST_VERSION = -7;

    public static final int UNVERSIONED_VERSION = -6;

    public static final int UNDEFINED_VERSION = -2;

    public static final int META_DATA_VERSION = -1;

    /**
     * The version one uses to indicate that no other version is needed.
     */
    public static final int MIN_VERSION = 0;

    final int version;

    /**
     * Transient, so it is not serialized; getContentId rebuilds it on first use after
     * deserialization.
     */
    transient ContentId contentId;

    public static final VersionedContentId UNDEFINED_VERSIONEDCONTENTID = new VersionedContentId(
            UNDEFINED_CONTENTID, UNDEFINED_VERSION);

    /**
     * Constructs a VersionedContentId from the specified major, minor and
     * version fields.
     */
    public VersionedContentId(int major, int minor, int version) {
        super(major, minor);
        this.version = version;
    }

    /*
     * This constructor is used by TagContentId to allow encoding a tag ID
     * independent of a separate version number.
     */
    public VersionedContentId(ContentId id, int version) {
        super(id);
        this.version = version;
    }

    /**
     * Returns the version of the ContentId.
     *
     * @see VersionedContentId#NO_EXISTING_VERSION
     * @see VersionedContentId#LATEST_VERSION
     */
    @Override
    public int getVersion() {
        return version;
    }

    /**
     * Returns the branch ID of this version.
     *
     * @return Returns 0 for the NEW, LATEST-COMMITTED, LATEST and UNVERSIONED
     *         versions and -1 for all other versions.
     */
    @Override
    public int getBranch() {
        // Only these four symbolic versions report branch 0. Every other version, positive numbers
        // and tag versions included, reports -1.
        switch (version) {

        case NEW_VERSION:
        case LATEST_COMMITTED_VERSION:
        case LATEST_VERSION:
        case UNVERSIONED_VERSION:
            return 0;

        default:
            return -1;
        }
    }

    @Override
    public String toString() {
        return "VersionedContentId(" + getContentIdString() + ")";
    }

    /**
     * Returns the unversioned ContentId that this VersionedContentId is defined
     * from.
     */
    @Override
    public ContentId getContentId() {
        if (contentId == null) {
            // not threadsafe, but that is ok
            contentId = new ContentId(this);
        }

        return contentId;
    }

    /**
     * Returns a copy of this ID with the version altered.
     */
    @Override
    public VersionedContentId getOtherVersionId(int version) {
        // Returns the same instance when the version is unchanged, so a TagContentId stays a
        // TagContentId. Any other version gives a plain VersionedContentId.
        if (getVersion() == version) {
            return this;
        }

        return new VersionedContentId(this, version);
    }

    @Override
    public String getContentIdString() {
        StringBuffer buf = new StringBuffer(super.getContentIdString());

        buf.append(".");
        // Appends the symbolic name where there is one, e.g. ".LATEST" for -7; tag version -1001
        // appends ".-1001".
        buf.append(versionString(getVersion()));

        return new String(buf);
    }

    public static String versionString(int version) {
        String versionStr = null;
        switch (version) {
        case NEW_VERSION:
            versionStr = "NEW";
            break;

        case NO_EXISTING_VERSION:
            versionStr = "NONE";
            break;

        case LATEST_VERSION:
            versionStr = "LATEST";
            break;

        case LATEST_COMMITTED_VERSION:
            versionStr = "LATEST-COMMITTED";
            break;

        case UNVERSIONED_VERSION:
            versionStr = "UNVERSIONED";
            break;

        case UNDEFINED_VERSION:
            versionStr = "UNDEFINED";
            break;

        case META_DATA_VERSION:
            versionStr = "META";
            break;

        case DELETED_VERSION:
            versionStr = "DELETED";
            break;

        default:
            versionStr = String.valueOf(version);
        }

        return versionStr;
    }
}
