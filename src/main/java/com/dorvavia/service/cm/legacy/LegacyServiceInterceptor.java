/*
 * Forwards every LegacyService call unchanged to a wrapped service fixed at construction, and
 * returns its result or lets its exception through. Because this class is itself a LegacyService,
 * interceptors can be stacked, and the outermost one is called first. The delegate field is
 * private, so a subclass reaches the wrapped service only by calling the superclass method from
 * its override, before or after its own work.
 */
package com.dorvavia.service.cm.legacy;

import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;

/**
 * Pass-through LegacyService. Subclasses override single methods to act around the forwarded call.
 */
public class LegacyServiceInterceptor implements LegacyService
{
    /**
     * Final and set once. There is no null check, so a null delegate shows up as a
     * NullPointerException on the first forwarded call.
     */
    private final LegacyService _legacyService;

    public LegacyServiceInterceptor(LegacyService legacyService)
    {
        _legacyService = legacyService;
    }

    /**
     * All six arguments go through in their original order. An override that changes the major or
     * the fixed values changes the command the delegate builds.
     */
    public ContentTransferCommand createNewContent(int major, int fixedMinor, int fixedVersion, boolean versioned, int maxVersionInfoHistoryHint, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        return _legacyService.createNewContent(major, fixedMinor, fixedVersion, versioned, maxVersionInfoHistoryHint, caller);
    }

    /**
     * The update command comes entirely from the delegate; this class adds nothing to it.
     */
    public ContentTransferCommand createContentTransferUpdateCommand(RealContentId latestCommittedId, ContentDataRead contentDataRead, boolean updateSuppliedContentData, int fixedVersion, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        return _legacyService.createContentTransferUpdateCommand(latestCommittedId, contentDataRead, updateSuppliedContentData, fixedVersion, caller);
    }

    /**
     * The whole array and the filter go to the delegate in one call, so an override sees the batch
     * as a unit. Changing one command before forwarding changes what is committed together.
     */
    public ContentTransfer[] batchCommit(ContentTransferCommand[] cmds, ContentTransferFilter filter, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        return _legacyService.batchCommit(cmds, filter, caller);
    }

    public String getContentMetaDataComponent(ContentId id, String groupName, String name, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException
    {
        return _legacyService.getContentMetaDataComponent(id, groupName, name, caller);
    }

    public String[] getContentMetaDataComponentNames(ContentId id, String groupName, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException
    {
        return _legacyService.getContentMetaDataComponentNames(id, groupName, caller);
    }

    public String[] getContentMetaDataComponentGroupNames(ContentId id, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException
    {
        return _legacyService.getContentMetaDataComponentGroupNames(id, caller);
    }

    /**
     * Returns nothing, so an override learns of success only when the forwarded call returns
     * without an exception.
     */
    public void setContentMetaDataComponent(ContentId id, String groupName, String name, String value, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        _legacyService.setContentMetaDataComponent(id, groupName, name, value, caller);
    }

    /**
     * An override that skips the superclass call also skips the save, since only the wrapped
     * service commits.
     */
    public ContentTransfer legacySave(ContentTransferCommand cmd, ContentTransferFilter filter, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        return _legacyService.legacySave(cmd, filter, caller);
    }

    /**
     * The filter is forwarded as given, so an override that narrows it, or widens it with and,
     * decides which parts come back.
     */
    public ContentTransfer legacyLoad(RealContentId contentId, ContentTransferFilter filter, CMSubject caller)
        throws CMSServerException, CMSSecurityException
    {
        return _legacyService.legacyLoad(contentId, filter, caller);
    }

    public ContentInfo loadContentInfo(ContentId id, CMSubject caller)
        throws CMSSecurityException
    {
        return _legacyService.loadContentInfo(id, caller);
    }

    public RealContentId getLatestVersion(ContentId id, CMSubject caller)
        throws CMSSecurityException
    {
        return _legacyService.getLatestVersion(id, caller);
    }

    public ContentHistory loadContentHistory(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException
    {
        return _legacyService.loadContentHistory(id, caller);
    }

    public ContentId translateExternalId(int major, String externalId, CMSubject caller)
        throws CMSServerException, CMSSecurityException
    {
        return _legacyService.translateExternalId(major, externalId, caller);
    }

    /**
     * The delegate computes the count from the expression as it is forwarded, so the count matches
     * a search only if both see the same expression.
     */
    public int countContentIdsBySearchExpression(SearchExpression searchExpr, CMSubject subject)
        throws CMSSecurityException, CMSNotFoundException
    {
        return _legacyService.countContentIdsBySearchExpression(searchExpr, subject);
    }

    /**
     * Each overload forwards to its own counterpart on the delegate, not to the other overload, so
     * intercepting every search means overriding both.
     */
    public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr, CMSubject subject)
        throws CMSSecurityException, CMSNotFoundException
    {
        return _legacyService.findContentIdsBySearchExpression(searchExpr, subject);
    }

    public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr, int limit, int offset, CMSubject subject)
        throws CMSSecurityException, CMSNotFoundException
    {
        return _legacyService.findContentIdsBySearchExpression(searchExpr, limit, offset, subject);
    }

    public Object[] getSecurityChildren(ContentId inContentId, CMSubject subject)
        throws CMSSecurityException, CMSNotFoundException
    {
        return _legacyService.getSecurityChildren(inContentId, subject);
    }

    /**
     * versionFlag, groupName and name pass through untouched; this class reads none of them.
     */
    public Object[] getReferringContentIds(ContentId inContentId, int versionFlag, String groupName, String name, CMSubject subject)
        throws CMSSecurityException, CMSNotFoundException
    {
        return _legacyService.getReferringContentIds(inContentId, versionFlag, groupName, name, subject);
    }
}
