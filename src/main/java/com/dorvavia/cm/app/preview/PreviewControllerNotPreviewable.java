package com.dorvavia.cm.app.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implementation of the PreviewController that always returns that this content
 * is not previewable.
 *
 */
@PublicApi
public class PreviewControllerNotPreviewable implements PreviewController
{

    /**
     * Null is the interface's "no preview" result, so every content is treated as not previewable.
     */
    public String getPreviewUrl(ContentId id, String mode,
        PreviewControllerContext previewControllerContext)
    {
        return null;
    }

}
