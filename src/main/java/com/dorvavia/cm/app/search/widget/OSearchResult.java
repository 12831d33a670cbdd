/*
 * Runs a post-filtered search through the given client and shows the hits in a result list that
 * grows as the user scrolls to the bottom. doSearch resets state, appends a read-permission
 * filter, takes a paged iterator from the client and shows its first page. Each later scroll event
 * is handled in one of two ways: hits already pulled into cachedRemainingResults are shown in
 * page-size chunks, and otherwise the next page is taken from the iterator. getSearchResult drains
 * every remaining page into that cache, so later scroll events are served from it. initSelf must
 * run before doSearch or clear, because it creates resultList.
 */
package com.dorvavia.cm.app.search.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.model.impl.ReadPermissionContentIdFilter;
import com.dorvavia.cm.app.orchid.widget.impl.list.OSearchResultList;
import com.dorvavia.cm.app.search.SearchResultProvider;
import com.dorvavia.cm.app.search.impl.CategorizedSearchItemFactory;
import com.dorvavia.cm.app.search.impl.ItemFactoryContextAware;
import com.dorvavia.cm.app.search.searchwidget.OResultRenderer;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.AjaxEventTriggerControllerFactory;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.CustomEvent;
import com.dorvavia.orchid.ajax.lifecyclehook.OAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.search.solr.PostFilter;
import com.dorvavia.search.solr.PostFilteredSearchClient;
import com.dorvavia.search.solr.SearchResult;
import com.dorvavia.search.solr.SearchResultPage;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * Widget that simply uses injected client to perform a search.
 */
@PublicApi
public class OSearchResult extends OWidgetBase implements SearchResultProvider {
   
    private ContentSession contentSession;
    /**
     * Null until doSearch and again after clear; getSearchResult returns an empty list while it is
     * null.
     */
    private Iterator<SearchResultPage> searchResultIterator;
    private OSearchResultList resultList;
    private SearchResultPage currentPage;
    private boolean hasMoreResults = true;
    private OResultRenderer listRenderer;
    private OAjaxTrigger scrollTrigger;
    private OAjaxBusyIndicator busyIndicator;
    /**
     * True only when initSelf created its own indicator; only then does localRender render it.
     */
    private boolean localBusyIndicator = false;
    private StandardAjaxEventListener onScrollListener;
    /**
     * Read only in initSelf, so a setter call has effect only before initialization; the same
     * holds for the viewer class and the copy-button flag.
     */
    private String listentryContext = "orchid_SIMPLESEARCHITEM";
    private Class<? extends Viewer> defaultResultItemViewerClass = OSimpleSearchListItem.class;
    private PostFilteredSearchClient searchClient;    
    private int resultPageSize = 20;
    private final String infiniteScrollCssClass = "defaultSimpleSearchResult";
    private String customCssClass = null;
    /**
     * Hits of every page pulled so far; getSearchResult returns this list itself.
     */
    private List<ContentId> allReleasedResults = new ArrayList<>();
    /**
     * Hits that getSearchResult pulled but the list does not yet show; scroll events use them up
     * in page-size chunks.
     */
    private List<ContentId> cachedRemainingResults = new ArrayList<>();
    private boolean showCopyButtonsOnResultHits = true;
    private boolean showTotalResultsApproximation = true;
    private boolean showEmptyResultMessage = true;

    public OSearchResult(ContentSession contentSession, PostFilteredSearchClient searchClient) {
        this.contentSession = contentSession;       
        this.searchClient = searchClient;
    }
    
