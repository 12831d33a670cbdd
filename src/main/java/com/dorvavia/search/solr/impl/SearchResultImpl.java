package com.dorvavia.search.solr.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.search.metadata.SolrSearchResultImpl;
import com.dorvavia.search.solr.PostFilter;
import com.dorvavia.search.solr.SearchResult;
import com.dorvavia.search.solr.SearchResultPage;
import com.dorvavia.search.solr.SolrClientImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;

public class SearchResultImpl implements SearchResult {
	private final static Logger LOG = LogUtil.getLog();

	private final SolrClientImpl solrClient;
	private final SolrQuery query;
	private final int pageSize;
	private final PostFilter[] postFilters;
	/**
	 * -1 means no query has run yet. getApproximateNumberOfPages throws until a search has set
	 * this value.
	 */
	private long latestNumFound = -1;

	public SearchResultImpl(SolrClientImpl solrClient, SolrQuery query,
			int pageSize, PostFilter... postFilters) {
		assertConstructorArguments(query, pageSize);
		this.solrClient = solrClient;
		// The copy is changed by setRows/setStart on every fetch, so the caller's query is left
		// unchanged. All iterators created from this result share this copy.
		this.query = query.getCopy();
		this.pageSize = pageSize;
		this.postFilters = postFilters;
	}

	private void assertConstructorArguments(SolrQuery query, int pageSize) {
		if (query == null) {
			throw new IllegalArgumentException("Argument query was null.");
		}
		if (pageSize <= 0) {
			throw new IllegalArgumentException(
					"Argument pageSize was out of bounds: " + pageSize);
		}
	}

	/**
	 * Returns true if this content ID is accepted by all the post filters.
	 */
	private boolean accept(ContentId id, PostFilter... filters) {
		// Every filter is consulted even after one rejects. Null filters, and a null array, accept
		// everything.
		boolean result = true;

		if (filters != null) {
			for (PostFilter filter : filters) {
				if (filter != null && !filter.accept(id)) {
					result = false;
				}
			}
		}

		return result;
	}

	@Override
	public int getApproximateNumberOfPages() throws IllegalStateException {
		if (latestNumFound < 0) {
			throw new IllegalStateException(
					"There is no information about approximate number of "
							+ "pages available yet, call "
							+ "SearchResult.iterator() or "
							+ "SearchResult.getPage(int) first.");
		}

		// Rounds up: 25 found with pageSize 10 gives 3 pages. The value reflects the most recent
		// query and may change.
		int result = (int) Math.ceil(((double) latestNumFound / pageSize));
		
		return result;
	}

	private SearchResultPage getUnfilteredSlice(int offset, int limit)
			throws SolrServerException, ServiceNotAvailableException {
		query.setRows(limit);
		query.setStart(offset);

		SolrSearchResultImpl solrSearchResult = solrClient.search(query);
		latestNumFound = solrSearchResult.getQueryResponse().getResults()
				.getNumFound();

		return new SearchResultPageImpl(solrSearchResult.getContentIds(),
				Collections.singletonList(solrSearchResult.getQueryResponse()));
	}

	/**
	 * This method will return the exact page of data that a user has requested.
	 * Things to consider: when a client starts using the result it is not
	 * guaranteed that the available data matches anymore. E.g. if the client
	 * asks for page 2 with a page size of 10, Solr will return results 10-19.
	 * Not necessarily the same results that would have been in 10-19 before
	 * page 1 was loaded! With post filters the pages are found by iterating
	 * over the result.
	 */
	@Override
	public SearchResultPage getPage(int page) throws SolrServerException,
			ServiceNotAvailableException {
		// Pages are zero-based: page 2 with pageSize 10 starts at offset 20.
		if (postFilters == null || postFilters.length == 0) {
			return getUnfilteredSlice(page * pageSize, pageSize);
		}

		// With post filters, earlier pages cannot be addressed by offset. Every call iterates
		// again from the start and queries Solr again.
		SearchResultIterator it = new SearchResultIterator();

		for (int i = 0; i < page && it.hasNext(); i++) {
			it.safeNext();
		}

		// If the result runs out before the requested page, an empty page is returned rather than
		// an exception.
		return it.safeNext();
	}

	/**
	 * This method will return an iterator over the result pages. During the
	 * iteration it performs queries to the index in batches and applies the
	 * post filters to the returned documents. Documents of a batch that do not
	 * fit into the current page are kept for the next page, so no data is
	 * lost. A page may be incomplete if too many queries were needed to fill
	 * it.
	 */
	@Override
	public Iterator<SearchResultPage> iterator() {
		return new SearchResultIterator();
	}

