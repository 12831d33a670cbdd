/*
 * Declares one check that tells whether an object can be previewed.
 */
package com.dorvavia.cm.app.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface Previewable {
    boolean isPreviewable();
}
