package com.dorvavia.cm.app.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This class specifies the current context that clients might need in order to build
 * preview links.
 */
@PublicApi
public interface PreviewContext
{    
    /**
     * URL of the preview dispatcher, available when building preview links.
     */
    String getPreviewDispatcherURL();

    /**
     * The current preview mode, as specified by the preview-modes set up by the user in
     * the interface.
     */
    String getMode();
}
