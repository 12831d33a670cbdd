/*
 * Runs a Lucene query string against a named index through a remote search service and returns the
 * matching content ids, either all of them or one page at a time. setIndexName picks the index and
 * loads its analyzer. Each getContentIds call parses queryString afresh with that analyzer and
 * then searches. Failures are logged and give null. A failure to reach the index server also
 * stores a message key that getError hands out once.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.orchid.OrchidException;

import java.rmi.RemoteException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;

public class LuceneSearchListModel extends ContentListModelBase {
	private static String CLASS = LuceneSearchListModel.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	/** the indexName (unique for a cm system) of the index to search in. */
	private String indexName = null;

	/** the query to search with 
	 */
	private String queryString = null;

	/** the default field 
	 */
	private String defaultField = "text";
	
	/** the analyzer to use for analyzing type 
	 */
	private Analyzer analyzer = new StandardAnalyzer();

	private String error;
	
	public LuceneSearchListModel() {		
	}

	public void setIndexName(String name) {
		indexName = name;

		try {
			// On failure the previous analyzer stays in use (the StandardAnalyzer at first), while
			// indexName already names the new index.
			analyzer = getAnalyzer(indexName);
		} catch (OrchidException e) {
			logger.logp(
						Level.SEVERE,
						CLASS,
						"setIndexName",
						"Could not talk to index server",
						e
						);
			error = "cm.msg.IndexServerNotAvailable";
		}		
	}
	
	public String getQueryString() {
		return queryString;
	}
	
	public void setQueryString(String query) {
		queryString = query;
	}

	/**
	 * Returns null when no failure has been recorded since the previous call.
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
			// Returns an empty array rather than null, with the error key set.
			return new String[0];
		}
	}
	
    /** @see #getContentIds(int) 
     */
    public ContentId[] getContentIds() {
        // Passing -1 for both limit and offset selects the unpaged search below.
        return getContentIds(-1, -1);		
    }

    /** @see #getContentIds(int) 
     */
    public int getTotalNoOfContentIds() {
        // Runs the full unpaged search only to count the hits; -1 means the search failed, while 0
        // means it found nothing.
        ContentId[] ids = getContentIds();
        return (ids != null) ? ids.length : -1;
    }

    public ContentId[] getContentIds(int page) {
        int pageLimit = getPageLimit();
        // Pages are zero-based: with a page limit of 20, page 2 gives offset 40 and limit 20, that
        // is hits 41 to 60.
        int offset = page * pageLimit;
        return getContentIds(pageLimit, offset);
    }
    
	private ContentId[] getContentIds(int limit, int offset) {
		try {
			RemoteSearchService searchService = 
			    getSearchService(indexName);

			// The string is parsed on every call, so a new query string or analyzer takes effect
			// on the next search.
			QueryParser queryParser = new QueryParser(defaultField, analyzer);
			Query query = queryParser.parse(queryString);

            SearchResult result = null;
            
			// Paging applies only when both values are set; a -1 in either one searches without
			// paging.
			if(limit != -1 && offset != -1) {
                result = searchService.search(query, null, null, limit, offset);
            } else {
                result = searchService.search(query, null, null);
            }

            List idList = result.getContentIds();

            ContentId[] ids = new ContentId[idList.size()];
	        return (ContentId[]) idList.toArray(ids);
		} catch (RemoteException re) {
			logger.logp(
				Level.SEVERE,
				CLASS,
				"getContentIds",
				"Could not talk to index server",
				re
			);
			// Only connection failures set the error key. Parse errors and other search errors are
			// just logged, and both paths return null.
			error = "cm.msg.IndexServerNotAvailable";
		} catch (Exception e) {
			logger.logp(
				Level.SEVERE,
				CLASS,
				"getContentIds",
				"Could not search lucene searcher for index " + indexName,
				e
			);
		}
		return null;
	}
}
