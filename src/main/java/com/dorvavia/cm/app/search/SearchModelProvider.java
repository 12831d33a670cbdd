/*
 * Gives access to a CategorizedSearchModel.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SearchModelProvider {
    CategorizedSearchModel getSearchModel();
}
