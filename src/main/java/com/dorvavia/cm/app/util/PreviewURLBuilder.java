package com.dorvavia.cm.app.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Builds preview URLs from content ids given in string form.
 */
@PublicApi
public interface PreviewURLBuilder {
    /**
     * Generates preview URL for specified content id.
     * @param cIdStr  content id, string form.
     * @return the URL or <code>null</code> if preview URL could not be built.
     */
    String getPreviewURL(String cIdStr);
}
