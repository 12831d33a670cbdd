/*
 * Search expression that orders results by content ID, where sort order 2 prints as ascending and
 * 1 as descending. The static helpers build the ordering and AND it with the given expression.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OrderByContentId
	extends ContentSearchExpression
	implements SortOrder
{
    private int sortOrder;

	protected OrderByContentId(int sortOrder) {
        // Only 1 or 2 are accepted; 0, 3 or any other value throws IllegalArgumentException.
        if (sortOrder > 2 || sortOrder < 1) {
            throw new IllegalArgumentException("invalid sort order: " + sortOrder);
        }
        this.sortOrder = sortOrder;
    }

	public String toString() {
	    return "order by ContentId " +
	      ((sortOrder == 2) ? "ascending" : "descending");
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformOrderByContentId(this);
    }
    
    public static final SearchExpression ascending(SearchExpression searchExpr) {
    	return new OrderByContentId(2).and(searchExpr);
    }

    public static final SearchExpression descending(SearchExpression searchExpr) {
    	return new OrderByContentId(1).and(searchExpr);
    }
    
    public int getSortOrder() {
        return sortOrder;
    }
    
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
