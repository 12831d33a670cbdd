/*
 * Wires the dispatcher servlet's default content id provider. A content id provider for the
 * default site root is turned into a content list via a PolicyObjectResolver over the "cmServer"
 * entry. The first element of that list is the id. The result is adapted to an object provider,
 * wrapped in ObjectProviderCached, and adapted back to a content id provider, so later lookups go
 * through that cache. The target must be a SiteEngineDispatcherServlet, and dependencies must map
 * "cmServer" to a PolicyCMServer, or the casts throw ClassCastException.
 */
package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.cm.policy.ContentIdProviderFirstContentInList;
import com.dorvavia.cm.policy.ContentIdProviderFromObjectProvider;
import com.dorvavia.cm.policy.ContentListProviderFromContentId;
import com.dorvavia.cm.policy.ObjectProviderFromContentIdProvider;
import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyObjectResolver;
import com.dorvavia.common.cache.ObjectProviderCached;
import com.dorvavia.dependency.DependencyInjector;

import java.util.Map;

public class SiteEngineDispatcherServletDependecyInjector implements DependencyInjector {
    public void inject(Object targetObject, Map dependencies) {
        SiteEngineDispatcherServlet siteEngineDispatcherServlet =
            (SiteEngineDispatcherServlet) targetObject;

        ContentIdProviderFromObjectProvider cachedContentIdFromFirstSiteProvider =
            getCachedContentIdFromFirstSiteProvider(dependencies);

        siteEngineDispatcherServlet.defaultContentIdProvider =
            cachedContentIdFromFirstSiteProvider;
    }

    private ContentIdProviderFromObjectProvider getCachedContentIdFromFirstSiteProvider(
            Map dependencies) {
        ContentIdProviderFirstContentInList contentIdFromFirstSite =
            createContentIdFromFirstSiteProvider(dependencies);

        ContentIdProviderFromObjectProvider cachedContentIdFromFirstSiteProvider =
            cacheProvider(contentIdFromFirstSite);

        return cachedContentIdFromFirstSiteProvider;
    }

    private ContentIdProviderFromObjectProvider cacheProvider(
            ContentIdProviderFirstContentInList contentIdFromFirstSite) {
        // ObjectProviderCached wraps an object provider, so the content id provider is adapted on
        // the way in and back out on the other side.
        ObjectProviderFromContentIdProvider contentIdFromFirstSiteObjectProvider =
            new ObjectProviderFromContentIdProvider(contentIdFromFirstSite);

        // The second argument, 30000L, is passed unchanged to the cache.
        ObjectProviderCached objectProviderCached =
            new ObjectProviderCached(contentIdFromFirstSiteObjectProvider, 30000L);

        ContentIdProviderFromObjectProvider cachedContentIdFromFirstSiteProvider =
            new ContentIdProviderFromObjectProvider(objectProviderCached);
        return cachedContentIdFromFirstSiteProvider;
    }

    private ContentIdProviderFirstContentInList createContentIdFromFirstSiteProvider(Map dependencies) {
        ContentIdProviderDefaultSiteRoot contentIdProviderDefaultSiteRoot =
            new ContentIdProviderDefaultSiteRoot();

        PolicyCMServer policyCMServer = (PolicyCMServer)dependencies.get("cmServer");
        ObjectResolver objectResolver = new PolicyObjectResolver(policyCMServer);

        ContentListProviderFromContentId contentListProviderFromDefaultSiteRoot =
            new ContentListProviderFromContentId(contentIdProviderDefaultSiteRoot,
                    objectResolver);

        ContentIdProviderFirstContentInList contentIdFromFirstSite =
            new ContentIdProviderFirstContentInList(contentListProviderFromDefaultSiteRoot);
        return contentIdFromFirstSite;
    }
}
