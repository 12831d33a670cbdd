package com.dorvavia.siteengine.structure;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface marker to identify content that are the root for a multi website installation. Sites
 * will be located under site roots.
 */
@PublicApi
public interface SiteRoot {
}
