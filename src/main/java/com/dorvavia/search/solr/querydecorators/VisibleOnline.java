/*
 * Adds the filter visibleOnline:true to the given query and returns the query that addFilterQuery
 * returns, so each call adds one more filter.
 */
package com.dorvavia.search.solr.querydecorators;

import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Filters the query to include only visibleOnline fields.
 *
 */
@PublicApi
public class VisibleOnline implements QueryDecorator {
	@Override
	public SolrQuery decorate(SolrQuery query) {
		return query.addFilterQuery(IndexFields.VISIBLE_ONLINE + ":" + "true"); 
	}
}
