/*
 * Runs after the superclass dispatcher preparation succeeds, marks the request as a preview,
 * disables render caching and refreshes the CM client cache. When the CM server supports
 * CacheControl and the caller has a user id, it forces a cache update, clears the caller's user
 * content, loads the request's preview content-id mapping, evicts those ids, and publishes the
 * mapping in ClientCMServerServiceWrapperImpl.latestContentIdMap. postFilter clears those
 * per-request values again before delegating to the superclass. A default content type is also set
 * on responses whose URI matches no ignore pattern.
 */
package com.dorvavia.cm.app.servlet;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.client.impl.service2client.ClientCMServerServiceWrapperImpl;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.dispatcher.DispatcherPreparator;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter that prepares the servlet environment for previewing content.
 * NOTE: this filter does not produce a servlet response.
 *
 */
@PublicApi
public class PreviewFilter extends DispatcherPreparator 
{
    private static final String CLASS = 
        PreviewFilter.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS);

    /**
     * Request attribute key: doFilter sets it and isPreview reads it.
     */
    private static final String IS_PREVIEW =
        "isPreview";
    
    /**
     * Returns true if this filter has been run for this request.
     *
     * @return true if this filter has been run for this request.
     */
    public static boolean isPreview(ServletRequest request)
    {
        // Requests this filter has not processed lack the attribute, so null maps to false.
        Boolean isPreview = (Boolean) request.getAttribute(IS_PREVIEW);
        
        if (isPreview != null)
        {
            return isPreview;
        }
        else
        {
            return false;
        }
    }
    
    @Override
    protected boolean doFilter(HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            ServletException {

        // When the superclass preparation declines, nothing here runs and false is passed on.
        if (!super.doFilter(request, response)) {
            return false;
        }
        
        request.setAttribute(IS_PREVIEW, new Boolean(true));
        // "no-cache" is stored under the render dispatcher's cacheControl attribute key for this
        // request.
        request.setAttribute(
                "com.dorvavia.render.RenderDispatcher.cacheControl", "no-cache");
        
        PolicyCMServer cmServer = getCMServer(request);

        // Only a CacheControl server can be synced; any other server gets a warning and the
        // request still proceeds.
        CacheControl cache = cmServer instanceof CacheControl ?
                        (CacheControl) cmServer : null;

        if (cache != null) {
            try {
                cache.forceCacheUpdate();
                
                UserId userId = cmServer.getCurrentCaller().getUserId();
                
                // Without a user id, the per-user steps below are skipped, but the forced cache
                // update has already run.
                if (userId != null) 
                {
                    ContentRead userData = 
                        cmServer .getContent(new ExternalContentId(userId.getPrincipalIdString()));
                    userData.clearCache();
                    PreviewUtil.initThreadLocalsFromRequest(request);
                    Map<ContentId, VersionedContentId> localContentIdMapping =
                    	PreviewUtil.getContentIdMapFromThreadLocal();
                    // Each preview-mapped content id is evicted from the cache before the mapping
                    // is published.
                    for (ContentId cid: localContentIdMapping.keySet())
                    	cache.removeFromCache(cid);
                    ClientCMServerServiceWrapperImpl.latestContentIdMap.set(localContentIdMapping);
                }
            } catch (CMException cme) {
                // Sync failures are only logged; the content type step still runs and the method
                // still returns true.
                LOG.warning("Unable to sync cache for preview. "
                                        + cme);
            } catch (CMSServiceUnavailableException e) {
                LOG.warning("Unable to sync cache for preview. "
                                        + e);
            }
        } else {
            LOG.warning("Unable to sync cache since " + cmServer
                    + " is not an instance of " + CacheControl.class.getName()
                    + ". Your cache stack might be missconfigured.");
        }
        
        // set the default content type unless the request matches an ignore pattern
        setDefaultContentTypeOnNonIgnoredRequest(request, response);
        
        return true;
    }

    private void setDefaultContentTypeOnNonIgnoredRequest(HttpServletRequest request, HttpServletResponse response) {
        String requestURI = request.getRequestURI();

        // All three must hold: the URI matches no ignore pattern, a non-empty default type is
        // configured, and the response is not yet committed.
        if (shouldSetDefaultContentType(requestURI) &&
                !StringUtil.isEmpty(defaultConfig.defaultContentType) &&
                !response.isCommitted()) {
            response.setContentType(defaultConfig.defaultContentType);
        }
    }

    /**
     * matches() must cover the whole URI; for example, pattern ".*\.css" rejects "/a/b.css". Null
     * ignorePatterns means every URI gets the default type.
     */
    private boolean shouldSetDefaultContentType(String requestURI) {
        if (ignorePatterns != null) {
            for (Pattern pattern : ignorePatterns) {
                if (pattern.matcher(requestURI).matches()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void postFilter(ServletRequest request, ServletResponse response,
                           FilterChain chain) {
        // Resets the preview values set in doFilter before the superclass post-processing runs.
        PreviewUtil.clearThreadLocals();
        ClientCMServerServiceWrapperImpl.latestContentIdMap.set(null);
        super.postFilter(request, response, chain);
    }   
}
