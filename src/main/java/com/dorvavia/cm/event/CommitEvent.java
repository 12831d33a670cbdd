/*
 * Content event of type COMMIT that also carries the VersionInfo supplied when it is built; the
 * content ID must be versioned, and the caller may be null.
 */
package com.dorvavia.cm.event;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

@PublicApi
public class CommitEvent extends ContentEvent {
    private VersionInfo versionInfo;

    public CommitEvent(VersionedContentId contentId, VersionInfo versionInfo,
            Caller caller) {
        super(contentId, ContentEventTypes.COMMIT, caller);
        this.versionInfo = versionInfo;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }
}
