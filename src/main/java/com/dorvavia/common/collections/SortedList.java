package com.dorvavia.common.collections;

import java.util.List;

/**
 * A list that keeps its elements in sort order.
 */
public interface SortedList<E> extends List<E> {

    /**
     * Index of the element if found; otherwise (-(insertion point) - 1).
     */
    int binarySearch(Object object);
}
