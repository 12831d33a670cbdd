package com.dorvavia.search.solr.querydecorators;

import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.schema.InternalIndexFields;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Filters the query to only return content items that were last modified by the
 * provided user.
 *
 */
@PublicApi
public class ModifiedBy implements QueryDecorator {

	final private UserId _userId;

	public ModifiedBy(UserId userId) {
		_userId = userId;
	}

	public UserId getUserId() {
		return _userId;
	}

	@Override
	public SolrQuery decorate(SolrQuery sourceQuery) {
		// A null user adds no filter. The query is then returned unchanged and matches content
		// modified by anyone.
		if(_userId != null) {
			sourceQuery.addFilterQuery(InternalIndexFields.MODIFIED_BY + ":" + _userId.getPrincipalIdString());
		}
		return sourceQuery;
	}


}
