/*
 * Pages through a ContentSequenceModel and returns content ids one batch at a time. Each read
 * starts at the offset where the previous read ended and asks the model for one item more than the
 * batch size. Getting fewer items than requested marks the sequence as fully fetched, and the
 * extra item is dropped when it arrives. The offset, the aborted flag and the fully-fetched flag
 * are carried from one call to the next.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.ContentSequenceModel;
import com.dorvavia.cm.app.orchid.model.impl.ResultWithOffset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches content ids in batches from a ContentSequenceModel.
 *
 */
public class ListItemFetcherImpl implements ListItemFetcher<ContentId>{

    private final ContentSequenceModel contentSequenceModel;

    /**
     * Position of the next read; starts at zero and is then taken from the end hit number of each
     * result.
     */
    private int offset;

    /**
     * Once true, fetchMoreItems returns an empty list and no longer calls the model.
     */
    private boolean allItemsFetched = false;

    private int batchSize;

    private boolean aborted;

    public ListItemFetcherImpl(
            ContentSequenceModel contentSequenceModel,
            int batchSize)
    {
        this.contentSequenceModel = contentSequenceModel;
        this.batchSize = batchSize;
    }

    /**
     * @return Returns a List of the items that was fetched.
     */
    public List<ContentId> fetchMoreItems() {
        List<ContentId> resultList;

        // The empty list is immutable, so callers must not add to it.
        if (!hasMoreItems()) {
            resultList = Collections.emptyList();
        }
        else {
            resultList = readMoreItems();
        }

        return resultList;
    }

    public boolean hasMoreItems() {
        return !(isAllItemsFetched());
    }

    boolean isAllItemsFetched() {
        return allItemsFetched;
    }

    List<ContentId> readMoreItems() {
        return readItems(getOffset(), getBatchSize());
    }

    int getBatchSize() {
        return batchSize;
    }

    int getOffset() {
        return offset;
    }

    List<ContentId> readItems(int offset, int numItemsToRead) {

        // Request one extra item to find out whether more items exist,
        // then remove it if returned.
        ++numItemsToRead;

        ResultWithOffset result = getResultFromContentSequenceModel(offset, numItemsToRead);
        // The next read starts where the model says this slice ended, not at the old offset plus
        // the number of ids returned.
        setOffset(result.getEndHitNumber());
        setAborted(result.isAbortedSearch());

        List<ContentId> resultList = getResultAsList(result);

        // With batchSize 10, 11 ids are requested. If 11 come back, more items exist: the last one
        // is removed and 10 are returned. If 7 come back, all 7 are returned and the fetcher is
        // marked complete.
        checkIfIsLastAndSetFlags(resultList, numItemsToRead);
        if (resultList.size() == numItemsToRead) {
            resultList.remove(resultList.size() - 1);
        }

        return resultList;
    }

    List<ContentId> getResultAsList(ContentSequenceModel.Result result) {
        Iterator<ContentId> contentIds = result.getContentIds();
        List<ContentId> resultAsList = new ArrayList<ContentId>();
        while (contentIds.hasNext()) {
            resultAsList.add(contentIds.next());
        }
        return resultAsList;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * A short slice means the model has nothing past it; a full slice leaves the fetcher open for
     * another read.
     */
    void checkIfIsLastAndSetFlags(List<ContentId> list, int expectedLength) {
        if (list.size() < expectedLength) {
            setAllItemsFetched(true);
        } else {
            setAllItemsFetched(false);
        }
    }

    void setAllItemsFetched(boolean allItemsFetched) {
        this.allItemsFetched = allItemsFetched;
    }

    ResultWithOffset getResultFromContentSequenceModel(int offset, int numItemsToRead) {
        // The model takes the count before the offset. The slice must be a ResultWithOffset, or
        // the cast throws ClassCastException.
        ResultWithOffset resultWithOffset = (ResultWithOffset) contentSequenceModel.
                getSequenceSlice(numItemsToRead, offset);
        // A null slice becomes an empty result at the same offset. Its zero ids are fewer than
        // requested, so the fetcher is marked complete and the offset stays unchanged.
        if (resultWithOffset == null) {
            resultWithOffset = createEmptyResult(offset);
        }
        return resultWithOffset;
    }

    ResultWithOffset createEmptyResult(int offset) {
        return new EmptyResult(offset);
    }

    public boolean wasAborted() {
        return aborted;
    }

    /**
     * Takes effect on the next read; ids already fetched are not affected.
     */
    public void setBatchSize(int size) {
        this.batchSize = size;
    }


    private void setAborted(boolean abortedSearch) {
        this.aborted = abortedSearch;
    }
}