    /**
     * Looks up the search client as an application component by name.
     * @param contentSession
     * @param context
     * @param searchClientApplicationComponentName
     */
    public OSearchResult(ContentSession contentSession, OrchidContext context, String searchClientApplicationComponentName) {
      // Throws ClassCastException if the named component is not a PostFilteredSearchClient.
      this(contentSession, (PostFilteredSearchClient) context.getApplication().getApplicationComponent(searchClientApplicationComponentName));     
    }       
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {           
        super.initSelf(oc);       
        ItemFactoryContextAware itemFactory = new ItemFactoryContextAware(oc,
                contentSession.getPolicyCMServer(), contentSession,
                listentryContext, defaultResultItemViewerClass);
        listRenderer = new OSimpleListRenderer(
                new CategorizedSearchItemFactory(itemFactory, false, showCopyButtonsOnResultHits));
        resultList = new OSearchResultList(listRenderer); 
        // Kept off until a search runs, so a widget with no search shows no empty message;
        // doSearch then applies the configured setting.
        resultList.setShowEmptyResultMessage(false);
        resultList.setShowTotalResultMessage(showTotalResultsApproximation);
        addAndInitChild(oc, resultList);       
        
        // An indicator set through setBusyIndicator before init is used instead, and no local one
        // is made.
        if (busyIndicator == null) {
            busyIndicator = new OAjaxBusyIndicator();
            localBusyIndicator = true;
            addAndInitChild(oc, busyIndicator);
        }              
        
        // Captured in a final local so the anonymous factory below can build its selector from it.
        final String compoundId = getCompoundId();
        scrollTrigger = new OAjaxTriggerOnEvent(this,JsEventTriggerType.SCROLL_TO_BOTTOM);
        scrollTrigger.setTriggerControllerFactory(new AjaxEventTriggerControllerFactory(){
            @Override  
            public String getCheckTriggerFunction() {
                // The client-side check skips the Ajax call once the .searchAreaResult element
                // inside this widget has the hasNoMoreResults class.
                return "function(e, widgetId) { return !(jQuery('#"+ compoundId +" .searchAreaResult').hasClass('hasNoMoreResults')); }";
            } 
        });        
        // The busy indicator acts as lifecycle hook, so it shows while a scroll request is
        // running.
        scrollTrigger.setLifecycleHookFactory(busyIndicator);
        addAndInitChild(oc, scrollTrigger);            
        onScrollListener = new StandardAjaxEventListener() {
            
            public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
                return e instanceof CustomEvent;
            }
            
            public JSCallback processEvent(OrchidContext oc, AjaxEvent e) throws OrchidException {
                // With page size 20 and 45 cached hits, events show 20, then 20, then the last 5;
                // that last chunk also marks the list complete and adds hasNoMoreResults.
                if (cachedRemainingResults.size() > 0) {
                  if (cachedRemainingResults.size() > getResultPageSize()) {
                    List<ContentId> partial = new ArrayList<ContentId>(cachedRemainingResults.subList(0, getResultPageSize()));
                    resultList.updateList(oc, partial);
                    cachedRemainingResults.removeAll(partial);
                  } else {                    
                    resultList.updateList(oc, cachedRemainingResults);
                    resultList.setIncomplete(false);
                    resultList.setAllHitsAdded(true);
                    resultList.setAdditionalClass("hasNoMoreResults");
                    cachedRemainingResults.clear();
                  }                 
                } else if (searchResultIterator != null && searchResultIterator.hasNext()) {
                    processNextPage(oc);
                }
                // Nothing is returned to the client; the list is re-rendered because it is
                // registered as a render widget below.
                return null;
            }
        };
         
