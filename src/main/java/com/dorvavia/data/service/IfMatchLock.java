/*
 * Records the content id and CM server of a lock taken by IfMatchVerifier; release unlocks that id
 * on that server, and IfMatchVerifier.release calls it and logs any failure.
 */
package com.dorvavia.data.service;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Object used to hold if-match lock information.
 */
@PublicApi
public class IfMatchLock {
    private final ContentId _contentId;
    private final CMServer _cmServer;

    public IfMatchLock(ContentId contentId, CMServer cmServer) {
        this._contentId = contentId;
        this._cmServer = cmServer;
    }

    public void release() throws CMException {
        _cmServer.unlock(_contentId);
    }

    public ContentId getContentId() {
        return _contentId;
    }
}
