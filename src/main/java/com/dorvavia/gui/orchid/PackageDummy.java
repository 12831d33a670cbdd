package com.dorvavia.gui.orchid;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Marker interface that makes the package's API public.
 */
@PublicApi
public interface PackageDummy {

}
