/*
 * Shows search results as a list that grows as the user scrolls to the bottom of
 * "searchContainer". search() clears the list and shows the first page from a SearchResult's page
 * iterator. A scroll-to-bottom Ajax trigger then calls a listener that pulls the next page from
 * the same iterator. The CSS class "hasNoMoreResults" on the list is the shared signal: the Java
 * side sets it when pages run out or a page is incomplete, and the trigger's client-side check
 * reads it to stop further requests. initSelf must run before search, renderOnScrollEvent or
 * rendering, because it creates the list, the renderers and the listener.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.orchid.widget.impl.list.OSearchResultList;
import com.dorvavia.cm.app.search.OSearchFacetsWidget;
import com.dorvavia.cm.app.search.SearchTrigger;
import com.dorvavia.cm.app.search.ViewSelectEventGrid;
import com.dorvavia.cm.app.search.ViewSelectEventList;
import com.dorvavia.cm.app.search.impl.ItemFactoryContextAware;
import com.dorvavia.cm.app.search.searchwidget.OGridRenderer;
import com.dorvavia.cm.app.search.searchwidget.OListRenderer;
import com.dorvavia.cm.app.search.widget.OSearchListItem;
import com.dorvavia.cm.app.search.widget.OSearchThumbDefault;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.AjaxEventTriggerControllerFactory;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.CustomEvent;
import com.dorvavia.orchid.ajax.event.CustomEventListener;
import com.dorvavia.orchid.ajax.lifecyclehook.OAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.OrchidTree;
import com.dorvavia.search.solr.SearchResult;
import com.dorvavia.search.solr.SearchResultPage;
import com.dorvavia.search.solr.impl.EmptySearchResultPage;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.solr.client.solrj.response.QueryResponse;

public class OSearchResultContainer extends OWidgetBase
    implements CustomEventListener {
    private static final long serialVersionUID = -8770168483746295788L;

    /**
     * Format pattern whose %s receives the localized "refine" text; it is used only when the
     * current page is incomplete.
     */
    private static final String SYNTAX_HELP_LINK =
        "<a href='#' class='help-link' onclick='javascript: Dorvavia.searchFrame.syntaxHelp.show();'>%s</a>";
    
    public static final int DEFAULT_SEARCH_SLICE_SIZE = 40;

    /**
     * Context names passed to the item factories, so grid thumbnails and list rows are built under
     * separate names.
     */
    private final static String THUMBENTRY_CTX = "orchid_THUMBENTRY";
    private final static String LISTENTRY_CTX = "orchid_LISTENTRY";
    private OGridRenderer gridRenderer;
    private OListRenderer listRenderer;
    private OSearchResultList resultList;
    private StandardAjaxEventListener onScrollListener;
    /**
     * True while the page iterator still has pages; the count widget reads it to choose between
     * the "more than" wording and the exact wording.
     */
    private boolean hasMoreResults = true;
    /**
     * Stays false until the first search() call, so the count widget prints nothing before any
     * search.
     */
    private boolean searchTriggered = false;
    private OAjaxBusyIndicator busyIndicator;
    private ContentSession contentSession;
    private SearchTrigger searchTrigger;
    /**
     * Shared between search(), which replaces it, and the scroll listener, which advances it; it
     * is null until the first search.
     */
    private Iterator<SearchResultPage> searchResultIterator;
    /**
     * Starts as an empty page so that wasAborted and the count widget can read it before any
     * search.
     */
    private SearchResultPage currentPage = new EmptySearchResultPage();
    private OAjaxTrigger scrollTrigger;

    public OSearchResultContainer(ContentSession contentSession, SearchTrigger searchTrigger) {
        this.contentSession = contentSession;
        this.searchTrigger = searchTrigger;
    }

    /**
     * Starts showing a new search result with its first page.
     */
    public void search(OrchidContext oc, SearchResult searchResult, OSearchFacetsWidget searchFacets) throws OrchidException {

        // Replacing the iterator drops any unread pages of the previous search, so later scroll
        // events continue only the new result.
        searchResultIterator = searchResult.iterator();
        resultList.clear();
        if(searchResultIterator.hasNext()) {
            currentPage = searchResultIterator.next();
            resultList.updateList(oc, currentPage.getHits());
            
            // Facets are built from the first query response of the first page only; later pages
            // do not update them.
            searchFacets.onResult(currentPage.getQueryResponses().get(0));
            
            hasMoreResults = searchResultIterator.hasNext();
            
            // Example: with two pages and a complete first page, hasMoreResults is true and no
            // extra class is set. With one page, or a first page flagged incomplete,
            // "hasNoMoreResults" is added and the client check blocks scroll loading.
            if(hasMoreResults && !currentPage.isIncomplete()) {
                resultList.setAdditionalClass(null);
            }
            else {
                resultList.setAdditionalClass("hasNoMoreResults");
            }
            
        }
        else {
            // With no pages, hasMoreResults is false and the current page is empty, so a later
            // scroll event fetches nothing.
            currentPage = new EmptySearchResultPage();
            hasMoreResults = false;
        }
        
        searchTriggered = true;
    }
    
    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException {
        super.initSelf(oc);

        // Both renderers are built here, but the list starts with the grid renderer; processEvent
        // swaps between them.
        gridRenderer =
            new OGridRenderer(new ItemFactoryContextAware(oc, contentSession
                .getPolicyCMServer(), contentSession, THUMBENTRY_CTX,
                OSearchThumbDefault.class));

        resultList = new OSearchResultList(gridRenderer);
        addAndInitChild(oc, resultList);

        listRenderer =
            new OListRenderer(new ItemFactoryContextAware(oc, contentSession
                .getPolicyCMServer(), contentSession, LISTENTRY_CTX,
                OSearchListItem.class), searchTrigger, resultList);

        // Fires when the "searchContainer" element is scrolled to the bottom; the same id is used
        // to register the listener below and to unregister it in releaseSelf.
        scrollTrigger = new OAjaxTriggerOnEvent("searchContainer", JsEventTriggerType.SCROLL_TO_BOTTOM);
        scrollTrigger.setTriggerControllerFactory(new AjaxEventTriggerControllerFactory() {
            @Override
            public String getCheckTriggerFunction() {
                // Client-side guard: the trigger fires only while the result area lacks
                // "hasNoMoreResults", so the class set on the Java side decides whether another
                // page is requested.
                return "function(e, widgetId) {" +
                        " return !(jQuery('#searchContainer .searchAreaResult').hasClass('hasNoMoreResults'));" +
                		" }";
            }
        });
        // busyIndicator is read only here, so setBusyIndicator must be called before initSelf to
        // have any effect.
        if (busyIndicator != null) {
            scrollTrigger.setLifecycleHookFactory(busyIndicator);
        }
        addAndInitChild(oc, scrollTrigger);
        
        onScrollListener = new StandardAjaxEventListener() {

            public JSCallback processEvent(OrchidContext oc, AjaxEvent e)
                    throws OrchidException {

                // The null check covers scroll events that arrive before any search().
                if(searchResultIterator != null && searchResultIterator.hasNext()) {
                    
                    currentPage = searchResultIterator.next();
                    resultList.updateList(oc, currentPage.getHits());
                    
                    // On the last page both the flag and the class are set. An incomplete page
                    // with pages left sets only the class, so loading stops while the count text
                    // still uses the "more than" wording.
                    if(!searchResultIterator.hasNext()) {
                        hasMoreResults = false;
                        resultList.setAdditionalClass("hasNoMoreResults");
                    }
                    else if(currentPage.isIncomplete()) {
                        resultList.setAdditionalClass("hasNoMoreResults");
                    }
                }

                // Returns no JavaScript callback; the result reaches the browser through the
                // widgets added with addRenderWidget.
                return null;
            }

            public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
                // Accepts any CustomEvent without checking its concrete type.
                return e instanceof CustomEvent;

            }

        };

        // The result list is re-rendered after each scroll event; renderOnScrollEvent adds more
        // widgets to this set.
        onScrollListener.addRenderWidget(resultList);
        getTree().registerAjaxEventListener("searchContainer",
                onScrollListener);       
    }
    
    @Override
    public void releaseSelf() {
        // Failures while unregistering are logged as a warning and not rethrown.
        try {
            OrchidTree theTree = getTree();
            if (theTree != null) {
                theTree.unregisterAjaxEventListener("searchContainer");
            }
        } catch (OrchidException e) {
            LogUtil.getLog().log(Level.WARNING, "Error while unregistering ajax event listener!", e);
        }
    }

    /**
     * onScrollListener is created in initSelf, so this must be called after it.
     */
    public void renderOnScrollEvent(ONumberOfResultsWidget widget) {
        onScrollListener.addRenderWidget(widget);
    }

    public void setBusyIndicator(OAjaxBusyIndicator busyIndicator) {
        this.busyIndicator = busyIndicator;
    }
    
    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {        
        // The trigger markup is written before the wrapper div, outside the result list.
        scrollTrigger.render(oc);
        
        Device device = oc.getDevice();
        device.println("<div class='resultWrapper'>");
        // The list that holds the search results.
        resultList.render(oc);
        device.println("</div>");
    }

    public OWidget getAjaxRenderWidget() {
        return resultList;
    }

    /**
     * An inner class, so it reads the container's searchTriggered, currentPage, hasMoreResults and
     * resultList; the count it reports is the number of item widgets currently in the list.
     */
    public class ONumberOfResultsWidget extends OWidgetBase {

        private static final long serialVersionUID = 2503085738027310704L;

        @Override
        public boolean isAjaxTopWidget() {
            return true;
        }

        @Override
        public void localRender(OrchidContext oc) throws IOException,
                OrchidException {

            if (!searchTriggered) {
                return;
            }

            Integer numberOfResults = resultList.getListItemWidgets().size();
            Device device = oc.getDevice();
            // The raw count is also written into a hidden span with class numberOfResults.
            device.println("<span style='display: none' class='numberOfResults'>" + numberOfResults + "</span>");

            // An incomplete page prefixes the message with the omitted-results text and a link
            // that opens the syntax help.
            if (currentPage.isIncomplete()) {

                device.print(String
                        .format("%s %s  - ",
                                LocaleUtil.format(
                                        "p.flowsearch.OmittedResults",
                                        oc.getMessageBundle()),
                                String.format(SYNTAX_HELP_LINK, LocaleUtil
                                        .format("p.flowsearch.PleaseRefine", oc
                                                .getMessageBundle()))));
            }

            // Example of the wording choice: 0 items gives the no-results text; 1 gives FoundOne;
            // 40 items with pages left gives FoundMoreThan with 40; 40 items after the last page
            // gives FoundMany with 40.
            if (numberOfResults == 0) {
                device.print(LocaleUtil.format(
                        "search.NoResultsMatchingQuery", oc.getMessageBundle()));
            }
            else if (numberOfResults == 1) {
                device.print(LocaleUtil.format("p.flowsearch.FoundOne",
                        new Object[] { numberOfResults }, oc.getLocale(), oc
                                .getMessageBundle()));
            }
            else if (hasMoreResults) {
                device.print(LocaleUtil.format("p.flowsearch.FoundMoreThan",
                        new Object[] { numberOfResults }, oc.getLocale(), oc
                                .getMessageBundle()));
            }
            else {
                device.print(LocaleUtil.format("p.flowsearch.FoundMany",
                        new Object[] { numberOfResults }, oc.getLocale(), oc
                                .getMessageBundle()));
            }
        }
    }
    
    public int getCurrentNumberOfResults() {
        return resultList.getListItemWidgets().size();
    }

    /**
     * True when the page fetched most recently was flagged incomplete.
     */
    public boolean wasAborted() {
        return currentPage.isIncomplete();
    }

    public void processEvent(OrchidContext oc, CustomEvent event)
            throws OrchidException {
        // Grid and list view events only switch the list's renderer; any other custom event is
        // ignored.
        if (event instanceof ViewSelectEventGrid) {
            resultList.resetRenderer(gridRenderer, oc);
        }
        else if (event instanceof ViewSelectEventList) {
            resultList.resetRenderer(listRenderer, oc);
        }
    }

    public void reset() {
        // Only the list renderer is reset; the grid renderer is not touched.
        listRenderer.reset();        
    }
}
