/*
 * Gives content typed by ReferenceMetaDataPolicy a single content reference, read and written
 * through the ContentWrapper reference accessors.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.ReferenceMetaDataPolicy;

/**
 * Content wrapper holding one reference, the referred id, in group "dorvavia.ReferenceMetaData"
 * under name "referredId".
 */
class ReferenceMetaDataImpl extends ContentWrapper implements ReferenceMetaData
{
    public ReferenceMetaDataImpl(Content content, CMServer cmServer)
    {
        super(content, ReferenceMetaDataPolicy.class);
    }

    public ContentId getReferredContentId()
        throws CMException
    {
        // Uses the same group and name as the setter below.
        return getContentReference("dorvavia.ReferenceMetaData", "referredId");
    }
    
    public void setReferredContentId(ContentId referredContentId)
        throws CMException
    {
        setContentReference("dorvavia.ReferenceMetaData", "referredId", referredContentId);    
    }
}
