/*
 * Makes the referred content id readable and writable through a policy, by passing both calls to
 * the unwrapped content cast to ReferenceMetaData.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ReferenceMetaDataPolicy extends ContentPolicy implements ReferenceMetaData
{
    @Override
    public ContentId getReferredContentId() throws CMException
    {
        return getContentInternal().getReferredContentId();
    }

    @Override
    public void setReferredContentId(ContentId referredContentId) throws CMException
    {
        getContentInternal().setReferredContentId(referredContentId);
    }

    /**
     * The cast throws ClassCastException if the unwrapped content is not ReferenceMetaData.
     */
    protected ReferenceMetaData getContentInternal()
    {
        return (ReferenceMetaData)getContentUnwrapped();
    }



}