        onScrollListener.addRenderWidget(resultList);
        getTree().registerAjaxEventListener(this, onScrollListener);
    }    
    
    private void updateReleased(SearchResultPage page) {      
        allReleasedResults.addAll(page.getHits());
    }

    public void doSearch(OrchidContext oc, SolrQuery query, PostFilter... postFilters) throws OrchidException {

        // A null or empty query does nothing, and the previous results stay shown.
        if (query == null || StringUtil.isEmpty(query.getQuery())) {
            return;
        }
        clear();
        // The read-permission filter goes after the caller's filters.
        PostFilter[] extendedPostFilters = addFilter(postFilters, new ReadPermissionContentIdFilter(contentSession.getPolicyCMServer()));

        // The page size sets how many hits each page of the iterator holds.
        SearchResult searchResult = searchClient.filteredSearch(query, getResultPageSize(), extendedPostFilters);
        searchResultIterator = searchResult.iterator();
        
        resultList.setShowEmptyResultMessage(showEmptyResultMessage);
        
        if (searchResultIterator.hasNext()) {
          processNextPage(oc);       
        }
    }

    private void processNextPage(OrchidContext oc) throws OrchidException {

      // Callers check hasNext first, since next would otherwise fail.
      currentPage = searchResultIterator.next();
        updateReleased(currentPage);
        resultList.updateList(oc, currentPage.getHits());
        resultList.setApproxNumberOfResults(getApproxNumberOfResults(currentPage));
        resultList.setIncomplete(currentPage.isIncomplete());       
        
        // An incomplete page stops loading even if the iterator has pages left.
        hasMoreResults = !currentPage.isIncomplete() && searchResultIterator.hasNext();        
        
        // All hits count as added only when the page is complete and nothing remains; an
        // incomplete last page leaves this false but still adds hasNoMoreResults.
        resultList.setAllHitsAdded(!currentPage.isIncomplete() && !hasMoreResults);       
        resultList.setAdditionalClass(hasMoreResults ? null : "hasNoMoreResults");
    }

    private long getApproxNumberOfResults(SearchResultPage currentPage) {
    	// Takes numFound of the first query response, or 0 when the page has no responses.
    	if(currentPage.getQueryResponses().size() == 0) {
    		return 0;
    	} else {
    		return currentPage.getQueryResponses().get(0).getResults().getNumFound();
    	}
	}

	private PostFilter[] addFilter(PostFilter[] postFilters, PostFilter extraFilter) {
        List<PostFilter> postFilterList = new ArrayList<PostFilter>(Arrays.asList(postFilters));
        postFilterList.add(extraFilter);
        // The list is one element longer than postFilters, so toArray allocates a new array of the
        // same type and the caller's array is left unchanged.
        return postFilterList.toArray(postFilters);
    }
    
    /**
     * Does not reset currentPage or hasMoreResults; the next processed page sets them again.
     */
    public void clear() {                
        resultList.clear();   
        allReleasedResults.clear();
        cachedRemainingResults.clear();           
        searchResultIterator = null;
    }
    
			
	@Override
	public void localRender(OrchidContext oc) throws IOException, OrchidException {
		Device device = oc.getDevice();
		// The trigger is rendered before, and outside, the widget's div.
		scrollTrigger.render(oc);
		device.println("<div id='" + getCompoundId() + "' class='" + getCompoundCss() + "'>");
		// An indicator passed in through setBusyIndicator is not rendered here.
		if(localBusyIndicator) {
			busyIndicator.render(oc);
		}

		resultList.render(oc);
		device.println("</div>");
	}

	private String getCompoundCss() {
		// With customCssClass "wide" this yields "defaultSimpleSearchResult wide".
		return infiniteScrollCssClass + (StringUtil.isEmpty(customCssClass) ? "" : " " + customCssClass);
	}

	public int getCurrentNumberOfResults() {
		// Counts the item widgets now in the list, which may be fewer than the hits found.
		return resultList.getListItemWidgets().size();
	}	
	
	public boolean wasAborted() {	
		// Reflects the last page pulled, whether by processNextPage or by getSearchResult.
		return currentPage.isIncomplete();
	}
	
	public void setListentryContext(String listentryContext) {
		this.listentryContext = listentryContext; 
	}

	/**
	 * The same value sets the client's page size and the size of each chunk served from the cache.
	 */
	public void setResultPageSize(int resultBatchSize) {
		this.resultPageSize = resultBatchSize;
	}
	
	public int getResultPageSize() {
		return resultPageSize;
	}
	
	public void setDefaultResultItemViewerClass(
			Class<? extends Viewer> resultItemViewerClass) {
		this.defaultResultItemViewerClass = resultItemViewerClass;
	}

	public void setCssClass(String customCssClass) {
		this.customCssClass = customCssClass;		
	}

	/**
	 * Must be called before initSelf for initSelf to skip making its own indicator.
	 */
	public void setBusyIndicator(OAjaxBusyIndicator busyIndicator) {
		this.busyIndicator = busyIndicator;
		localBusyIndicator = false;
	}

    public OWidget getAjaxRenderWidget() {
        return resultList;
    }

    @Override
    public List<ContentId> getSearchResult() {
        if (searchResultIterator == null) {
            return Collections.emptyList();
        }
        // Pages are drained only when the cache is empty; with 3 pages of 20 and one shown,
        // released grows from 20 to 60 and the cache holds 40.
        if (cachedRemainingResults.size() == 0) {
            while (searchResultIterator.hasNext()) {
                currentPage = searchResultIterator.next();
                cachedRemainingResults.addAll(currentPage.getHits());
            }
            allReleasedResults.addAll(cachedRemainingResults);
        }
        return allReleasedResults;
    }

    /**
     * Disable/enable copy button on each search result entry. Default is enabled.
     *
     * @param showCopyButtonsOnResultHits
     */
    public void setShowCopyButtonsOnResultHits(boolean showCopyButtonsOnResultHits) {
        this.showCopyButtonsOnResultHits = showCopyButtonsOnResultHits;
    }
    
    /**
     * Disable/Enable result size message
     * @param showTotalResultsApproximation
     */
    public void setShowTotalResultsApproximation(boolean showTotalResultsApproximation) {
        // After init the value goes straight to the list; before it, the value is stored for
        // initSelf to apply.
        if (isInitialized()) {
            resultList.setShowTotalResultMessage(showTotalResultsApproximation);
        } 
        else {
            this.showTotalResultsApproximation = showTotalResultsApproximation;
        }
    }
    
    /**
     * Disable/Enable an empty result message
     * @param showEmptyResultMessage
     */
    public void setShowEmptyResultMessage(boolean showEmptyResultMessage) {
      // Takes effect at the next doSearch.
      this.showEmptyResultMessage = showEmptyResultMessage;
    }
   
}
