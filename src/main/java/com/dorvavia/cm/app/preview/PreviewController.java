package com.dorvavia.cm.app.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A PreviewController generates preview URLs for the content, typically
 * delegating to the appropriate preview application to do so. 
 *  
 * 
 * @see PreviewControllerNotPreviewable
 */
@PublicApi
public interface PreviewController
{
    /**
     * Get the preview URL for the specified content. 
     * 
     * @return a preview URL, or null when no preview is available.
     */
    public String getPreviewUrl(ContentId id, String mode, 
        PreviewControllerContext previewControllerContext);
}
