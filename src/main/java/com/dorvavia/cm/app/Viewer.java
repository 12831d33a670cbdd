/*
 * Subtype of PolicyWidget that adds no methods of its own.
 */
package com.dorvavia.cm.app;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface Viewer extends PolicyWidget {
}
