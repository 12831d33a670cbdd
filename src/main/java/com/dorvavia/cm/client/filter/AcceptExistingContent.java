/*
 * Accepts a content reference only when it names a referred content id and the server reports that
 * content as existing.
 */
package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Filter that accepts any content reference whose referred content exists.
 */
@PublicApi
public class AcceptExistingContent implements ContentReferenceFilter {
    public AcceptExistingContent() throws CMException {
    }

    public boolean accept(ReadOnlyCMServer cmServer, ContentReference contentReference) throws CMException {
        ContentId referredContentId = contentReference.getReferredContentId();
        // A reference with no referred id is rejected without asking the server.
        if (referredContentId == null) {
            return false;
        } else {
            // Any CMException from the existence lookup propagates to the caller instead of
            // counting as a rejection.
            return cmServer.contentExists(referredContentId);
        }
    }
}