	public class SearchResultIterator implements
			Iterator<SearchResultPage> {
		/**
		 * Maximum number of queries per page before the page is returned as incomplete. Leftover
		 * documents from the previous batch do not count toward it.
		 */
		public static final int SEARCH_LIMIT = 2;

		public static final int MIN_BATCH_SIZE = 80;

		/**
		 * We want to be quite big in the batch size - to avoid doing a lot of
		 * queries when documents are filtered out. It is at least
		 * MIN_BATCH_SIZE.
		 * 
		 * For large page sizes pageSize * 3 + 10 would overflow, so the batch
		 * size is then capped at Integer.MAX_VALUE.
		 */
		private final int batchSize = pageSize >= 715827879 ? Integer.MAX_VALUE : Math.max(pageSize * 3 + 10, MIN_BATCH_SIZE);

		/**
		 * The offset in the search result of the next document to consume.
		 * It starts at zero and is increased by one for every document
		 * consumed, whether it is accepted by the post filters or not.
		 */
		private int currentOffset = 0;
		private SearchResultPage nextPage = null;
		private RemainingSolrSearchResult remainingResults = null;

		public SearchResultIterator() {
			// The first page is fetched eagerly. A failure here is only logged, and nextPage is
			// left null.
			hasNext();
		}

		/**
		 * Returns true if next() will return a result, false if it won't. This
		 * also means false if Solr server isn't available.
		 */
		@Override
		public boolean hasNext() {
			if (nextPage == null) {
				try {
					nextPage = getNextPage();
				} catch (Exception e) {
					LOG.log(Level.WARNING,
							"Premature end of iterator due to exception.", e);
					return false;
				}
			}

			// The end is signalled by an empty page, not by null.
			return !nextPage.isEmpty();
		}

		@Override
		public SearchResultPage next() {
			SearchResultPage result;

			try {
				result = safeNext();
			} catch (Exception e) {
				LOG.log(Level.WARNING,
						"Premature end of iterator due to exception.", e);
				throw new NoSuchElementException(
						"Premature end of iterator due to exception.");
			}

			// An empty page means the iterator is exhausted, so the Iterator contract requires
			// NoSuchElementException.
			if (result.isEmpty()) {
				throw new NoSuchElementException();
			}

			return result;
		}

		/**
		 * Unlike next(), this method lets query exceptions through and returns empty pages instead
		 * of throwing. An empty page is stored again, so every later call returns it without
		 * querying.
		 */
		protected SearchResultPage safeNext() throws SolrServerException,
				ServiceNotAvailableException {
			SearchResultPage result = nextPage;

			nextPage = null;

			if (result == null) {
				result = getNextPage();
			}

			if (result.isEmpty()) {
				nextPage = result;
			}

			return result;
		}

		private SearchResultPage getNextPage() throws SolrServerException,
				ServiceNotAvailableException {
			List<ContentId> result = new ArrayList<ContentId>();
			List<QueryResponse> queryResponses = new ArrayList<QueryResponse>();
			
			/*
			 * Each loop uses the remaining documents of the previous batch or
			 * performs a query to the search client; some of the documents may
			 * be dropped by the post filters. The page is marked incomplete
			 * when SEARCH_LIMIT queries did not fill it.
			 */
			int nrQueriesPerformed = 0;
			boolean wasLimited = false;

			while (result.size() < pageSize && !wasLimited) { 
				SolrSearchResultImpl solrSearchResult;
				
				// Documents left over from the previous page are used before a new query is made.
				if (remainingResults != null) {
					solrSearchResult = remainingResults;
					remainingResults = null;
				} else {
					query.setRows(batchSize);
					query.setStart(currentOffset);
					nrQueriesPerformed++;
					
					solrSearchResult = solrClient.search(query);
				}

				QueryResponse queryResponse = solrSearchResult
						.getQueryResponse();
				// Updated on every pass, including leftovers, whose count comes from the earlier
				// response.
				latestNumFound = queryResponse.getResults().getNumFound();
				queryResponses.add(queryResponse);

				List<ContentId> contentIds = solrSearchResult
						.getContentIds();

				for (int i = 0; i < contentIds.size(); i++) {
					// The check comes before currentOffset is incremented, so unconsumed documents
					// are carried over, not skipped. The sublist is a view of contentIds.
					if (result.size() == pageSize) {
						remainingResults = new RemainingSolrSearchResult(queryResponse,
								contentIds.subList(i, contentIds.size()));
						break;
					} 
					
					// Rejected documents are counted too, so the next query starts after
					// everything already examined.
					currentOffset++;

					if (accept(contentIds.get(i), postFilters)) {
						result.add(contentIds.get(i));
					}
				}

				// Once every document reported by Solr has been examined, the page is returned
				// even if it is short, and it is not marked incomplete.
				if (currentOffset >= latestNumFound) {
					break;
				}

				// wasLimited is set only while the page is short: after two queries that left it
				// below pageSize, the loop stops.
				if (result.size() < pageSize) {
					wasLimited = nrQueriesPerformed >= SEARCH_LIMIT;
				}
			}
			
			return new SearchResultPageImpl(result, queryResponses, wasLimited);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * This class is not very good in handling the remaining search
	 * result, but it should be OK for this use only.
	 * 
	 */
	private static final class RemainingSolrSearchResult extends SolrSearchResultImpl {

		/**
		 * These fields override the parent's getters, so only the leftover content IDs are
		 * exposed, alongside the original response.
		 */
		private final QueryResponse queryResponse;
		private final List<ContentId> contentIds;

		private RemainingSolrSearchResult(QueryResponse queryResponse,
				List<ContentId> contentIds) {
			super(queryResponse);
			this.queryResponse = queryResponse;
			this.contentIds = contentIds;
		}

		@Override
		public QueryResponse getQueryResponse() {
			return queryResponse;
		}

		@Override
		public List<ContentId> getContentIds() {
			return contentIds;
		}
		
	}
}
