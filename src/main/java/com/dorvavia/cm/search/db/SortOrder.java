package com.dorvavia.cm.search.db;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Column expression that can have a sort order.
 */
@PublicApi
public interface SortOrder {
    /** 
     * Do not sort. This is the default value in {@link
     * SearchExpression.Column}.
     */
    public static final int UNSORTED = 0;
    
    /** Sort descending. */ 
    public static final int DESCENDING = 1;
    
    /** Sort ascending. */
    public static final int ASCENDING = 2;

    public int getSortOrder();

    /**
     * Column accepts only UNSORTED through ASCENDING, so these codes must stay contiguous from 0
     * to 2.
     */
    public void setSortOrder(int sortOrder);
}
