/*
 * Accepts a content id only when the server's READ permission check for that id passes and the
 * server also returns non-null content for it. Any CMException from either call makes the filter
 * reject the id rather than fail.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.ContentIdFilter;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

public class CanReadContentIdFilter implements ContentIdFilter
{
    protected static Logger LOG = LogUtil.getLog();
    PolicyCMServer _cmServer;
        
    public CanReadContentIdFilter(PolicyCMServer cmServer) 
    {
        _cmServer = cmServer; 
    }

    public boolean accept(ContentId id)
    {
        try {
            // The && short-circuits, so content is fetched only for ids that pass the permission
            // check.
            return _cmServer.checkPermission(id, 
                PermissionFactory.create("READ", id), false) && 
                _cmServer.getContent(id) != null;
        } catch (CMException e) {
            return false;
        }
    }
}
