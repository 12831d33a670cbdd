/*
 * Wraps a ContentService so each returned object passes through the matching StdCopyUtil copy
 * method before leaving this class. Callers therefore receive StdCopyUtil's output rather than the
 * delegate's instances. Arguments go to the delegate unchanged, and its exceptions propagate as
 * they are. removeContentVersion returns nothing and is a plain pass-through.
 */
package com.dorvavia.service.cm.remote.http;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.standard.StdCopyUtil;

public class ContentServiceBrapper
    implements ContentService
{

    /**
     * Delegate supplied by the constructor; every method forwards its arguments here first.
     */
    private final ContentService _contentService;

    public ContentServiceBrapper(ContentService contentService)
    {
        _contentService = contentService;
    }

    @Override
    public ContentTransferCommand createNewContent(
        int group,
        boolean versionedData,
        int maxVersionHistoryHint,
        CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        // The delegate builds the command, and the caller gets StdCopyUtil's result for it, not
        // the delegate's object.
        ContentTransferCommand ctc = _contentService.createNewContent(
            group,
            versionedData,
            maxVersionHistoryHint,
            caller);
        return StdCopyUtil.copyContentTransferCommand(ctc);
    }

    @Override
    public ContentTransferCommand createContentTransferUpdateCommand(
        RealContentId rid,
        ContentDataRead dataRead,
        boolean updateSuppliedContentData,
        CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {

        // Same order as createNewContent: the delegate runs first, then StdCopyUtil handles the
        // returned command.
        ContentTransferCommand ctc = _contentService.createContentTransferUpdateCommand(
            rid,
            dataRead,
            updateSuppliedContentData,
            caller);
        return StdCopyUtil.copyContentTransferCommand(ctc);
    }

    @Override
    public ContentTransferFilter createContentTransferFilter(
        boolean info,
        boolean versionInfo,
        boolean data)
        throws CMSServerException

    {

        // The filter flags are passed through unchanged; only the filter object that comes back
        // goes through StdCopyUtil.
        ContentTransferFilter ctf = _contentService.createContentTransferFilter(info, versionInfo, data);
        return StdCopyUtil.copyContentTransferFilter(ctf);
    }

    @Override
    public ContentTransfer getContent(
        ContentId id,
        int viewId,
        long viewTime,
        ContentTransferFilter transferFilter,
        CMSubject caller)
        throws CMSServerException, CMSSecurityException

    {

        // Lookup by content id plus view id and view time; the transfer the delegate returns is
        // run through copyContentTransfer.
        ContentTransfer ct = _contentService.getContent(id, viewId, viewTime, transferFilter, caller);
        return StdCopyUtil.copyContentTransfer(ct);

    }

    @Override
    public ContentTransfer getContent(
        RealContentId rid,
        ContentTransferFilter transferFilter,
        CMSubject caller)
        throws CMSServerException, CMSSecurityException
    {
        // Lookup by exact version id; the result is handled like the view-based getContent.
        ContentTransfer ct = _contentService.getContent(rid, transferFilter, caller);
        return StdCopyUtil.copyContentTransfer(ct);
    }

    @Override
    public ContentTransfer commit(
        ContentTransferCommand contentTransferCommand,
        ContentTransferFilter transferFilter,
        CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException

    {
        // The command is committed as given; only the resulting transfer goes through StdCopyUtil.
        ContentTransfer ct = _contentService.commit(contentTransferCommand, transferFilter, caller);
        return StdCopyUtil.copyContentTransfer(ct);
    }

    @Override
    public RealContentId[] removeContent(ContentId id, CMSubject caller)
    
    throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        // The id array the delegate returns is passed to copyRealContentIds before it reaches the
        // caller.
        RealContentId[] rids = _contentService.removeContent(id, caller);
        return StdCopyUtil.copyRealContentIds(rids);
    }

    @Override
    public void removeContentVersion(RealContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException

    {
        // Void result, so there is nothing to pass through StdCopyUtil.
        _contentService.removeContentVersion(id, caller);
    }

    @Override
    public ContentId translateExternalId(String externalContentId, CMSubject caller)
        throws CMSServerException, CMSSecurityException

    {
        // The external id string is handed over as is; the translated id goes through
        // copyContentId.
        ContentId id = _contentService.translateExternalId(externalContentId, caller);
        return StdCopyUtil.copyContentId(id);
    }

    @Override
    public ContentHistory getContentHistory(ContentId id, CMSubject caller)
    throws CMSServerException, CMSSecurityException
    {
        // The history the delegate returns is passed to copyContentHistory.
        ContentHistory ch = _contentService.getContentHistory(id, caller);
        return StdCopyUtil.copyContentHistory(ch);
    }
}
