package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentIdFetcherSecurityParent;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyObjectResolverLatestVersion;
import com.dorvavia.cm.policy.path.PathResolverParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the path of a content in the site structure by following security parents.
 */
public class ParentPathResolver
{
    /**
     * The security parents below the nearest site root, root side first, followed by the content
     * itself (unversioned).
     */
    public ContentId[] getParentPath(ContentId contentId, PolicyCMServer cmServer)
        throws CMException
    {
        PathResolverParent resolver =
            new PathResolverParent(new PolicyObjectResolverLatestVersion(cmServer),
                                   new ContentIdFetcherSecurityParent(),
                                   SiteRoot.class);

        List<ContentId> path = new ArrayList<ContentId>(
            resolver.getContentPath(PolicyCMServerVersionUtil.getPolicy(cmServer, contentId).getContent()));

        path.add(contentId.getContentId());

        return path.toArray(new ContentId[path.size()]);
    }
}
