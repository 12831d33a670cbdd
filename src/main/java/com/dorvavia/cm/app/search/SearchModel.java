/*
 * Lets a search model report whether any search values are set.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SearchModel {
    boolean hasSearchValues();
}
