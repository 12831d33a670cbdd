/*
 * Content reference whose referred ID is not given up front but looked up lazily from a reference
 * metadata content read through the CM server. The lookup runs on each call to
 * getReferredContentId until a fetch of the metadata succeeds, and any ID it finds is cached in
 * the superclass.
 */
package com.dorvavia.cm.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.ReferenceMetaData;

public class ContentReferenceRefreshing extends ContentReference {
    private final ReadOnlyCMServer cmServer;
    private boolean hasFoundRefMeta = false;

    public ContentReferenceRefreshing(ContentId refMetaId,
            ReadOnlyCMServer cmServer) {
        super(null, refMetaId);
        this.cmServer = cmServer;
    }

    @Override
    public ContentId getReferredContentId() {
        ContentId referenceMetaDataId = getReferenceMetaDataId();

        ContentId referredContentId = super.getReferredContentId();

        // Once the metadata has been fetched, even if it gave no ID, later calls skip the server
        // and return the superclass value; before that, this call returns the lookup result.
        if (!hasFoundRefMeta && referenceMetaDataId != null) {
            referredContentId = getReferredContentId(referenceMetaDataId);

            if (referredContentId != null) {
                setReferredContentId(referredContentId);
            }
        }

        return referredContentId;
    }

    private ContentId getReferredContentId(ContentId referenceMetaDataId) {
        ContentRead content = null;

        // Fetch content.
        try {
            content = cmServer.getContent(referenceMetaDataId);

            // Set only after a successful fetch, so a CMException from getContent leaves the flag
            // false and the next call tries again.
            hasFoundRefMeta = true;
        } catch (CMException e) {
            return null;
        }

        try {
            ContentId referredContentId = null;

            // Content that is not ReferenceMetaData yields null.
            if (content instanceof ReferenceMetaData) {
                ReferenceMetaData refMetaData = (ReferenceMetaData) content;

                referredContentId = refMetaData.getReferredContentId();
            }

            return referredContentId;
        } catch (CMException e) {
            return null;
        }
    }

}
