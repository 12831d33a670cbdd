/*
 * Immutable pair of the filtered hit ids and an update id. The update id is the value passed as
 * the last update recorded before filtering.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.ContentId;

import java.util.List;

public class InboxResult {
    private final long updateId;
    private final List<ContentId> filteredHits;

    /**
     * The lastUpdateBeforeFilter argument is stored as updateId; the list is kept as given.
     */
    public InboxResult(List<ContentId> filteredHits, long lastUpdateBeforeFilter) {
        this.filteredHits = filteredHits;
        this.updateId = lastUpdateBeforeFilter;
    }

    public long getUpdateId() {
        return updateId;
    }

    public List<ContentId> getFilteredHits() {
        return filteredHits;
    }
}
