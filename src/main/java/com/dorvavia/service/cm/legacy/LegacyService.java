/*
 * Declares the repository operations of the older client API, reached through a repository's
 * getLegacyService. Writing takes two steps: a create or update method returns a
 * ContentTransferCommand, and legacySave or batchCommit then takes it. Reads go through legacyLoad
 * and the info, version and history loaders. Meta data components are addressed by group name and
 * name, and the search and reference methods return untyped arrays of ids.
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
 * Repository operations kept for the older client API: fixed ids and versions, meta data
 * components, database searches and references.
 */
public interface LegacyService
{
    /**
     * versioned decides whether the command creates a versioned or an unversioned content.
     */
    public ContentTransferCommand createNewContent(int major, int fixedMinor, int fixedVersion, boolean versioned,
                                                   int maxVersionInfoHistoryHint, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /**
     * Builds an update command against latestCommittedId, which must be the latest committed
     * version, as update commands require.
     */
    public ContentTransferCommand createContentTransferUpdateCommand(RealContentId latestCommittedId,
                                                                     ContentDataRead contentDataRead,
                                                                     boolean updateSuppliedContentData,
                                                                     int fixedVersion, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /**
     * Commits the commands together; one transfer per command.
     */
    public ContentTransfer[] batchCommit(ContentTransferCommand[] cmds, ContentTransferFilter filter, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /**
     * Returns the value stored under name in the group groupName of the content's meta data. The
     * two methods below list the names in a group and the group names, so together the three walk
     * the whole meta data.
     */
    public String getContentMetaDataComponent(ContentId id, String groupName, String name, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException;

    public String[] getContentMetaDataComponentNames(ContentId id, String groupName, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException;

    public String[] getContentMetaDataComponentGroupNames(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException;

    /**
     * Writes one component value. Unlike the readers, it can fail with a conflict.
     */
    public void setContentMetaDataComponent(ContentId id, String groupName, String name, String value,
                                            CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    public ContentTransfer legacySave(ContentTransferCommand cmd, ContentTransferFilter filter, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException;

    /**
     * Takes a RealContentId, so one exact version is loaded, and the result carries only the parts
     * the filter asks for. loadContentInfo and getLatestVersion below take a plain ContentId
     * instead.
     */
    public ContentTransfer legacyLoad(RealContentId contentId, ContentTransferFilter filter, CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    public ContentInfo loadContentInfo(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    public RealContentId getLatestVersion(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    public ContentHistory loadContentHistory(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    /**
     * Maps an external id to a content id within the given major.
     */
    public ContentId translateExternalId(int major, String externalId, CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    public int countContentIdsBySearchExpression(SearchExpression searchExpr, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException;

    public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException;

    /**
     * Paged variant of the previous method; countContentIdsBySearchExpression gives the total to
     * page over.
     */
    public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr, int limit, int offset,
                                                     CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException;

    /**
     * The ids of the content whose security parent is inContentId.
     */
    public Object[] getSecurityChildren(ContentId inContentId, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException;

    /**
     * Returns the ids as Object[], like the search methods, so callers cast the elements.
     */
    public Object[] getReferringContentIds(ContentId inContentId, int versionFlag, String groupName, String name,
                                           CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException;
}
