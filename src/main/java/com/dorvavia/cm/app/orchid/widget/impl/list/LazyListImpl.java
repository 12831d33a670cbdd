package com.dorvavia.cm.app.orchid.widget.impl.list;

import java.util.ArrayList;
import java.util.List;

/**
 * A List that fetches more entries when accessed at an index not present in the
 * underlying list.
 *
 * @param <E> The element type.
 */
public class LazyListImpl<E> extends ArrayList<E> implements LazyList<E> {

    private ListItemFetcher<E> listItemFetcher;

    public LazyListImpl(ListItemFetcher<E> listItemFetcher) {
        this.listItemFetcher = listItemFetcher;
    }

    public boolean isComplete() {
        return !listItemFetcher.hasMoreItems();
    }

    /**
     * An index beyond the fetched items triggers fetching, batch after batch, until the index
     * exists or the fetcher has no more items.
     */
    public E get(int index) {
        if (hasIndex(index)) {
            return getSuper(index);
        }
        return getNotPresentIndex(index);
    }

    /**
     * Uses the super.get method to get the E object.
     */
    E getSuper(int index) {
        return super.get(index);
    }

    boolean hasIndex(int index) {
        // Checks only the upper bound. A negative index reaches super.get and fails there.
        return size() > index;
    }

    /**
     * Uses the listItemFetcher to get more items. If there are no more items it
     * throws the IndexOutOfBoundsException. If entries are returned adds those
     * to the list.
     *
     * @param index The index of the object that this LazyList should return..
     */
    E getNotPresentIndex(int index) {
        if (!listItemFetcher.hasMoreItems()) {
            throw new IndexOutOfBoundsException("Index " + index + " over list size " + size());
        }
        // get recurses until the index exists. A fetcher that returns empty batches while still
        // reporting more items would loop here.
        List<E> results = listItemFetcher.fetchMoreItems();
        addAll(results);
        return get(index);
    }

    /**
     * Returns the number of items fetched so far.
     */
    public int size() {
        return super.size();
    }
}
