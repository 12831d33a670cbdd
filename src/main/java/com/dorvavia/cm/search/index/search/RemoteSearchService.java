/*
 * Remote search contract exported over RMI. SearchService implements it, and
 * CatchUpAllIndicesFactory looks one up for each index name.
 */
package com.dorvavia.cm.search.index.search;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Sort;

@PublicApi
public interface RemoteSearchService extends Remote {

	public abstract SearchResult search(Query query, Filter filter, Sort sort)
			throws IOException, RemoteException,
			ServiceTemporarilyOverloadedException;

	/**
	 * Paged variant: SearchService treats hitsPerPage as a limit, where zero or less means all
	 * hits, and clamps offset to the range from zero to the hit count.
	 */
	public abstract SearchResult search(Query query, Filter filter, Sort sort,
			int hitsPerPage, int offset) throws IOException, RemoteException,
			ServiceTemporarilyOverloadedException;

	public abstract Searchable getSearchable() throws IOException,
			RemoteException;

}
