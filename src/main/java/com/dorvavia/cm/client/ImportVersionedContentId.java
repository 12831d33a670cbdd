/*
 * Versioned content id that keeps its import subtype whenever another version of it is derived,
 * and labels itself by that subtype in toString.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;

/**
 * Versioned content id used when importing content.
 */
public class ImportVersionedContentId
    extends VersionedContentId {
    public ImportVersionedContentId(int major, int minor, int version) {
        super(major, minor, version);
    }

    public ImportVersionedContentId(ContentId contentId, int version) {
        super(contentId, version);
    }

    /**
     * Copies the major, minor and version parts, so the new id equals the given one but has the
     * import subtype.
     */
    public ImportVersionedContentId(VersionedContentId id) {
        this(id.getMajor(), id.getMinor(), id.getVersion());
    }

    /**
     * Returns this instance when the version already matches; otherwise it builds a new import id,
     * so the subtype survives a version change.
     */
    @Override
    public VersionedContentId getOtherVersionId(int version) {
        if(getVersion() == version) {
            return this;
        }
        else {
            return new ImportVersionedContentId(this, version);
        }
    }

    @Override
    public String toString() {
        return "ImportVersionedContentId(" + getContentIdString() + ")";
    }
}
