/*
 * Supplies a ContentList of sources for the content that implements it.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SourcesProvider {

    public ContentList getSources();

}
