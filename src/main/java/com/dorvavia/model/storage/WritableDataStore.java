/*
 * Holds what is known about a content version before it is written: the version it derives from, a
 * new empty data holder to fill in, and an optional security id set after construction.
 */
package com.dorvavia.model.storage;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.standard.content.StdContentData;

/**
 * Similar to a ContentWrite. Holds information about a future ContentVersion.
 */
public class WritableDataStore {
    private final RealContentId _previousVersion;
    private final ContentData _contentData;
    private final ContentId _contentId;
    private ContentId _securityId;

    public WritableDataStore(RealContentId previousVersion) {
        // A null previous version marks new content, so the content id stays null; otherwise the
        // id is taken from that version.
        _contentId = (previousVersion != null ? previousVersion.getContentId() : null);
        _previousVersion = previousVersion;
        _contentData = new StdContentData();
    }

    public RealContentId getPreviousVersion() {
        return _previousVersion;
    }

    public ContentData getContentData() {
        return _contentData;
    }

    public void setSecurityId(ContentId securityId) {
        _securityId = securityId;
    }

    public ContentId getSecurityId() {
        return _securityId;
    }

    public ContentId getContentId() {
        return _contentId;
    }

}
