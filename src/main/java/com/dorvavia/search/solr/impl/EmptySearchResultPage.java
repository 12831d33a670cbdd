/*
 * Marks a result with no hits: both lists are empty and immutable, isEmpty is always true and
 * isIncomplete always false.
 */
package com.dorvavia.search.solr.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.search.solr.SearchResultPage;

import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;

public class EmptySearchResultPage implements SearchResultPage {

	@Override
	public List<ContentId> getHits() {
		return Collections.emptyList();
	}

	@Override
	public List<QueryResponse> getQueryResponses() {
		return Collections.emptyList();
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public boolean isIncomplete() {
		// Returns false because nothing was cut short; there was simply nothing to return.
		return false;
	}
}
