/*
 * Publishing queue whose content comes from a Lucene query defined by child policies for the query
 * text, index, sort order, offset and limit. initSearchQuery assembles these into a SearchQuery
 * and stores it in a volatile field, and prepareSelf rebuilds it on every prepare. getContentList
 * builds the query lazily if it is unset, then runs it through a cache shared by all instances.
 * getFeedables maps the hits to feedable policies. When no query can be built, a SearchQueryDummy
 * for the selected index takes its place.
 */
package com.dorvavia.siteengine.collection.publishingqueue.searchbased;

import com.dorvavia.cm.app.policy.NumberInputPolicy;
import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.search.index.RemoteLuceneSearchUtil;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.siteengine.collection.publishingqueue.PublishingQueueBasePolicy;
import com.dorvavia.siteengine.search.CachedSearchService;
import com.dorvavia.siteengine.search.SearchQuery;
import com.dorvavia.siteengine.search.SearchQueryImpl;
import com.dorvavia.siteengine.standard.feed.FeedProvider;
import com.dorvavia.siteengine.standard.feed.Feedable;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * A Publishing Queue that is defined by a Lucene search template.
 */
public class PublishingQueueSearchBasedPolicy
    extends PublishingQueueBasePolicy
    implements ModelTypeDescription, FeedProvider
{
    private static final String LATEST_FIRST = "latestFirst";
    
    private static Logger logger = LogUtil.getLog(PublishingQueueSearchBasedPolicy.class);

    /**
     * Static, so a single cache serves every queue instance.
     */
    private static CachedSearchService searchService = new CachedSearchService();

    /**
     * Volatile, so a query built under the lock in initSearchQuery is visible to threads that read
     * it in getContentList without locking.
     */
    private volatile SearchQuery searchQuery;
    
    public ContentList getContentList()
        throws CMException
    {
        // This check takes no lock, so two threads may both call initSearchQuery; because it is
        // synchronized, their builds run one after the other.
        if (searchQuery == null) {
            try {
                initSearchQuery();
            } catch (ParseException e) {
                logger.log(Level.WARNING, "Error parsing search query", e);
                
                // A parse error gives a dummy query for the selected index instead of an exception
                // to the caller.
                searchQuery = new SearchQueryDummy(getIndex());
            }
        }
            
        SearchResult searchResult = searchService.getSearch(searchQuery);
        
        return ContentListSearchUtil.getContentList(searchResult);
    }
    
    @Override
    public List getFeedables() throws CMException {
        List<Feedable> ret = new ArrayList<Feedable>();
        
        ContentList cl = getContentList();
        
        if (cl != null) {            
            PolicyCMServer cmServer = getCMServer();    
            
            // Each entry's referred content id is resolved to its policy and cast to Feedable;
            // null policies are skipped and the list order is kept.
            for (int i=0; i< cl.size(); i++) {
                Feedable feedable = (Feedable) cmServer.getPolicy(cl.getEntry(i).getReferredContentId());
                if (feedable != null) {
                    ret.add(feedable);
                }
            }            
        }
        
        return ret;
    }
    
    public synchronized void initSearchQuery()
        throws ParseException
    {
        // Cleared first so the finally block can tell whether a real query was built.
        searchQuery = null;
        
        try {
            Query query = getQuery();
            int limit = getLimit();
            int searchOffset = getOffset();
            Sort sorter = getSorter();
            // A null query means the query child has no text, so offset, limit and sort go unused.
            if (query != null) {
                searchQuery = new SearchQueryImpl(getIndex(), 
                                query, 
                                null,
                                sorter, 
                                limit, 
                                searchOffset);
            }            
        } 
        finally {
            // Also runs when getQuery throws ParseException, so the field holds a dummy while the
            // exception propagates.
            if(searchQuery == null) {
                searchQuery = new SearchQueryDummy(getIndex());
            }
        }
    }
    
    @Override
    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = super.prepareSelf();
        
        try {
            initSearchQuery();
        }  
        catch (ParseException e) {
            // A bad query string marks the prepare as failed, with a localized syntax-error
            // message.
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("p.siteengine.search.expression.syntax.error");            
        }
        catch (ConfigReadException e) {
            // Configuration read errors are ignored here.
        }
            
        return prepareResult;
    }

    protected int getOffset() {
        try {
            NumberInputPolicy numberInputPolicy = (NumberInputPolicy)getChildPolicy("offset");
            // 0 is passed as the default value, and a CMException also gives 0, so hits start at
            // the first.
            return numberInputPolicy.getIntValue(0);
        } catch (CMException e) {
            return 0;
        }
    }

    protected int getLimit() {
        try {
            NumberInputPolicy numberInputPolicy = (NumberInputPolicy)getChildPolicy("limit");
            // 10 is used both as the value default and when the child cannot be read.
            return numberInputPolicy.getIntValue(10);
        } catch (CMException e) {
            return 10;
        }        
    }
    
    protected Query getQuery() throws ParseException {
        String queryString;
        try {
            SingleValued queryStringPolicy = (SingleValued)getChildPolicy("query");
            
            queryString = queryStringPolicy.getValue();
        } catch (CMException e) {
            // No query available.
            queryString = null;
        }
        
        if (queryString != null) {
            // Unqualified terms search the text field, analyzed with the selected index's
            // analyzer; for example, the query string budget becomes a search of text for budget
            // after analysis.
            QueryParser parser = new QueryParser ("text", RemoteLuceneSearchUtil.getInstance(getIndex())
                .getAnalyzer());

            return parser.parse(queryString);
        } else {
            return null;
        }
    }

    protected Sort getSorter() {
        try {
            SelectPolicy sortOrderPolicy = (SelectPolicy)getChildPolicy("sortOrder");
            String sortKey = sortOrderPolicy.getValue();
            
            // Only latestFirst gives a sort; any other value, including null, returns null and
            // leaves ordering to the search.
            if (!LATEST_FIRST.equals(sortKey)) {
                return null;
            }
            
            // Sorts on committime with reverse set, so the newest commits come first.
            return new Sort("committime", true);
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get sort order", e);
            return null;
        }
    }
    
    protected String getIndex() {
        try {
            SelectPolicy searchIndexPolicy = (SelectPolicy) getChildPolicy("searchIndex");
            
            return searchIndexPolicy.getValue();
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get search index", e);
            
            return "PublicIndex";
        }
    }
}
