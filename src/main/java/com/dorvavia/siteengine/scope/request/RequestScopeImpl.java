/*
 * Mutable holder for one request's state. The public constructor fixes the preview and call
 * scopes, an HTTP request wrapper that may be null, and a new StatisticsContextImpl. The content,
 * original and trailing paths, the view and the mode are set later through setters. The trailing
 * path starts as ContentPath.EMPTY_PATH and grows by appending content ids through the shared
 * ContentPathFactory.
 */
package com.dorvavia.siteengine.scope.request;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.servlet.StatisticsContext;
import com.dorvavia.cm.servlet.StatisticsContextImpl;
import com.dorvavia.render.HttpRenderRequest;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.servlet.HttpServletRequestWrap;
import com.dorvavia.siteengine.model.request.CallScope;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.model.request.ContentPathFactory;
import com.dorvavia.siteengine.model.request.PreviewScope;
import com.dorvavia.siteengine.model.request.RequestScope;

public class RequestScopeImpl implements RequestScope, RequestScopeInternal {
    private final static ContentPathFactory CONTENT_PATH_FACTORY = ContentPathFactory.getInstance();

    private HttpServletRequestWrap httpRenderRequest;
    private StatisticsContext statisticsContext;
    private ContentPath path;
    private PreviewScope previewScope;
    private ContentPath originalPath;
    private ContentPath trailingPath = ContentPath.EMPTY_PATH;
    private CallScope callScope;
    private String view;
    private String mode;

    /**
     * Leaves every field except trailingPath null, including the statistics context.
     */
    RequestScopeImpl() {
    }

    public RequestScopeImpl(RenderRequest request, PreviewScope previewScope, CallScope callScope,
            HttpServletRequestWrap httpServletRequestWrap) {
        this.previewScope = previewScope;
        this.callScope = callScope;
        this.httpRenderRequest = httpServletRequestWrap;
        this.statisticsContext = new StatisticsContextImpl();
    }

    public HttpRenderRequest getHttpRequest() {
        return httpRenderRequest;
    }

    public CallScope getCall() {
        return callScope;
    }

    public StatisticsContext getStatisticsContext() {
        return statisticsContext;
    }

    public PreviewScope getPreview() {
        return previewScope;
    }

    /**
     * getContentPath returns null until this runs; the factory sets only the original path.
     */
    public void setContentPath(ContentPath path) {
        this.path = path;
    }

    public ContentPath getOriginalContentPath() {
        return originalPath;
    }

    public ContentPath getContentPath() {
        return path;
    }

    public void setOriginalContentPath(ContentPath originalPath) {
        this.originalPath = originalPath;
    }

    public void setTrailingPath(ContentPath contentPath) {
        trailingPath = contentPath;
    }

    public ContentPath getTrailingPath() {
        return trailingPath;
    }

    public void addToTrailingPath(ContentId contentId) {
        // Replaces the field with the factory's result; for example, starting from EMPTY_PATH,
        // calls with ids a and then b leave the path the factory builds by appending a and then b.
        trailingPath = CONTENT_PATH_FACTORY.appendToPath(trailingPath, contentId);
    }

    public String getMode() {
        return mode;
    }

    public String getView() {
        return view;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setView(String view) {
        this.view = view;
    }
}
