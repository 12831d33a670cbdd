package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link ObjectResolver} that resolves policies from content ids or their
 * string representations.
 */
public class PolicyObjectResolver implements ObjectResolver
{

    private Logger logger = LogUtil.getLog(PolicyObjectResolver.class);
    private PolicyCMServer cmServer;

    public PolicyObjectResolver(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
    }

    /**
     * Returns the object referenced by a content id string or an external id,
     * or null if the string is empty.
     */

    public Object get(String objectId)
    {
        Object ot = null;
        if (!StringUtil.isEmpty(objectId)) {
           
        	ContentId otContentId = null;
        
        	// Parse the objectId string and get the policy
        
        	try {
        		// A string not in content id form is treated as an external id.
        		otContentId = ContentIdFactory.createContentId(objectId);
        	} catch (IllegalArgumentException e) {
        		otContentId = new ExternalContentId(objectId).getContentId();
        	}
        
        	// This is a virtual call, so subclasses that override get(ContentId) also change how
        	// strings resolve.
        	ot = get(otContentId);
        }

        return ot;
    }

    /**
     * Returns the policy for a ContentId, or null if the lookup fails.
     */
    public Object get(ContentId contentId)
    {
        // A failed lookup is logged and becomes null, so callers cannot tell it from a missing
        // object.
        try {
            return cmServer.getPolicy(contentId);
        }
        catch (CMException cmex) {
            logger.log(Level.WARNING, "Failed to get object with contentId " + contentId, cmex);
            return null;
        }
    }

    protected PolicyCMServer getCmServer()
    {
        return cmServer;
    }
    

}
