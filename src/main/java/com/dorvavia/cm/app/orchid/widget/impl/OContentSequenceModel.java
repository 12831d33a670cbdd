/*
 * Widget that shows a paged list of content ids taken from a ContentSequenceModel. A
 * ListItemFetcher built by the factory keeps the fetch position between calls. refreshResultView
 * replaces that fetcher and passes its first batch to the list. updateResultView reuses the
 * fetcher, creating one only if none exists, passes the next batch to the list and returns how
 * many list widgets were added. The list is added as a child in initSelf, and rendering delegates
 * to it.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.ContentSequenceModel;
import com.dorvavia.cm.app.orchid.widget.impl.list.DefaultListItemFetcherFactory;
import com.dorvavia.cm.app.orchid.widget.impl.list.ListItemFetcher;
import com.dorvavia.cm.app.orchid.widget.impl.list.ListItemFetcherFactory;
import com.dorvavia.cm.app.orchid.widget.impl.list.OList;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListBasic;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public class OContentSequenceModel extends OWidgetBase {

    private static final long serialVersionUID = 1L;

    /**
     * Overwritten in every constructor, because all of them delegate to the three-argument one.
     */
    protected OList list = new OListBasic();

    /**
     * Batch size handed to the fetcher factory; also overwritten by the constructors.
     */
    protected int itemsPerPage = 20;

    /**
     * Null until the first refresh or update; after that it carries the fetch position from one
     * updateResultView call to the next.
     */
    private ListItemFetcher<ContentId> listItemFetcher;

    private ListItemFetcherFactory<ContentId> listItemFetcherFactory;

    /**
     * Uses a batch size of 20.
     */
    public OContentSequenceModel(ListItemFetcherFactory<ContentId> listItemFetcherFactory, OList list) {
        this(listItemFetcherFactory, list, 20);
    }
    
    /**
     * Uses the default fetcher factory and a new basic list.
     */
    public OContentSequenceModel(int itemsPerPage) {
        this(new DefaultListItemFetcherFactory(), new OListBasic(), itemsPerPage);
    }

    /**
     * Uses the default fetcher factory with the given list.
     */
    public OContentSequenceModel(OList list, int itemsPerPage) {
    	this(new DefaultListItemFetcherFactory(), list, itemsPerPage);
    }

    public OContentSequenceModel(ListItemFetcherFactory<ContentId> listItemFetcherFactory, OList list, int itemsPerPage) {
    	this.listItemFetcherFactory = listItemFetcherFactory;
        this.list = list;
        this.itemsPerPage = itemsPerPage;
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        addAndInitChild(oc, list);
    }

    public void refreshResultView(OrchidContext oc, ContentSequenceModel contentSequenceModel) throws OrchidException {
        // A new fetcher is always created, so any position kept by the previous fetcher is
        // discarded and a changed model takes effect.
        listItemFetcher = listItemFetcherFactory.createInstance(contentSequenceModel, itemsPerPage);
        list.updateList(oc, listItemFetcher.fetchMoreItems());
    }

    /**
     * Adds more items to the list. A single call to this method will fetch more items until the same number of items as itemsPerPage is read.
     *          
     * @throws OrchidException
     */
    public int updateResultView(OrchidContext oc, ContentSequenceModel contentSequenceModel) throws OrchidException {
        // The size is taken before the update so that the return value counts only new widgets,
        // e.g. 20 before and 35 after returns 15.
        int oldSize = list.getListItemWidgets().size();
        
        // Lazy creation: once a fetcher exists, the contentSequenceModel argument is ignored, so a
        // different model needs refreshResultView.
        if(null == listItemFetcher)
        {
        	listItemFetcher = listItemFetcherFactory.createInstance(contentSequenceModel, itemsPerPage);
        }
        list.updateList(oc, listItemFetcher.fetchMoreItems());
        return list.getListItemWidgets().size() - oldSize;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        list.render(oc);
    }
    
}
