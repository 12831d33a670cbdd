/*
 * Groups search widgets with no markup of its own, and each added widget is initialized at once as
 * a direct child. Its query contribution is the clauses of every contained widget, taken in the
 * order they were added. Category dimension widgets also add their dimension to
 * categoryDimensions, which subclasses can read.
 */
package com.dorvavia.cm.app.search.searchwidget.group;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.search.categorization.dimension.OCategoryDimensionSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.OSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.SearchContext;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.lucene.search.BooleanQuery;

/**
 * A simple search widget group without any GUI (except what is supplied by the
 * search widgets it contains).
 */
@PublicApi
public class OStandardSearchWidgetGroup extends OWidgetBase implements OSearchWidgetGroup
{
    private static String CLASS = OStandardSearchWidgetGroup.class.getName();
    private static Logger logger = Logger
            .getLogger(CLASS);

    /**
     * Gets an entry only for each OCategoryDimensionSearchWidget added through
     * addAndInitSearchWidget.
     */
    protected List categoryDimensions = new ArrayList();

    /**
     * Raw list of OSearchWidget, in the order added, which is also the order buildSearchQuery
     * uses.
     */
    protected List searchWidgets = new ArrayList();

    private String label;

    /**
     * Every contained widget contributes unconditionally, in the order it was added, with the
     * group's search context.
     */
    public void buildSearchQuery(OrchidContext oc, BooleanQuery parentQuery,
            LuceneContentSequenceModel sequenceModel, SearchContext searchContext)
    {
        Iterator iter = searchWidgets.iterator();
        while (iter.hasNext())
        {
            OSearchWidget searchWidget = (OSearchWidget) iter.next();
            
            searchWidget.buildSearchQuery(oc, parentQuery, sequenceModel, searchContext);
        }
    }

    public void addAndInitSearchWidget(OrchidContext oc, OSearchWidget searchWidget)
            throws OrchidException
    {
        searchWidgets.add(searchWidget);
        // Initialized here as a direct child, unlike the expandable group, which puts widgets into
        // a pane.
        addAndInitChild(oc, searchWidget);
        if (searchWidget instanceof OCategoryDimensionSearchWidget)
        {
            OCategoryDimensionSearchWidget dimensionSearchWidget = (OCategoryDimensionSearchWidget) searchWidget;
            categoryDimensions
                    .add(((OCategoryDimensionSearchWidget) searchWidget).getCategoryDimension());
        }
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
}
