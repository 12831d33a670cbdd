/*
 * Combines decorators by applying them in list order, feeding each one the query that the previous
 * one returned. With no decorators the query comes back unchanged.
 */
package com.dorvavia.search.solr.querydecorators;

import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * The sum of several query decorators.
 *
 */
@PublicApi
public class WithDecorators implements QueryDecorator {
	private List<QueryDecorator> decorators;

	public WithDecorators() {
		this.decorators = new ArrayList<QueryDecorator>();
	}

	public WithDecorators(QueryDecorator... decorators) {
		// Copying into an ArrayList lets add work, because the list from Arrays.asList has a fixed
		// size.
		this.decorators = new ArrayList<QueryDecorator>(Arrays.asList(decorators));
	}

	public void add(QueryDecorator decorator) {
		decorators.add(decorator);
	}

	@Override
	public SolrQuery decorate(SolrQuery query) {
		for (QueryDecorator decorator : decorators) {
			query = decorator.decorate(query);
		}

		return query;
	}
}
