package com.dorvavia.cm.search.index.search;

import com.dorvavia.cm.search.index.impl.TimeStateFilter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;

/**
 * Search service which applies a time state filter as system filter to all searches.
 * 
 */
@PublicApi
public class PublicSearchService extends SearchService implements
		RemoteSearchService {
	
	public static final String CLASS = PublicSearchService.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	public PublicSearchService(int port) throws RemoteException {
		super(port);
	}

	/**
	 * Warm up the service by executing a simple search. Also, set system filter which filters
	 * documents by their time state.
	 */
	public void initialize(IndexReader reader) {
		// The filter is built with the time of this call, so each new reader gets a fresh time
		// state. The caching wrapper computes its bits once per reader.
		TimeStateFilter timeStateFilter = new TimeStateFilter(new Date());
		CachingWrapperFilter wrappingFilter = new CachingWrapperFilter(timeStateFilter);
		// This runs before setIndexReader swaps readers, so the new system filter also applies to
		// searches still on the old reader. It is set before the warm-up so that
		// getActualFilter(null) returns it.
		setSystemFilter(wrappingFilter);

		IndexSearcher warengedSearcher = new IndexSearcher(reader);
		
		try {
			TermQuery query = new TermQuery(new Term("contentid", "1.100"));
			// A null sort searches by relevance, using the same system filter as real searches.
			warengedSearcher.search(query, getActualFilter(null), (Sort) null);
		} catch (Exception e) {
			/**
			 * Warm-up is just optional. If we don't succeed it will just be slower
			 * first time.
			 */
			logger.logp(Level.WARNING, CLASS, "setIndexSearcher",
					"Exception when warming searcher", e);
		}
	}	
}
