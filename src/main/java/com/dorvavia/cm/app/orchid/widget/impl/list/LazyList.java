package com.dorvavia.cm.app.orchid.widget.impl.list;

import java.util.List;

/**
 * A List that fetches more entries when accessed at an index not present in the
 * underlying list.
 *
 * @param <E> The element type.
 */
public interface LazyList<E> extends List<E> {

    /**
     * Tells whether the list is fully fetched or not.
     */
    public boolean isComplete();

}
