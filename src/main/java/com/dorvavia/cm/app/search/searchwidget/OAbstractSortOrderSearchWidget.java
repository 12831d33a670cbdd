/*
 * Abstract search widget that turns a sort key supplied by the subclass into the sort order of the
 * result sequence model, and adds no clauses to the query. Only a key equal to LATEST_FIRST
 * installs a sort; every other key, including MOST_RELEVANT_FIRST and null, clears the sorter.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;

@PublicApi
public abstract class OAbstractSortOrderSearchWidget extends OWidgetBase implements OSearchWidget{

    public static final String LATEST_FIRST = "latestFirst";
    public static final String MOST_RELEVANT_FIRST = "mostRelevantFirst";
    
    public void buildSearchQuery(OrchidContext oc,
            BooleanQuery parentQuery,
            LuceneContentSequenceModel sequenceModel, 
            SearchContext searchContext) {
        String sortKey = getSortKey();
        if(LATEST_FIRST.equals(sortKey)) {
            // The true flag reverses the Lucene sort on committime, so the most recent commits
            // come first.
            sequenceModel.setSorter(new Sort("committime", true));
        }
        else {
            sequenceModel.setSorter(null);
        }
    }

    protected abstract String getSortKey();   
    
}
