/*
 * Times each search with System.nanoTime and reports the elapsed nanoseconds, query, filter, sort,
 * result and paging to every statistics object. A search that throws IOException is reported as
 * unsuccessful to every one and then rethrown.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.SearchResult;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Sort;

/**
 * This class exists only for the purpose of collecting performance statistics.
 * all method calls are simply relayed to the wrapped RemoteSearchService
 * after some counters are incremented.
 */
public class RemoteSearchServiceCounterWrapper implements RemoteSearchService {
	private RemoteSearchService _wrapped;

	/**
	 * Every entry is notified on each call, in array order.
	 */
	private SearchServiceStatistics[] _statistics;

	public RemoteSearchServiceCounterWrapper(RemoteSearchService wrapped,
			SearchServiceStatistics[] statistics) {
		_wrapped = wrapped;
		_statistics = statistics;
	}

	public SearchResult search(Query query, Filter filter, Sort sort)
			throws IOException, RemoteException {
		SearchResult result;
		try {
			long start = System.nanoTime();
			result = _wrapped.search(query, filter, sort);
			// Elapsed time, not a timestamp.
			long stop = System.nanoTime() - start;
			// Passes limit -1 and offset 0 because this search variant takes no paging arguments.
			for (SearchServiceStatistics stat : _statistics)
				stat.incSuccessful(query, filter, sort, result,
						stop, -1, 0);
		} catch (IOException e) {
			// RemoteException extends IOException, so remote failures are counted here too;
			// unchecked exceptions are not counted.
			for (SearchServiceStatistics stat : _statistics)
				stat.incUnsuccessful(query, filter, sort);
			throw e;
		}
		return result;
	}

	public SearchResult search(Query query, Filter filter, Sort sort, int limit, int offset)
			throws IOException, RemoteException {
		SearchResult result;
		try {
			long start = System.nanoTime();
			result = _wrapped.search(query, filter, sort, limit, offset);
			long stop = System.nanoTime() - start;
			for (SearchServiceStatistics stat : _statistics)
				stat.incSuccessful(query, filter, sort, result, stop, limit, offset);
		} catch (IOException e) {
			for (SearchServiceStatistics stat : _statistics)
				stat.incUnsuccessful(query, filter, sort);
			throw e;
		}
		return result;
	}

	public Searchable getSearchable() throws IOException, RemoteException {
		// Counted before delegating, so a getSearchable call that fails is still counted.
		for (SearchServiceStatistics stat : _statistics)
			stat.incGetSearchable();
		return _wrapped.getSearchable();
	}
	
	public String toString() {
		return _wrapped.toString();
	}
}
