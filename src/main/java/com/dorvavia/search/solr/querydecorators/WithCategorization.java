/*
 * Narrows a query by a categorization. Each of its dimensions is converted with
 * CategorizationToMetadata and passed, together with the query, to BuilderDimension.addDimension.
 */
package com.dorvavia.search.solr.querydecorators;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.indexer.builder.BuilderDimension;
import com.dorvavia.metadata.util.CategorizationToMetadata;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Filters the query by the categorization.
 * 
 * 
 */
@PublicApi
public class WithCategorization implements QueryDecorator {
	private Categorization categorization;

	public WithCategorization(Categorization categorization) {
		// A null categorization is accepted here and fails with a NullPointerException only when
		// decorate runs.
		this.categorization = categorization;
	}

	@Override
	public SolrQuery decorate(SolrQuery sourceQuery) {

		BuilderDimension bd = new BuilderDimension();

		for (Dimension dimension : categorization.getDimensions()) {
			bd.addDimension(sourceQuery,
					CategorizationToMetadata.convert(dimension));
		}

		// The same query instance is returned, and no filter is added in this method itself.
		return sourceQuery;
	}

}
