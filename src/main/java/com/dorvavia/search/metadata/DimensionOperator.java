package com.dorvavia.search.metadata;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The DimensionOperator decides how multiple defined dimensions affects
 * the search result.
 * For example, with the {@link DimensionOperator#REQUIRED} operator,
 * if you search for articles with two defined dimensions, 'sport' and
 * 'boxing', then the result set will contain only articles with both
 * the 'sport' and 'boxing' dimensions set.  However, if you use the
 * {@link DimensionOperator#NONE} then the result set will contain
 * the articles that in its metadata have either the 'sport' or 'boxing'
 * dimensions.
 */
@PublicApi
public enum DimensionOperator {
	/**
	 * The query builder appends the operator's toString before each dimension clause. "+" makes a
	 * clause required, and an empty string leaves it optional.
	 */
	REQUIRED("+"), NONE("");
	
	private String luceneOperator;

	DimensionOperator(String operator) {
		this.luceneOperator = operator;
	}

	@Override
	public String toString() {
		return luceneOperator;
	}
}
