package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

/**
 * Creates, reads, commits and removes contents and their versions.
 */
public interface ContentService
{
    /**
     * A command for a new content of major group; commit it to create the content.
     */
    ContentTransferCommand createNewContent(int group, boolean versionedData,
            int maxVersionHistoryHint, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /**
     * A command updating the version rid, carrying dataRead (or a copy of rid's data when
     * updateSuppliedContentData is false and dataRead is null).
     */
    ContentTransferCommand createContentTransferUpdateCommand(RealContentId rid,
            ContentDataRead dataRead, boolean updateSuppliedContentData, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    ContentTransferFilter createContentTransferFilter(boolean info, boolean versionInfo,
            boolean data)
        throws CMSServerException;

    /**
     * The version of id that was current on view viewId at time viewTime.
     */
    ContentTransfer getContent(ContentId id, int viewId, long viewTime,
            ContentTransferFilter transferFilter, CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    ContentTransfer getContent(RealContentId rid, ContentTransferFilter transferFilter,
            CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    ContentTransfer commit(ContentTransferCommand contentTransferCommand,
            ContentTransferFilter transferFilter, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /** Removes the content with all its versions and returns the removed versions. */
    RealContentId[] removeContent(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    void removeContentVersion(RealContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /** Returns the content with this external id, or null. */
    ContentId translateExternalId(String externalContentId, CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    ContentHistory getContentHistory(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException;
}
