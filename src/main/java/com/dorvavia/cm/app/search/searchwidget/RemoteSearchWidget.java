/*
 * A widget that is set up for remote searching with a categorization and a provider of category
 * dimension lists.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface RemoteSearchWidget {
    /**
     * It may throw OrchidException if setup fails.
     */
    void initRemoteSearch(OrchidContext context, Categorization categorization,
            CategoryDimensionListProvider listProvider) throws OrchidException;
}
