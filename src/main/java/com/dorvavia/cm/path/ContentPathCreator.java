package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A class capable of creating a full content path. When using a content path
 * which can be used to find a cm content file, one has to query the cm server
 * to get the parents of a content. This is done by using a
 * ContentPathCreator.
 */
@PublicApi
public interface ContentPathCreator
{
    /**
     * Initialize the path creator.
     */
    public void init(ConfigRead config)
        throws CMException;

    /**
     * Begin with the supplied id, and create a full path to the top of the cm.
     */
    public ContentId[] createPath(ContentId id, PolicyCMServer cmServer)
        throws CMException;
}
