package com.dorvavia.siteengine.model.request;

import com.dorvavia.cm.servlet.StatisticsContext;
import com.dorvavia.render.HttpRenderRequest;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Per-request view, mode, content paths, HTTP request, call cache info, statistics and preview
 * state.
 */
@PublicApi
public interface RequestScope {

    String getView();

    String getMode();

    /**
     * The content path as originally requested. In most cases
     * {@link #getContentPath()} is the one to use.
     */
    ContentPath getOriginalContentPath();

    /**
     * The path to use for rendering, which may differ from getOriginalContentPath.
     */
    ContentPath getContentPath();

    HttpRenderRequest getHttpRequest();

    CallScope getCall();

    StatisticsContext getStatisticsContext();
    
    PreviewScope getPreview();	
}
