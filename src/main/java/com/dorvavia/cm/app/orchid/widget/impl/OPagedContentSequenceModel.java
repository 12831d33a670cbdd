package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.ContentSequenceModel;
import com.dorvavia.cm.app.orchid.widget.impl.list.DefaultListItemFetcherFactory;
import com.dorvavia.cm.app.orchid.widget.impl.list.LazyListImpl;
import com.dorvavia.cm.app.orchid.widget.impl.list.ListItemFetcher;
import com.dorvavia.cm.app.orchid.widget.impl.list.ListItemFetcherImpl;
import com.dorvavia.cm.app.orchid.widget.impl.list.OList;
import com.dorvavia.cm.app.orchid.widget.impl.list.OPagedList;
import com.dorvavia.cm.app.widget.impl.ErrorHandler;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * This widget implements a "content sequence model loader" by delegating to an
 * inner {@link com.dorvavia.cm.app.orchid.widget.impl.list.OPagedList}. The list
 * widget shown by the inner OPagedList is provided externally. While this widget
 * manages an OPagedList it is in itself not a paged list.
 */
public class OPagedContentSequenceModel extends OContentSequenceModel {
	private static final long serialVersionUID = 1L;

	protected OPagedList oPagedListWidget;
	protected int pagesPerBatch = 3;
	
	ErrorHandler errorHandler = new ErrorHandler();

	/**
	 * Creates OPagedContentSequenceModel using the in parameter OList to show the
	 * content.
	 * 
	 * @param list
	 *            The OList that is responsible for showing the document
	 *            representations(items) in the list.
	 */
	public OPagedContentSequenceModel(OList list) {
		// The list passed in is shown inside the inner paged list created in initSelf.
		super(new DefaultListItemFetcherFactory(), list);
	}

	public void initSelf(OrchidContext oc) throws OrchidException {
		oPagedListWidget = new OPagedList();

		oPagedListWidget.setListWidget(list);

		addAndInitChild(oc, oPagedListWidget);
	}

	public void refreshResultView(OrchidContext oc,
			ContentSequenceModel contentSequenceModel) throws OrchidException {

		// With the default 3 pages per batch and, say, 20 items per page, each fetch requests 60
		// items.
		int batchSize = getPagesPerBatch() * getItemsPerPage();

		// Each refresh creates a new fetcher and lazy list, which replace whatever the paged list
		// showed before.
		ListItemFetcher<ContentId> listItemFetcher = createListItemFetcher(contentSequenceModel,
					batchSize);

		OPagedList pagedListWidget = getOPagedListWidget();

		pagedListWidget.updateList(oc, createList(listItemFetcher));

		displayStatus(oc, listItemFetcher);
	}

	protected List<ContentId> createList(ListItemFetcher<ContentId> listItemFetcher) {
		// Items are fetched only when the list is read, in batches of the size given to the
		// fetcher.
		return new LazyListImpl<ContentId>(listItemFetcher);
	}

	/**
	 * Return the list that this data model is showing.
	 */
	public List<ContentId> getList() {
		// Before initSelf there is no paged list, so callers get an empty list rather than null.
		if (oPagedListWidget != null) {
			return oPagedListWidget.getList();
		} else {
			return Collections.<ContentId>emptyList();
		}
	}

	protected OPagedList getOPagedListWidget() {
		return oPagedListWidget;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	/**
	 * The number of pages per batch. The batch size used when fetching list
	 * items is this value times the number of items per page.
	 */
	public int getPagesPerBatch() {
		return pagesPerBatch;
	}

	public ListItemFetcher<ContentId> createListItemFetcher(
			ContentSequenceModel contentSequenceModel, int batchSize) {
		return new ListItemFetcherImpl(contentSequenceModel, batchSize);
	}

	public void localRender(OrchidContext oc) throws IOException,
			OrchidException {
		OPagedList pagedListWidget = getOPagedListWidget();
		pagedListWidget.render(oc);
	}

	public boolean isAjaxTopWidget() {
		// Marks this widget as the unit that is re-rendered on AJAX updates.
		return true;
	}

	public void setSearchResultLabel(String label) {
		// Must not be called before initSelf, since the paged list is created there.
		oPagedListWidget.setSearchResultLabel(label);
	}
	
	void displayStatus(OrchidContext oc, ListItemFetcher<ContentId> listItemFetcher) {
		// An aborted fetch means the result is partial, so a localized warning is shown.
		if(listItemFetcher.wasAborted()) {
			errorHandler.displayLocalizedWarning(oc, "cm.msg.SearchIsNotComplete");
		}
	}
}
