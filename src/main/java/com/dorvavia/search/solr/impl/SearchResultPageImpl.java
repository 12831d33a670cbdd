/*
 * Holds one page of content IDs, the Solr responses that produced it, and a flag for pages that
 * were cut short. SearchResultImpl builds one per unfiltered slice or per filtered page. The
 * constructor stores the caller's lists by reference, and the getters wrap them in read-only
 * views.
 */
package com.dorvavia.search.solr.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.search.solr.SearchResultPage;

import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;

public class SearchResultPageImpl implements SearchResultPage {

	private final List<ContentId> contentIds;
	private final List<QueryResponse> queryResponses;
	private final boolean isIncomplete;

	public SearchResultPageImpl(List<ContentId> contentIds,
			List<QueryResponse> queryResponses) {
		// Defaults to complete; the unfiltered slice path always fills its page from one query.
		this(contentIds, queryResponses, false);
	}

	public SearchResultPageImpl(List<ContentId> contentIds,
			List<QueryResponse> queryResponses, boolean isIncomplete) {
		assertConstructorArguments(contentIds, queryResponses);
		this.contentIds = contentIds;
		this.queryResponses = queryResponses;
		this.isIncomplete = isIncomplete;
	}

	private void assertConstructorArguments(List<ContentId> contentIds,
			List<QueryResponse> queryResponses) {
		if (contentIds == null) {
			throw new IllegalArgumentException("Argument contentIds was null.");
		}
		if (queryResponses == null) {
			throw new IllegalArgumentException(
					"Argument queryResponses was null.");
		}
		// A page must come from at least one query, even when it has no hits.
		if (queryResponses.isEmpty()) {
			throw new IllegalArgumentException(
					"Argument queryResponses was empty.");
		}
	}

	@Override
	public List<ContentId> getHits() {
		// The view is read-only, but changes the caller makes to the original list still show
		// through.
		return Collections.unmodifiableList(contentIds);
	}

	@Override
	public List<QueryResponse> getQueryResponses() {
		return Collections.unmodifiableList(queryResponses);
	}

	@Override
	public boolean isEmpty() {
		// Depends only on the hits. A page whose responses were all rejected by post filters
		// counts as empty, and the result iterator treats that as the end.
		return contentIds.isEmpty();
	}

	@Override
	public boolean isIncomplete() {
		return isIncomplete;
	}
}
