package com.dorvavia.cm.app.orchid.widget.impl.list;

import java.util.List;

/**
 * Fetches list items in batches.
 *
 */
public interface ListItemFetcher<E> {

    /**
     * @return Returns a List of the items that was fetched.
     */
    public List<E> fetchMoreItems();

    /**
     * Has more items that hasn't been fetched yet.
     */
    public boolean hasMoreItems();

    /**
     * Was this fetcher aborted.
     */
    public boolean wasAborted();

    /**
     * Changes how many items later fetchMoreItems calls request.
     */
    public void setBatchSize(int i);

}
