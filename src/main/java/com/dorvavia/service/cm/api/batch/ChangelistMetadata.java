package com.dorvavia.service.cm.api.batch;

import com.dorvavia.service.cm.api.event.EventId;

/**
 * Bucket sizes handled by the server and the range of event ids in the changelist.
 */
public interface ChangelistMetadata
{
    public int[] getHandledBucketSizes();

    public EventId getFirstEventId();

    public EventId getLatestEventId();
}
