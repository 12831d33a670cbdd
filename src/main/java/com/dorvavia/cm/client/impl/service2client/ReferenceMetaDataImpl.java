/*
 * Content that holds a single content reference, "referredId" in the group
 * "dorvavia.ReferenceMetaData", which the getter and the setter both read and write through
 * ContentImpl. Its default policy is a ReferenceMetaDataPolicy.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.ReferenceMetaDataPolicy;
import com.dorvavia.service.cm.api.content.ContentTransfer;

import java.util.logging.Logger;

public class ReferenceMetaDataImpl extends ContentImpl 
implements ReferenceMetaData
{
    @SuppressWarnings("unused")
    private static final String CLASS = ReferenceMetaDataImpl.class.getName();
    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger(CLASS);
    
    public ReferenceMetaDataImpl(ClientContentContainer cmServer, 
            ContentTransfer contentTransfer,
            boolean isWriteable) {
        super(cmServer, contentTransfer, isWriteable);
    }


    @Override
    public ContentId getReferredContentId() throws CMException
    {
            // Stored as "referredId" in group "dorvavia.ReferenceMetaData"; setReferredContentId
            // writes the same slot.
            return getContentReference("dorvavia.ReferenceMetaData", 
                                       "referredId");
    }


    @Override
    public Policy createDefaultPolicyInstance()
    {
        // Returns a new policy instance on each call.
        return new ReferenceMetaDataPolicy();
    }


    @Override
    public void setReferredContentId(ContentId referredContentId)
            throws CMException {
        // Writes through ContentImpl, so the same writability rules apply as for any other
        // reference on this content.
        setContentReference("dorvavia.ReferenceMetaData", 
                                   "referredId",
                                   referredContentId);
    }
}
