package com.dorvavia.cm.app.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This interface can build URLs for previewing content, given the preview context.
 * 
 */
@PublicApi
public interface PreviewContextURLBuilder
{
    /**
     * Builds the preview URL for content from the given preview context.
     */
    public abstract String getPreviewURL(PreviewContext previewContext);
}
