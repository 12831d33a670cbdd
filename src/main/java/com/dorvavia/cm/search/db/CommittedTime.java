/*
 * Search expression comparing the commit time with a long value using an operator code, plus a
 * sort order. Instances come from the static factories because the constructor is protected:
 * before uses operator code 4, after uses code 6, and interval combines both.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class CommittedTime extends ContentSearchExpression implements SortOrder {
	
	private int sortOrder;

    public final long committed;

    public final int committedOp;

    protected CommittedTime(long committed, int committedOp, int sortOrder) {
		this.committed = committed;
		this.committedOp = committedOp;
		this.sortOrder = sortOrder;
	}

	public String toString() {
		return "committed " + operatorToString(committedOp) + " " + committed;
	}

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformCommittedTime(this);
    }
    
    /**
     * The one-argument factories pass sort order 0.
     */
    public static final SearchExpression before(long before) {
        return before(before, 0);
    }

    public static final SearchExpression before(long before, int sortOrder) {
      return new CommittedTime(before, 4, sortOrder);
    }

    public static final SearchExpression after(long after) {
        return after(after, 0);
    }
    
    public static final SearchExpression after(long after, int sortOrder) {
        return new CommittedTime(after, 6, sortOrder);
    }

    public static final SearchExpression interval(long after, long before) {
        return interval(after, before, 0);
    }
    
    /**
     * For example, interval(100, 200) yields before(200) AND after(100), both with the same sort
     * order; note the argument order is after first, then before.
     */
    public static SearchExpression interval(long after, long before, int sortOrder) {
    	SearchExpression beforeExp = before(before, sortOrder);
    	SearchExpression afterExp = after(after, sortOrder);
        return beforeExp.and(afterExp);
    }

    public int getSortOrder() {
        return sortOrder;
    }
    
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
