package com.dorvavia.service.cm.api.batch;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;

/**
 * Batch operations on content and access to the changelist (event log) of the repository.
 */
public interface BatchService
{
    /**
     * Commits the commands in array order; one transfer per command in the result.
     */
    public BatchResult commit(ContentTransferCommand[] contents, ContentTransferFilter transferFilter, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /**
     * Reads the given versions; ids without content are left out of the result.
     */
    public BatchResult getContents(RealContentId[] ids, ContentTransferFilter transferFilter, CMSubject caller)
        throws CMSServerException;

    /**
     * Reads the given content ids as seen in a view at a time.
     */
    public BatchResult getContents(int viewId, long viewTime, ContentId[] ids, ContentTransferFilter transferFilter,
                                   CMSubject caller)
        throws CMSServerException;

    /**
     * Returns at most bucketSize events starting at eventId.
     */
    public ChangelistResult getChangelist(EventId eventId, int bucketSize, boolean forceEventLogUpdate, CMSubject subject)
        throws CMSNotFoundException, CMSServerException;

    public ChangelistMetadata getChangelistMetadata()
        throws CMSServerException;

    /**
     * The current time of the server in milliseconds.
     */
    public long getServerTimestamp()
        throws CMSServerException;

    public void recordEvent(EventInfo eventInfo)
        throws CMSServerException;

    public void recordEvents(EventInfo[] eventInfos)
        throws CMSServerException;
}
