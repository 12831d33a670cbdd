/*
 * Supplies slices of Lucene search hits as a content sequence, passing the ids through content-id
 * filters first. The search service comes from setIndexName, which also loads that index's
 * analyzer, or directly from setSearchService. getSequenceSlice uses the Query set with setQuery
 * if there is one; otherwise it parses queryString with defaultField and the analyzer. It then
 * wraps the service with a CanReadContentIdFilter on cmServer plus the optional post filter, and
 * searches through a FilteredSearchCombiner. Setup failures store a one-time error key; search
 * failures are logged and give null.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.app.model.ContentSequenceModel;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.search.SearchPostFilter;
import com.dorvavia.cm.search.index.RemoteLuceneSearchUtil;
import com.dorvavia.cm.search.index.impl.FilteredSearchCombiner;
import com.dorvavia.cm.search.index.impl.RemoteSearchServiceWithFilter;
import com.dorvavia.cm.search.index.impl.SearchResultPaged;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.util.ContentIdListFilter;
import com.dorvavia.orchid.OrchidException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * A LuceneSearchServiceSequenceModel is a LuceneContentSequenceModel
 * that uses a remote LuceneSearchService in order to search lucene data.
 * The SearchService that should be accessed is inserted into the model either
 * by indexName -- in  which case the lucene searcher is accessed by method
 * queries to the cm server -- or by setting the search service that should be
 * consulted remotely.
 */
