/*
 * Restricts a query to records whose page field matches any of the given content ids. The
 * constructor rejects a null, empty or null-containing list up front, so decorate can always build
 * a non-empty OR group.
 */
package com.dorvavia.search.solr.querydecorators;

import com.dorvavia.cm.ContentId;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Arrays;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Filters the query so that only records that are placed under the provided
 * pages.
 *
 */
@PublicApi
public class UnderPage implements QueryDecorator {
	private final ContentId[] pages;

	public UnderPage(ContentId... pages) {
		if (pages == null || pages.length < 1) {
			throw new IllegalArgumentException(
					"Empty filter not allowed");
		}

		for (ContentId cid : pages) {
			if (cid == null) {
				throw new IllegalArgumentException(
						"Pages contained null: " + Arrays.asList(pages));
			}
		}

		// The array is kept as passed, not copied, so later changes to it by the caller change the
		// filter.
		this.pages = pages;
	}

	@Override
	public SolrQuery decorate(SolrQuery query) {

		StringBuilder sb = new StringBuilder(IndexFields.PAGE.fieldName());

		sb.append(":(");

		String separator = "";

		// The separator is empty before the first id and " OR " after it. Two pages give page:(id1
		// OR id2), and one page gives page:(id1).
		for (int i = 0; i < pages.length; i++) {
			sb.append(separator);
			sb.append(pages[i].getContentId().getContentIdString());
			separator = " OR ";
		}

		sb.append(")");

		String filter = sb.toString();

		return query.addFilterQuery(filter);
	}
}
