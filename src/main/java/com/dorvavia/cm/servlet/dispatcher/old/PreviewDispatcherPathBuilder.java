/*
 * Resolves content ids through the default path builder, then evicts each id and its metadata
 * version id from the CM server's cache. It also evicts the current user's data content, so all of
 * these are loaded afresh when rendered.
 */
package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import javax.servlet.http.HttpServletRequest;

/**
 * A dispatcher path builder that removes the resolved contents and the current
 * user's data content from the cache, so that fresh versions are rendered.
 */
@PublicApi
public class PreviewDispatcherPathBuilder extends DefaultDispatcherPathBuilder {
    public ContentId[] getContentIds(HttpServletRequest request,
            PolicyCMServer cmServer) throws CMException {
        ContentId[] ids = super.getContentIds(request, cmServer);
        // The CM server must also implement CacheControl; otherwise this cast throws
        // ClassCastException.
        CacheControl cacheControl = (CacheControl)cmServer;
        for (int i = 0; i < ids.length; i++) {
            ContentId contentId = ids[i];
            cacheControl.removeFromCache(contentId.getMetaDataVersionId());
            cacheControl.removeFromCache(contentId);
        }
        Caller currentCaller = cmServer.getCurrentCaller();
        UserId userId = currentCaller.getUserId();
        // The user data content is found by an external id built from the caller's principal id
        // string; when there is none, nothing more is evicted.
        ContentId userDataContentId = cmServer.findContentIdByExternalId(new ExternalContentId(userId.getPrincipalIdString()));
        if (userDataContentId != null) {
            cacheControl.removeFromCache(new ContentId(userDataContentId));
        }        
        return ids;
    }    
}
