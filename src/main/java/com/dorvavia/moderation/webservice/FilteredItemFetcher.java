/*
 * Wraps another list item fetcher and passes on only the content ids the filter accepts, pulling
 * batches from the parent until one batch has at least one accepted id. hasMoreItems and
 * fetchMoreItems share one buffered batch: hasMoreItems fills it, and fetchMoreItems hands it out
 * and clears it, so repeated hasMoreItems calls consume nothing. Batch size and abort status go
 * straight to the parent.
 */
package com.dorvavia.moderation.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.widget.impl.list.ListItemFetcher;
import com.dorvavia.cm.util.ContentIdFilter;

import java.util.ArrayList;
import java.util.List;

public class FilteredItemFetcher implements ListItemFetcher<ContentId> {
    private final ListItemFetcher<ContentId> parent;
    private final ContentIdFilter contentIdFilter;

    /**
     * Holds the filtered batch waiting to be handed out; null means nothing is buffered, and it is
     * never an empty list because only non-empty batches are stored.
     */
    private List<ContentId> moreItems = null;

    public FilteredItemFetcher(ListItemFetcher<ContentId> parent, ContentIdFilter contentIdFilter) {
        this.parent = parent;
        this.contentIdFilter = contentIdFilter;
    }

    @Override
    public List<ContentId> fetchMoreItems() {
        fillItems();

        // Is null once the parent is exhausted without another accepted id.
        List<ContentId> result = moreItems;
        moreItems = null;

        return result;
    }

    private void fillItems() {
        if (moreItems != null) {
            return;
        }

        // Skips parent batches in which every id is rejected, e.g. a batch of three rejected ids
        // followed by a batch with one accepted id gives a one-element list after two parent
        // fetches.
        while(parent.hasMoreItems() && moreItems == null) {
            List<ContentId> nextResults = new ArrayList<ContentId>();

            for(ContentId contentid : parent.fetchMoreItems()) {
                if (contentIdFilter.accept(contentid)) {
                    nextResults.add(contentid);
                }
            }

            if (nextResults.size() > 0) {
                moreItems = nextResults;
            }
        }
    }

    @Override
    public boolean hasMoreItems() {
        fillItems();

        return moreItems != null;
    }

    @Override
    public boolean wasAborted() {
        return parent.wasAborted();
    }

    @Override
    public void setBatchSize(int size) {
        parent.setBatchSize(size);
    }
}
