/*
 * Content event of type REMOVE that carries version info and tells, from the sign of the version
 * in its ID, whether a whole content or one version was removed.
 */
package com.dorvavia.cm.event;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

@PublicApi
public class RemoveEvent extends ContentEvent {
    private VersionInfo versionInfo;

    public RemoveEvent(VersionedContentId contentId, VersionInfo versionInfo,
            Caller caller) {
        super(contentId, ContentEventTypes.REMOVE, caller);
        this.versionInfo = versionInfo;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * The cast holds because the constructor only accepts a VersionedContentId; a negative version
     * such as -1 marks removal of the whole content, and zero or more marks one version.
     */
    public boolean isContentRemoveEvent() {
        return ((VersionedContentId) contentId).getVersion() < 0;
    }

    public boolean isVersionRemoveEvent() {
        return ((VersionedContentId) contentId).getVersion() >= 0;
    }
}
