/*
 * Filters a query by input template name, adding at most one filter query per call. With no names
 * the query is returned untouched, one name gives inputTemplate:name, and several give
 * inputTemplate:(a OR b) through StringUtil.join.
 */
package com.dorvavia.search.solr.querydecorators;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;

@PublicApi
public class WithInputTemplate implements QueryDecorator {
	private final String[] inputTemplateNames;

	public WithInputTemplate(final String... inputTemplateNames) {
		this.inputTemplateNames = inputTemplateNames;
	}

	@Override
	public SolrQuery decorate(final SolrQuery sourceQuery) {
		// Returning early avoids adding a filter that names the field with no value.
		if (inputTemplateNames.length == 0) {
			return sourceQuery;
		}

		StringBuilder fq = new StringBuilder();

		fq.append(IndexFields.INPUT_TEMPLATE).append(":");

		if (inputTemplateNames.length == 1) {
			fq.append(inputTemplateNames[0]);
		}
		else {
			fq.append("(").append(StringUtil.join(inputTemplateNames, " OR ")).append(")");
		}

		return sourceQuery.addFilterQuery(fq.toString());
	}
}
