/*
 * Content event of type TAG that records which tag changed and the version it held before; the
 * version inside the content ID is the version after.
 */
package com.dorvavia.cm.event;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class TagEvent extends ContentEvent {
    private int tagId;
    private int beforeVersion;

    public TagEvent(VersionedContentId contentId, int tagId, int beforeVersion) {
        // No caller is passed, so principalIdString is always null here; toString is overridden to
        // show the tag and before version instead of an issuer.
        super(contentId, ContentEventTypes.TAG, null);

        this.tagId = tagId;
        this.beforeVersion = beforeVersion;
    }

    public int getBeforeVersion() {
        return beforeVersion;
    }

    public int getAfterVersion() {
        return ((VersionedContentId) getContentId()).getVersion();
    }

    public int getTagId() {
        return tagId;
    }

    @Override
    public String toString() {
        return eventType + " event for content " + contentId + " on tag "
                + tagId + " with beforeVersion " + beforeVersion;
    }
}
