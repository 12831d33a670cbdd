/*
 * Builds a RequestScope for one render request. It first makes a preview scope from static
 * PreviewUtil state. It then makes a call scope whose cache default comes from a CacheConfig
 * looked up through the ObjectResolver, and chains that scope's backing model into the given top
 * model. It wraps the request when it is an HttpServletRequest. The assembled scope then gets its
 * original path from the controller context and an empty trailing path. setObjectResolver must be
 * called before createRequestScope or initCallScope, because the cache config lookup dereferences
 * the resolver.
 */
package com.dorvavia.siteengine.scope.request;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelTransparent;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.servlet.HttpServletRequestWrap;
import com.dorvavia.siteengine.cache.CacheConfig;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.dispatcher.ControllerContextInternal;
import com.dorvavia.siteengine.model.request.CallScope;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.model.request.ContentPathFactory;
import com.dorvavia.siteengine.model.request.RequestScope;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory for initially populating attributes into a models.
 *
 */
public class RequestScopeFactory {
    /**
     * Set through setObjectResolver and read only when a call scope is created.
     */
    private ObjectResolver objectResolver;

    public RequestScope createRequestScope(ModelTransparent topModel, RenderRequest request,
            ControllerContextInternal context) {
        ModelDomain domain = context.getModelDomain();

        PreviewScopeInternal previewScope = initPreviewScope(domain);

        CallScope callScope = initCallScope(topModel);

        HttpServletRequestWrap httpServletRequestWrap = initHttServletRequestWrap(request,
                context);

        RequestScopeInternal requestScope = new RequestScopeImpl(request,
                previewScope, callScope, httpServletRequestWrap);

        // Paths are set after construction because RequestScopeImpl's constructor takes none; the
        // current content path is not set here and stays null.
        populateRequestScope(context, requestScope);

        return requestScope;
    }

    HttpServletRequestWrap initHttServletRequestWrap(RenderRequest request,
            ControllerContext context) {
        ModelDomain modelDomain = context.getModelDomain();

        HttpServletRequestWrap httpServletRequestWrap = wrapRequest(request,
                modelDomain);
        return httpServletRequestWrap;
    }

    void populateRequestScope(ControllerContextInternal context,
            RequestScopeInternal requestScope) {
        initPaths(requestScope, context);
    }

    PreviewScopeInternal initPreviewScope(ModelDomain domain) {
        boolean inPreviewMode = PreviewUtil.isInPreviewMode();
        boolean isInteractivePreviewMode = PreviewUtil
                .isInInteractivePreviewMode();
        ResourceBundle resourceBundle = PreviewUtil.getGuiResourceBundle();
        PreviewScopeImpl previewScope = new PreviewScopeImpl(inPreviewMode,
                isInteractivePreviewMode, resourceBundle, new ModelBase(
                        domain));
        return previewScope;
    }

    private void initPaths(RequestScopeInternal requestScope,
            ControllerContextInternal context) {
        ContentPath path = getRequestPathFromContext(context);

        initOriginalPath(requestScope, path);

        initTrailingPath(requestScope);
    }

    static void initTrailingPath(RequestScopeInternal requestScope) {
        requestScope.setTrailingPath(ContentPath.EMPTY_PATH);
    }

    /**
     * Create a new ContentPath-object set to the initial path from the
     * dispatcher
     */
    static ContentPath getRequestPathFromContext(
            ControllerContextInternal context) {
        return ContentPathFactory.getInstance().createPath(context.getPath());
    }

    /**
     * Set the path used to get the request
     */
    void initOriginalPath(RequestScopeInternal requestScope, ContentPath path) {
        requestScope.setOriginalContentPath(path);
    }

    static HttpServletRequestWrap wrapRequest(RenderRequest renderRequest,
            ModelDomain modelDomain) {
        // Non-HTTP render requests get no wrapper, so RequestScope.getHttpRequest returns null for
        // them.
        if (renderRequest instanceof HttpServletRequest) {
            HttpServletRequestWrap httpServletRequestWrap = new HttpServletRequestWrap(
                    (HttpServletRequest) renderRequest, modelDomain,
                    renderRequest.getDispatcher());
            return httpServletRequestWrap;
        }
        else {
            return null;
        }
    }

    public CallScopeInternal initCallScope(ModelTransparent topModel) {
        CallScopeInternal callScope = createCallScope();
        // Chaining happens before the scope is returned, so the top model already has the call
        // scope's backing model attached when the request scope is built.
        callScope.chainCallScope(topModel);
        return callScope;
    }

    CallScopeInternal createCallScope() {
        CacheConfig cacheConfig = getCacheConfig(objectResolver);
        return new CallScopeImpl(cacheConfig);
    }

    CacheConfig getCacheConfig(ObjectResolver objectProvider) {
        // The configuration is fetched by a fixed external content id on every call, with no
        // caching in this class; the cast fails if the resolved object is not a CacheConfig.
        return (CacheConfig) objectProvider.get(new ExternalContentId(
                "siteengine.config.SiteCacheConfiguration"));
    }

    public void setObjectResolver(ObjectResolver objectProvider) {
        this.objectResolver = objectProvider;
    }
}
