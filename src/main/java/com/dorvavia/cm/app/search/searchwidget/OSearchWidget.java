/*
 * A widget that adds its own constraints to the shared top-level Lucene query before a search
 * runs.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.search.BooleanQuery;

@PublicApi
public interface OSearchWidget extends OWidget {
    /**
     * Implementations add clauses to topQuery in place and return nothing.
     */
    public void buildSearchQuery(OrchidContext oc, BooleanQuery topQuery, 
            LuceneContentSequenceModel sequenceModel, SearchContext searchContext);
}
