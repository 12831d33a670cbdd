/*
 * Shows a result list one page at a time: a list widget (OListBasic unless another is set before
 * init) sits between two OPagedListNavigator widgets, one above and one below. updateList receives
 * the full result list, wraps it in a PagedListIterator of getItemsPerPage items per page, hands
 * that same iterator to both navigators, and each navigator pushes the first page into the list
 * widget. Rendering wraps a status line, the upper navigator, the list and the lower navigator in
 * a resultListView div; the status line reads the stored iterator and full list.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.widget.impl.Localizer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class OPagedList extends OWidgetBase implements OList {

    private OList listWidget;
    private OPagedListNavigator pagedListNavigatorWidgetBelow;
    private OPagedListNavigator pagedListNavigatorWidgetAbove;
    private PagedListIterator pagedListIterator;
    private Localizer localizer = new Localizer();
    private List<ContentId> list;
    /**
     * Read only when updateList builds the iterator, so a change takes effect with the next result
     * list.
     */
    private int itemsPerPage = 20;
    private String searchResultLabel = "search.SearchResult";
    
    protected int getItemsPerPage() {
        return itemsPerPage;
    }
    
    protected void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    /**
     * A widget set through setListWidget after this point is neither added as a child nor seen by
     * the navigators, which keep the reference passed here. Both navigators get this widget as the
     * one to re-render on navigation and push their pages into listWidget.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        
        if (listWidget == null) {
            listWidget = new OListBasic();
        }
        
        addAndInitChild(oc, listWidget);
        
        pagedListNavigatorWidgetBelow = new OPagedListNavigator(this,
                listWidget);
        
        addAndInitChild(oc, pagedListNavigatorWidgetBelow);

        pagedListNavigatorWidgetAbove = new OPagedListNavigator(this,
                listWidget);
           
        addAndInitChild(oc, pagedListNavigatorWidgetAbove);
    }

    public void setListWidget(OList searchOListWidget) {
        listWidget = searchOListWidget;
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        renderStart(oc);
        
        renderResultStatus(oc);
                        
        getPagedListNavigatorWidgetAbove().render(oc);
        
        getListWidget().render(oc);

        getPagedListNavigatorWidgetBelow().render(oc);

        renderEnd(oc);
    }

    /**
     * Each navigator's newSearch moves the shared iterator to page zero and calls
     * listWidget.updateList with that page, so the list widget receives a page, not the full list;
     * the full list is kept in this.list for the totals.
     */
    public void updateList(OrchidContext oc, List list)
            throws OrchidException {
        int itemsPerPage = getItemsPerPage();
        
        PagedListIterator pageListIterator = createPagedListIterator(list, itemsPerPage);
        
        OPagedListNavigator pagedListNavigatorWidgetAbove = getPagedListNavigatorWidgetAbove();
        pagedListNavigatorWidgetAbove.newSearch(oc, list, pageListIterator);
        
        OPagedListNavigator pagedListNavigatorWidgetBelow = getPagedListNavigatorWidgetBelow();
        pagedListNavigatorWidgetBelow.newSearch(oc, list, pageListIterator);

        setPagedListIterator(pageListIterator);
        
        this.list = list;
    }
    
    /**
     * Reported as an Ajax top widget; the navigators' links name this widget as the one to update
     * on click.
     */
    public boolean isAjaxTopWidget() {
        return true;
    }

    public List getListItemWidgets() {
        return listWidget.getListItemWidgets();
    }

    OPagedListNavigator getPagedListNavigatorWidgetBelow() {
        return pagedListNavigatorWidgetBelow;
    }

    OPagedListNavigator getPagedListNavigatorWidgetAbove() {
        return pagedListNavigatorWidgetAbove;
    }

    OList getListWidget() {
        return listWidget;
    }
    
    void setPagedListIterator(PagedListIterator pagedListIterator) {
        this.pagedListIterator = pagedListIterator;
    }
    
    /**
     * Nothing is printed before the first updateList. The count checked is pages, not items, so
     * zero pages means no results; otherwise it prints the shown range and the total.
     */
    void renderResultStatus(OrchidContext oc) throws IOException {
        PagedListIterator pagedListIterator = getPagedListIterator();
        
        if (pagedListIterator != null) {
            int numberOfResults = pagedListIterator.getNumberOfPages();
            
            if (numberOfResults == 0) {
                renderNoResultsAvailableMessage(oc);
            } else {
                renderNumberOfResults(oc, pagedListIterator);
    
                renderOutOfTotalResults(oc, pagedListIterator);
            }
        }

    }

	PagedListIterator getPagedListIterator() {
		return pagedListIterator;
	}

	void renderNoResultsAvailableMessage(OrchidContext oc) throws IOException {
		Device device = oc.getDevice();
		String noResults = localizer.localize(oc, "search.NoResultsMatchingQuery");
		device.print(noResults);
	}

	/**
	 * Offsets come from the iterator for the current page; the start is zero-based and the end is
	 * printed as is, so offsets 20 and 40 print as 21 - 40.
	 */
	void renderNumberOfResults(OrchidContext oc,
            PagedListIterator pagedListIterator) throws IOException {
        int currentResultIndex = pagedListIterator.getCurrentPageIndex();
        
        int startOffset = pagedListIterator.getPageStartOffset(currentResultIndex);

        int endOffset = pagedListIterator.getPageEndOffset(currentResultIndex);
        
        Device device = oc.getDevice();

        String searchResultString = localizer.localize(oc, getSearchResultLabel());
        device.print(searchResultString);

        device.print(" ");

        // +1 and +0 to convert zero based internal iterator to 1 based index for humans
        device.print(Integer.toString(startOffset + 1));
        device.print(" - ");
        device.print(Integer.toString(endOffset));
    }

    /**
     * The total is the size of the full list given to updateList; when that list is a LazyList
     * that is not yet complete, the number is prefixed with the localized at-least text.
     */
    void renderOutOfTotalResults(OrchidContext oc,
            PagedListIterator pagedListIterator) throws IOException {
        List<ContentId> list = getList();
        
        int numberOfResultItems = list.size();
        
        Device device = oc.getDevice();
        
        renderOutOfString(oc, device);
        
        boolean hasNavigatedTroughAllResults = isComplete(list);

        if (!hasNavigatedTroughAllResults) {
            String atLeast = localizer.localize(oc, "search.AtLeast");
            device.print(atLeast);
            device.print(" ");
        }
        
        device.print(Integer.toString(numberOfResultItems));
    }

    void renderOutOfString(OrchidContext oc, Device device)
            throws IOException {
        String outOf = localizer.localize(oc, "search.OutOf");

        device.print(" ");
        device.print(outOf);
        device.print(" ");
    }

    void renderStart(OrchidContext oc) throws IOException {
        Device device = oc.getDevice();

        device.println("<div class=\"resultListView\">");
    }

    void renderEnd(OrchidContext oc) throws IOException {
        Device device = oc.getDevice();

        device.println("</div>");
    }

    /**
     * Each call to updateList gets a new PagedListIteratorImpl over the full list.
     */
    PagedListIterator createPagedListIterator(List list, int itemsPerPage) {
        return new PagedListIteratorImpl(list, itemsPerPage);
    }

    /**
     * Falls back to an empty list before the first updateList so callers need no null check.
     */
    public List<ContentId> getList() {
        if (list != null) {
            return list;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Only a LazyList can report itself incomplete; any other list is treated as fully known.
     */
    boolean isComplete(List list) {
        if (list instanceof LazyList) {
            LazyList lazyList = (LazyList) list;
            
            return lazyList.isComplete();
        } else {
            return true;
        }
    }

	/**
	 * Message key localized as the prefix of the range line.
	 */
	public void setSearchResultLabel(String searchResultLabel) {
		this.searchResultLabel = searchResultLabel;
	}

	public String getSearchResultLabel() {
		return searchResultLabel;
	}

}
