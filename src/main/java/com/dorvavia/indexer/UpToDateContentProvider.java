package com.dorvavia.indexer;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.service.cm.api.RealContentId;

/**
 * Fetches policies so that uncommitted versions are not served stale from the client cache.
 */
public class UpToDateContentProvider
{

    private final PolicyCMServer cmServer;

    public UpToDateContentProvider(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
    }

    /**
     * Returns the policy of the specified content. If the version is not committed and
     * the server supports cache control, the content is refreshed in the cache first.
     * 
     * If the version can not be found the CMException is passed up to the caller.
     */
    public Policy getUpToDateContent(RealContentId rcid) throws CMException
    {
        VersionedContentId contentId = ServiceUtil.convertRealContentId(rcid);

        // Version info is fetched only when the server supports CacheControl. Committed versions
        // are returned without a refresh.
        if (cmServer instanceof CacheControl
                && !cmServer.getVersionInfo(contentId).isCommitted())
        {
            CacheControl cacheControl = (CacheControl) cmServer;
            // The refresh happens before getPolicy so that the returned policy reflects the
            // current state of the uncommitted version.
            cacheControl.refreshContentIfInCache(contentId);
        }

        return cmServer.getPolicy(contentId);
    }

    /**
     * Checks existence only, with no cache refresh. Any CMException from the server is passed to
     * the caller.
     */
    public boolean contentExists(RealContentId contentId) throws CMException
    {
        return cmServer.contentExists(ServiceUtil.convertContentId(contentId));
    }

}
