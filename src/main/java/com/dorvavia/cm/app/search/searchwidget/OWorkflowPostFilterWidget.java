/*
 * A search widget that adds nothing to the query, so including it leaves the Lucene search
 * unchanged.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.search.BooleanQuery;

@PublicApi
public class OWorkflowPostFilterWidget
    extends OWidgetBase implements OSearchWidget {

    public void buildSearchQuery(OrchidContext oc, BooleanQuery topQuery,
            LuceneContentSequenceModel sequenceModel, SearchContext searchContext) {
        // NOOP
    }
}