public class LuceneSearchServiceSequenceModel 
    extends CMModel implements LuceneContentSequenceModel
{
	/**
	 * The limit handed to FilteredSearchCombiner on the searches it may run for one slice.
	 */
	private static final int MAXIMUM_NUMBER_OF_SEARCHES = 7;
    
    private static String CLASS = 
        LuceneSearchServiceSequenceModel.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	/** the indexName (unique for a cm system) of the index to search in. */
	private String indexName = null;

	/** the query to search with 
	 */
	private String queryString = null;

	/** the default field 
	 */
	private String defaultField = "text";
		
	/** the remote search service to search in */
	private RemoteSearchService searchService = null;

    /** the sorting specification to use in the search */
    private Sort sorter = null;
    
    /** the filter specification to use in the search */
    private Filter filter = null;

    /** the query to search with */
    private Query query = null;
	    
    /** a remote filter that should be applied to the search result */
    private SearchPostFilter postFilter = null;
    
    /** the analyzer to use for analyzing type 
	 */
	private Analyzer analyzer = new StandardAnalyzer();

	private String error;
			
	public LuceneSearchServiceSequenceModel() {		
	}
    
	public void setIndexName(String name) {
        // A null or unchanged name skips both lookups, so the analyzer and service stay as they
        // were; the name is still stored below.
        if (name != null && !name.equals(indexName)) {
            try {
                // The analyzer is fetched first. An IllegalArgumentException here is logged as an
                // unknown index, and after any failure here the service is not fetched.
                analyzer = getAnalyzer(name);
                // Failures fetching the service are caught here and never reach the outer
                // handlers. The new analyzer is kept while searchService keeps its previous value.
                try {
                    searchService = getSearchService(name);
                } catch(Exception e) {
                    logger.logp(
                            Level.SEVERE,
                            CLASS,
                            "setIndexName",
                            "Failed to get SearchService for index " + name, e);
                    error = "cm.msg.IndexServerNotAvailable";
                }                
            } catch (IllegalArgumentException e) {
                logger.severe("No such Lucene index found: " + name);
                error = "cm.msg.IndexServerNotAvailable";
            } catch (Exception e) {
                logger.logp(
                    Level.SEVERE,
                    CLASS,
                    "setIndexName",
                    "Failed to get analyzer for index " + name, e);
                error = "cm.msg.IndexServerNotAvailable";
            }            
        }
		// Stored even after a failed lookup, so calling again with the same name does not retry
		// until a different name is set.
		indexName = name;
	}
	
	public void setSearchService(RemoteSearchService remoteSearchService) {
		// Clears the analyzer. getSequenceSlice uses the analyzer only to parse queryString when
		// no Query has been set.
		analyzer = null;
		searchService = remoteSearchService;
	}
    
	public Analyzer getAnalyzer() {
		return analyzer;
	}
    
	public void setDefaultField(String defaultField) {
		this.defaultField = defaultField;
	}
    
	public String getDefaultField() {
		return defaultField;
	}
    
	public void setQueryString(String query) {
		queryString = query;
	}
    
    public void setPostFilter(SearchPostFilter postFilter) {
        this.postFilter = postFilter;
    }
    
	public String getQueryString() {
		return queryString;
	}
    
    public Query getQuery() {
        return query;
    }
    
    public void setQuery(Query query) {
        this.query = query;
    }
    
    public void setSorter(Sort sorter) {
        this.sorter = sorter;
    }
    
    public Sort getSorter() {
        return sorter;
    }
    
    public void setFilter(Filter filter) {
        this.filter = filter;
    }
    
    public Filter getFilter() {
        return filter;
    }
    
	/**
	 * Returns null when nothing has failed since the previous call.
	 */
	public String getError() {
		String err = error;
		// only report this error once
		error = null;
		return err;						
	}	
	
	public String[] getAvailableIndexes() {
		try {
			return super.getAvailableIndexes();
		} catch (OrchidException re) {
			logger.logp(
						Level.SEVERE,
						CLASS,
						"getAvailableIndexes",
						"Could not talk to index server",
						re
						);
			error = "cm.msg.IndexServerNotAvailable";
			// Returns an empty array, not null, with the error key set.
			return new String[0];
		}
	}
	
    public ContentSequenceModel.Result getSequenceSlice(int limit, int offset) {
        try {
            // Without a service there is nothing to search, so null is returned before any query
            // is built.
            if (searchService == null)
                return null;
            
            // This local shadows the query field. The field set by setQuery takes precedence over
            // queryString, and with neither set the slice is null.
            Query query;
            
            if (this.query == null) {
                if (queryString == null)
                    return null;
                QueryParser queryParser = new QueryParser(defaultField, analyzer);
                query = queryParser.parse(queryString);
            } else
                query = this.query;

            // Rebuilt on every call from the current cmServer.
            ContentIdListFilter listFilter = new ContentIdListFilter(new CanReadContentIdFilter(cmServer));
            
            // The layers are: the remote service, then RemoteSearchServiceWithFilter applying the
            // id list filter and postFilter (null unless set), then FilteredSearchCombiner bounded
            // by MAXIMUM_NUMBER_OF_SEARCHES.
            FilteredSearchCombiner wrappedService = 
                new FilteredSearchCombiner(MAXIMUM_NUMBER_OF_SEARCHES, new RemoteSearchServiceWithFilter(searchService, listFilter, postFilter));

            SearchResultPaged searchResult = 
                wrappedService.search(query, filter, sorter, limit, offset);
                            
            // The slice carries the kept ids, their count, the end hit number, the total hit count
            // and the aborted flag. For example, if 10 ids survive filtering, the second argument
            // is 10.
            return new ResultWithOffsetImpl(
                searchResult.getContentIds(),
                searchResult.getContentIds().size(),
                searchResult.getEndHitNumber(),
                searchResult.getTotalNumberOfHits(),
                searchResult.isAbortedSearch());
        } catch (ParseException e) {
            // An invalid query is logged at INFO only. Like the failures below, it sets no error
            // key and ends in null.
            logger.logp(Level.INFO, CLASS, "getSequenceSlice",
                "Query " + queryString + " not valid", e);
		} catch (RemoteLuceneSearchUtil.IndexServerUnavailableException e) {
			// A lost index server connection gets a short warning without the stack trace.
			logger.logp(
                Level.WARNING,
                CLASS,
                "getSequenceSlice",
                "Currently disconnected from index server");
		} catch (RemoteException e) {
			logger.logp(
                Level.SEVERE,
                CLASS,
                "getSequenceSlice",
                "Could not talk to index server",
                e
                );
		} catch (Exception e) {
			logger.logp(
                Level.SEVERE,
                CLASS,
				"getSequenceSlice",
				"Could not search lucene searcher for index " + indexName,
				e
                );
		}
		return null;
    }
}
