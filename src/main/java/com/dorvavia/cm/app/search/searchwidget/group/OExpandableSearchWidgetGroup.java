/*
 * Wraps a list of search widgets in an expandable pane, and the group's query contribution depends
 * on that pane. initSelf builds the pane from the label and lazy flag set beforehand, and adds as
 * a child either the pane itself or a lazy wrapper around it. Widgets added later go into the pane
 * and into searchWidgets in order, and category dimension widgets also add their dimension to
 * categoryDimensions. Before building a query or starting remote search, the pane is initialized
 * once. An optional pane adds its widgets' clauses only while its checkbox is checked.
 */
package com.dorvavia.cm.app.search.searchwidget.group;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.cm.app.search.categorization.dimension.OCategoryDimensionSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.OExpandableSearchWidgetPane;
import com.dorvavia.cm.app.search.searchwidget.OExpandableWidgetPane;
import com.dorvavia.cm.app.search.searchwidget.OSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.RemoteSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.SearchContext;
import com.dorvavia.cm.app.search.searchwidget.impl.OLazyExpandableWidgetAjax;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.search.BooleanQuery;

/**
 * An {@link OSearchWidgetGroup} that can be expanded/collapsed. These groups
 * use an {@link OExpandableSearchWidgetPane}.
 */
@PublicApi
public class OExpandableSearchWidgetGroup extends OWidgetBase implements
        OSearchWidgetGroup, RemoteSearchWidget
{
    /**
     * Filled only from OCategoryDimensionSearchWidget children in addCategoryDimensionFromWidget,
     * and read by subclasses.
     */
    protected List categoryDimensions = new ArrayList();

    protected List<OSearchWidget> searchWidgets = new ArrayList<OSearchWidget>();

    /**
     * Created in initSelf, so addAndInitSearchWidget and buildSearchQuery need initSelf to have
     * run first.
     */
    private OExpandableSearchWidgetPane expandableSearchWidget;

    /**
     * Either the pane itself or a lazy wrapper around it, and the only child this group renders.
     */
    private OWidget expander;

    private String label;

    /**
     * Read only in initSelf and addAndInitSearchWidget, so it must be set before initSelf to take
     * effect.
     */
    private boolean lazyInit;

    /**
     * Set to true at once in eager mode, where the pane is initialized as the child. In lazy mode
     * it is set only when initSearchWidgetOnce initializes the pane.
     */
    private boolean searchWidgetIsInitialized;

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        initSelf(oc, false);
    }

    public void initSelf(OrchidContext oc, boolean optional) throws OrchidException
    {
        super.initSelf(oc);

        expandableSearchWidget = new OExpandableSearchWidgetPane();
        expandableSearchWidget.setOptional(optional);
        // The label is copied here once, so a later setLabel does not change the pane.
        expandableSearchWidget.setLabel(label);

        if (lazyInit)
        {
            expander = new OLazyExpandableWidgetAjax(expandableSearchWidget);
        }
        else
        {
            expander = expandableSearchWidget;
            searchWidgetIsInitialized = true;
        }

        addAndInitChild(oc, expander);
    }

    public void buildSearchQuery(OrchidContext oc, BooleanQuery parentQuery,
            LuceneContentSequenceModel sequenceModel, SearchContext searchContext)
    {
        // Lazy mode may not have initialized the pane yet, and its checkbox is read just below.
        initSearchWidgetOnce(oc);

        // An optional pane contributes only while its checkbox is checked. Contained widgets
        // receive the group's search context.
        if (!expandableSearchWidget.isOptional() || expandableSearchWidget.getCheckBoxExpanded().isChecked())
        {
            Iterator iter = searchWidgets.iterator();
           
            while (iter.hasNext())
            {
                OSearchWidget searchWidget = (OSearchWidget) iter.next();
                searchWidget.buildSearchQuery(oc, parentQuery, sequenceModel, searchContext);
            }
        }
    }


    /**
     * Synchronized so that concurrent callers initialize the pane only once. An OrchidException is
     * rethrown unchecked with a localized message, because callers such as buildSearchQuery cannot
     * throw it.
     */
    private synchronized void initSearchWidgetOnce(OrchidContext oc)
    {
        try
        {
            if (!searchWidgetIsInitialized)
            {
                expandableSearchWidget.init(oc);
                searchWidgetIsInitialized = true;
            }
        }
        catch (OrchidException e)
        {
            throw new RuntimeException(LocaleUtil.format("cm.msg.ErrorWhileInitializing", oc.getMessageBundle()), e);
        }
    }

    public void addAndInitSearchWidget(OrchidContext oc, OSearchWidget searchWidget)
            throws OrchidException
    {
        searchWidgets.add(searchWidget);
        // In lazy mode the widget is added without a context, and it is initialized later along
        // with the pane.
        if (lazyInit)
        {
            expandableSearchWidget.addChildToExpandablePaneLazyInit(searchWidget);
        }
        else
        {
            expandableSearchWidget.addChildToExpandablePane(oc, searchWidget);
        }
        addCategoryDimensionFromWidget(searchWidget);
    }

    private void addCategoryDimensionFromWidget(OSearchWidget searchWidget)
    {
        if (searchWidget instanceof OCategoryDimensionSearchWidget)
        {
            OCategoryDimensionSearchWidget dimensionSearchWidget = (OCategoryDimensionSearchWidget) searchWidget;
            if (dimensionSearchWidget.getSearchModel() != null
                    && dimensionSearchWidget.getSearchModel().hasSearchValues())
            {
                expandableSearchWidget.setSelected(true);
                expandableSearchWidget.setExpanded(false);
            }

            categoryDimensions
                    .add(((OCategoryDimensionSearchWidget) searchWidget).getCategoryDimension());
        }
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        expander.render(oc);
    }

    protected OExpandableWidgetPane getExpandableSearchWidget()
    {
        return expandableSearchWidget;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    protected String getLabel()
    {
        return label;
    }

    public void setLazyInit(boolean useLazyInit)
    {
        this.lazyInit = useLazyInit;
    }

    public void initRemoteSearch(OrchidContext oc, Categorization categorization,
            CategoryDimensionListProvider dimensionListProvider) throws OrchidException
    {
        // An unsynchronized pre-check, and initSearchWidgetOnce checks the flag again under its
        // lock.
        if (!searchWidgetIsInitialized)
        {
            initSearchWidgetOnce(oc);
        }
        
        // Only contained widgets that implement RemoteSearchWidget are forwarded, in the order
        // they were added.
        for (OSearchWidget widget: searchWidgets)
        {
            if (widget instanceof RemoteSearchWidget)
            {
                ((RemoteSearchWidget)widget).initRemoteSearch(oc, categorization, dimensionListProvider);
            }
        }
    }
}
