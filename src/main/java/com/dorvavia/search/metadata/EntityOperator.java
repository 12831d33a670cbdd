package com.dorvavia.search.metadata;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The EntityOperator decides how multiple defined entities in the same
 * dimension affects the search result. 
 * For example, with the {@link EntityOperator#AND} operator, if you search 
 * for articles with the 'sport/soccer' and 'sport/boxing' entities
 * defined in the 'sport' dimension, then the result set will contain
 * only items with both the entities.  However, if you use
 * {@link EntityOperator#OR} then the result set will contain articles
 * with either 'sport/soccer' or 'sport/boxing' defined for sport, or
 * both.
 */
@PublicApi
public enum EntityOperator {
	/**
	 * The query builder joins entity paths with separator(), not with toString. OR's plain space
	 * leaves the join to the query parser's default operator.
	 */
	OR("OR", " "), AND("AND", " AND ");
	
	private String luceneOperator;
	private String separator;

	EntityOperator(String operator, String separator) {
		this.luceneOperator = operator;
		this.separator = separator;
	}

	@Override
	public String toString() {
		return luceneOperator;
	}

	/**
	 * Returns the separator string for the operator.
	 */
	public String separator() {
		return separator;
	}
}
