/*
 * Makes a search run against the index named ForumIndex. buildSearchQuery only sets that name on
 * the sequence model and adds no clause to the query.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.search.BooleanQuery;

/**
 * Widget that makes the search use the forum index.
 */
@PublicApi
public class OForumIndexSearchWidget extends OWidgetBase implements OSearchWidget
{

    public void buildSearchQuery(OrchidContext oc, BooleanQuery parentQuery, LuceneContentSequenceModel sequenceModel, SearchContext searchContext) {
        sequenceModel.setIndexName("ForumIndex");
    }
}
