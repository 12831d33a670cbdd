package com.dorvavia.search.solr.querydecorators;

import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Filters the query with the on/off time for the current time so that not
 * publicly viewable content is not in the result set.
 *
 */
@PublicApi
public class TimeStateFiltered implements QueryDecorator {
    /**
     * Content with no on time or no off time counts as unbounded on that side. Otherwise NOW must
     * lie between onTime and offTime, both ends inclusive.
     */
    private static final String FILTER_QUERY =
        "(" +
        IndexFields.ON_TIME_DEFINED + ":false" +
        " OR " +
        IndexFields.ON_TIME + ":[* TO NOW]) " +
            "AND (" +
        IndexFields.OFF_TIME_DEFINED + ":false" +
        " OR " +
        IndexFields.OFF_TIME + ":[NOW TO *])";

    @Override
	public SolrQuery decorate(SolrQuery query) {
        return query.addFilterQuery(FILTER_QUERY);
	}
}
