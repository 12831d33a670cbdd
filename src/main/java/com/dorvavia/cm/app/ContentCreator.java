package com.dorvavia.cm.app;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This interface is used for custom implementations of content creation
 * routines. The implementation defines how to create new content (Policies) when
 * needed.
 */
@PublicApi
public interface ContentCreator
{
    /**
     * This method creates new content.
     * 
     * @param majorVersion      the major of the new content.
     * @param securityParentId  the content id of the security parent
     */
    public Policy createContent(int majorVersion, ContentId securityParentId)
        throws CMException;
}
