package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Object model of a Dorvavia ReferenceMetaData.
 *
 * All ReferenceMetaData Contents have a referredContentId which points to the
 * Content it describes.
 */
@PublicApi
public interface ReferenceMetaData extends Content, MultipleContentListAware
{
    /**
     * Get the referred id.
     */
    ContentId getReferredContentId() throws CMException;

    /**
     * Set the referred id.
     *
     * @param referredContentId
     *            the id to refer to
     */
    void setReferredContentId(ContentId referredContentId) throws CMException;
}
