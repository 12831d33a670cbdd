/*
 * Keeps uncommitted ("saved") content versions in memory on top of a TinyContentService and merges
 * them into the answers of the legacy calls. The map saved holds, per content id without version,
 * that content's saved versions sorted by commit id. legacySave creates or updates an entry;
 * legacyLoad, loadContentInfo, getLatestVersion and loadContentHistory prefer or add saved
 * versions. batchCommit turns a saved version into a commit and removes it, putting it back if the
 * commit throws. Metadata goes straight to the persistent storage, searches run a fresh
 * TinyQueryExecutor, and security children and referrers come from scanning every minor of the
 * handled majors. Every public method that reads or changes saved is synchronized on this object.
 */
package com.dorvavia.examples.tinyservice.cm.legacy;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.examples.tinyservice.cm.content.TinyContentService;
import com.dorvavia.examples.tinyservice.cm.search.TinyQueryExecutor;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.legacy.LegacyService;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.content.StdContentInfo;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.content.StdContentTransferCommand;
import com.dorvavia.service.cm.standard.content.StdVersionInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The legacy service over the tiny content service: a saved version (legacySave) stays uncommitted and in
 * memory, until batchCommit (or the content service's commit) commits it or removeContentVersion drops it.
 * A content may have several: a new version of a content with a saved one (an autosaved draft) comes after it.
 */
public class TinyLegacyService implements LegacyService
{
    protected final TinyContentService cs;
    protected final MajorService majorService;
    /** The saved versions of each content, oldest first. */
    protected final Map<ContentId, List<Saved>> saved = new HashMap<ContentId, List<Saved>>();

    /** A saved version: the create command it came from (null for a new version of committed content). */
    protected static class Saved
    {
        ContentTransferCommand create;
        /**
         * The committed version the update is based on, set only on saves of committed content.
         * batchCommit passes it as the base of the update command.
         */
        RealContentId latestCommitted;
        /**
         * The external id of the committed content when the version was first saved. batchCommit
         * sets an external id on the commit only when it differs from this one.
         */
        String committedExternalId;
        /**
         * Rebuilt on every save with the external, ACL and security ids the command set.
         */
        StdContentInfo info;
        StdVersionInfo version;
        /**
         * Returned by legacyLoad and committed when the commit command carries no data. Its
         * content id is always relabelled to the saved version's id.
         */
        StdContentData data;

        ContentTransfer transfer()
        {
            // Wraps the saved state as an OK transfer under the saved version's real id.
            return new StdContentTransfer(version.getRealContentId(), info, version, data, StatusCode.OK);
        }
    }

    public TinyLegacyService(TinyContentService cs, MajorService majorService)
    {
        this.cs = cs;
        this.majorService = majorService;
    }

    /** Saved versions are keyed by their content id, whatever the version. */
    protected static ContentId key(ContentId id)
    {
        // Drops the version, so every version of a content maps to the same list. For example,
        // versions 5 and 7 of major 1, minor 234 both key as major 1, minor 234.
        return new StdContentId(id.getMajor(), id.getMinor());
    }

    /** The saved version rid, or null. */
    protected Saved find(RealContentId rid)
    {
        // A null rid, or a content with no saved versions, iterates an empty list and gives null.
        // Otherwise the match is on commit id alone, since all entries in the list already share
        // major and minor.
        for (Saved s : rid != null && saved.containsKey(key(rid)) ? saved.get(key(rid)) : new ArrayList<Saved>()) {
            if (s.version.getRealContentId().getCommitId() == rid.getCommitId()) {
                return s;
            }
        }
        return null;
    }

    /** The latest saved version of a content if it is its latest version (after its latest committed one), or null. */
    protected Saved latest(ContentId id) throws CMSSecurityException
    {
        List<Saved> list = saved.get(key(id));
        Saved s = list != null ? list.get(list.size() - 1) : null;
        // The history is read only when a saved version exists, and with a null caller.
        ContentHistory history = s != null ? cs.getContentHistory(id, null) : null;
        RealContentId committed = history != null ? history.getLatestCommittedId() : null;
        // The last entry has the highest commit id; it is returned only when that id is above the
        // latest committed one. For example, saved 6 over committed 5 is returned, while saved 6
        // under committed 7 gives null. With no history or no committed id, the saved version
        // counts as latest.
        return committed == null || s.version.getRealContentId().getCommitId() > committed.getCommitId() ? s : null;
    }

    /** Adds s among its content's saved versions, in the order of their versions. */
    protected void add(Saved s)
    {
        List<Saved> list = saved.get(key(s.info.getContentId()));
        if (list == null) {
            saved.put(key(s.info.getContentId()), list = new ArrayList<Saved>());
        }
        int i = list.size();
        // Walks back from the end past entries with a higher commit id, keeping the list
        // ascending; an equal commit id goes after the existing entry. For example, commit ids 3,
        // 5, 8 plus a new 6 stop at i = 2, giving 3, 5, 6, 8.
        while (i > 0 && list.get(i - 1).version.getRealContentId().getCommitId() > s.version.getRealContentId().getCommitId()) {
            i--;
        }
        list.add(i, s);
    }

    protected boolean remove(Saved s)
    {
        List<Saved> list = saved.get(key(s.info.getContentId()));
        // The list exists here because s always comes from find. An emptied list is taken out of
        // the map, so a non-null saved.get means at least one entry, which latest and legacySave
        // rely on when they read the last element.
        boolean removed = list.remove(s);
        if (list.isEmpty()) {
            saved.remove(key(s.info.getContentId()));
        }
        return removed;
    }

    public synchronized boolean isSaved(RealContentId rid)
    {
        return find(rid) != null;
    }

    /** Drops the saved version rid; false when rid is no saved version. */
    public synchronized boolean removeSaved(RealContentId rid)
    {
        Saved s = find(rid);
        return s != null && remove(s);
    }

    public synchronized ContentId translateSavedExternalId(String externalId)
    {
        // Scans every saved version of every content and returns the first match in HashMap order.
        // A null externalId matches nothing.
        for (List<Saved> list : saved.values()) {
            for (Saved s : list) {
                if (externalId != null && externalId.equals(s.info.getExternalId())) {
                    return s.info.getContentId();
                }
            }
        }
        return null;
    }

    public ContentTransferCommand createNewContent(int major, int fixedMinor, int fixedVersion, boolean versioned,
                                                   int maxVersionInfoHistoryHint, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        // A non-negative fixedMinor asks the content service for that minor; otherwise the
        // overload without a minor is used.
        ContentTransferCommand cmd = fixedMinor >= 0
            ? cs.createNewContent(major, fixedMinor, versioned, maxVersionInfoHistoryHint, caller)
            : cs.createNewContent(major, versioned, maxVersionInfoHistoryHint, caller);
        // A negative fixedVersion returns the service's command as it is. Otherwise a new command
        // is built around the preallocated minor with fixedVersion as its version. For example,
        // major 1, minor 42 and fixedVersion 3 give a real id of major 1, minor 42, version 3.
        if (fixedVersion < 0) {
            return cmd;
        }
        RealContentId rid = new StdRealContentId(major, cmd.getPreAllocatedId().getMinor(), fixedVersion);
        return versioned ? StdContentTransferCommand.createNewContentVersionedCommand(major, maxVersionInfoHistoryHint, rid)
            : StdContentTransferCommand.createNewContentUnversionedCommand(major, maxVersionInfoHistoryHint, rid);
    }

    public ContentTransferCommand createContentTransferUpdateCommand(RealContentId latestCommittedId,
                                                                     ContentDataRead contentDataRead,
                                                                     boolean updateSuppliedContentData,
                                                                     int fixedVersion, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        ContentTransferCommand cmd = cs.createContentTransferUpdateCommand(latestCommittedId, contentDataRead,
            updateSuppliedContentData, caller);
        if (fixedVersion < 0) {
            return cmd;
        }
        // With a fixed version, the update keeps the base id and the data of the service's command
        // but uses fixedVersion as the new commit id. The data is cast to StdContentData.
        RealContentId base = cmd.getLatestCommittedId();
        return StdContentTransferCommand.createUpdateCommand(base,
            new StdRealContentId(base.getMajor(), base.getMinor(), fixedVersion), (StdContentData) cmd.getContentData());
    }

    /**
     * A command of a saved version commits that version with the command's data (or the saved data), views
     * and lock flag; any other command goes to the content service as it is.
     */
    public synchronized ContentTransfer[] batchCommit(ContentTransferCommand[] cmds, ContentTransferFilter filter,
                                                      CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        ContentTransfer[] result = new ContentTransfer[cmds.length];
        for (int i = 0; i < cmds.length; i++) {
            ContentTransferCommand cmd = cmds[i];
            // A command whose preallocated id is not a saved version goes to the content service
            // unchanged. Otherwise the saved version is taken out of saved before its commit is
            // built.
            Saved s = find(cmd.getPreAllocatedId());
            if (s == null || !remove(s)) {
                result[i] = cs.commit(cmd, filter, caller);
                continue;
            }
            // The command's data, copied, wins over the saved data.
            StdContentData data = cmd.getContentData() != null ? new StdContentData(cmd.getContentData()) : s.data;
            // A saved new content reuses its create command. A saved version of committed content
            // gets an update command from latestCommitted to the saved id.
            ContentTransferCommand c = s.create != null ? s.create
                : StdContentTransferCommand.createUpdateCommand(s.latestCommitted, s.version.getRealContentId(), data);
            c.setContentData(data);
            // Views and the keep-lock flag come only from the incoming command, not from the save.
            for (int view : cmd.getViewIds()) {
                c.addToView(view);
            }
            c.setKeepLock(cmd.getKeepLock());
            // External, security and ACL ids come from the command when it set them, else from the
            // saved content info. An external id equal to the committed one is not set again.
            String externalId = cmd.isExternalIdSet() ? cmd.getExternalId() : s.info.getExternalId();
            if (externalId != null && !externalId.equals(s.committedExternalId)) {
                c.setExternalId(externalId);
            }
            c.setSecurityId(cmd.isSecurityIdSet() ? cmd.getSecurityId() : s.info.getSecurityId());
            c.setAclId(cmd.isAclIdSet() ? cmd.getAclId() : s.info.getAclId());
            // If the commit throws, the finally puts the saved version back in its sorted place so
            // it can be committed later. Commands earlier in the batch stay committed, and the
            // exception propagates.
            boolean committed = false;
            try {
                result[i] = cs.commit(c, filter, caller);
                committed = true;
            } finally {
                if (!committed) {
                    add(s);
                }
            }
        }
        return result;
    }

    /** The meta data components of a content, kept in the tiny storage for the content, not per version. */
    protected ContentData metaData(ContentId id)
    {
        // Metadata is stored under the content key, so all versions share it. A content with none
        // yet gets an empty StdContentData, and an IOException becomes a CMSServerException with
        // code 50000.
        try {
            ContentData data = cs.getPersistentStorage().readContentMetaData(key(id));
            return data != null ? data : new StdContentData();
        } catch (IOException e) {
            throw new CMSServerException(50000, "Could not read the meta data of " + id, e);
        }
    }

    public synchronized String getContentMetaDataComponent(ContentId id, String groupName, String name, CMSubject caller)
    {
        return metaData(id).getComponent(groupName, name);
    }

    public synchronized String[] getContentMetaDataComponentNames(ContentId id, String groupName, CMSubject caller)
    {
        return metaData(id).getComponentNames(groupName);
    }

    public synchronized String[] getContentMetaDataComponentGroupNames(ContentId id, CMSubject caller)
    {
        return metaData(id).getComponentGroupNames();
    }

    public synchronized void setContentMetaDataComponent(ContentId id, String groupName, String name, String value,
                                                         CMSubject caller)
    {
        // Read-modify-write of the whole metadata: the component is set on the read (or empty)
        // data, and all of it is written back under the content key. Being synchronized keeps two
        // setters on this object from losing each other's component.
        ContentData data = metaData(id);
        data.setComponent(groupName, name, value);
        try {
            cs.getPersistentStorage().writeContentMetaData(key(id), data);
        } catch (IOException e) {
            throw new CMSServerException(50000, "Could not write the meta data of " + id, e);
        }
    }

    /**
     * The first save of a content makes its saved version (from the create command, or from the latest
     * committed version); later saves change its data and content info. A new version comes after the content's
     * saved ones: its version number is above theirs and its previous version is the latest of them. A save
     * of the content info alone to the latest committed version changes that version's content info.
     */
    public synchronized ContentTransfer legacySave(ContentTransferCommand cmd, ContentTransferFilter filter,
                                                   CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        RealContentId rid = cmd.getPreAllocatedId();
        Saved s = find(rid);
        // a command with another version's data makes a new version; its preallocated id is a saved version's
        // when both were made in the same second
        if (s != null && cmd.getContentData() != null && !rid.equals(cmd.getContentData().getRealContentId())) {
            // Clearing s sends such a command down the new-version path below.
            s = null;
        }
        if (s == null) {
            List<Saved> others = saved.get(key(rid));
            // last is the highest saved commit id of the content, or -1 when it has none.
            long last = others != null ? others.get(others.size() - 1).version.getRealContentId().getCommitId() : -1;
            // The history is fetched only for command 3 with no data and an id above every saved
            // version, the one case that may change only the committed version's info.
            ContentHistory committed = cmd.getContentData() == null && cmd.getCommand() == 3 && last < rid.getCommitId()
                ? cs.getContentHistory(rid, caller) : null;
            // a change of the content info alone to the latest committed version is no new version
            if (committed != null && committed.getLatestCommittedId().getCommitId() == rid.getCommitId()) {
                return cs.updateContentInfo(rid, cmd);
            }
            // An id at or below a saved version moves to just above the highest one. For example,
            // saved versions 4 and 6 and a command for 5 save as version 7.
            if (last >= rid.getCommitId()) {
                rid = new StdRealContentId(rid.getMajor(), rid.getMinor(), last + 1);
            }
            // Taken before s is added, so it is the content's latest saved version ahead of the
            // committed history, or null.
            Saved before = latest(rid);
            s = new Saved();
            // Any command other than 3 is kept as the create command: new content with empty data
            // under rid, created now by the caller's principal, and versioned when the command is
            // 1.
            if (cmd.getCommand() != 3) {
                s.create = cmd;
                s.info = new StdContentInfo(new StdContentId(rid), cmd.getCommand() == 1, null,
                    caller != null ? caller.getPrincipal() : null, System.currentTimeMillis(), null, null, rid);
                s.data = new StdContentData(rid);
            } else {
                // Command 3 starts from the latest committed version: its id, external id, content
                // info, and a copy of its data relabelled to rid.
                ContentHistory history = cs.getContentHistory(rid, caller);
                if (history == null) {
                    throw new CMSNotFoundException(40400, "No content " + rid);
                }
                s.latestCommitted = history.getLatestCommittedId();
                s.committedExternalId = history.getExternalId();
                s.info = new StdContentInfo(history);
                s.data = new StdContentData(cs.getContent(s.latestCommitted, null, caller).getContentData());
                s.data.setContentId(rid);
            }
            // The previous version is the latest saved one when it is still ahead of the committed
            // history, else latestCommitted, which is null for new content.
            s.version = new StdVersionInfo(rid, (int) rid.getCommitId(), -1, null,
                before != null ? before.version.getRealContentId() : s.latestCommitted);
            add(s);
        }
        // Data sent with any save, first or later, replaces the saved data and is relabelled to
        // rid.
        if (cmd.getContentData() != null) {
            s.data = new StdContentData(cmd.getContentData());
            s.data.setContentId(rid);
        }
        // Content info is rebuilt on each save, taking the external, ACL and security ids the
        // command set and keeping the rest.
        ContentInfo i = s.info;
        s.info = new StdContentInfo(i.getContentId(), i.isVersionedContent(),
            cmd.isExternalIdSet() ? cmd.getExternalId() : i.getExternalId(), i.getCreatedBy(), i.getCreationTime(),
            cmd.isAclIdSet() ? cmd.getAclId() : i.getAclId(), cmd.isSecurityIdSet() ? cmd.getSecurityId() : i.getSecurityId(),
            i.getLatestCommittedId());
        return s.transfer();
    }

    public synchronized ContentTransfer legacyLoad(RealContentId contentId, ContentTransferFilter filter, CMSubject caller)
        throws CMSServerException, CMSSecurityException
    {
        Saved s = find(contentId);
        // A saved version is served from memory; any other id goes to the content service with the
        // filter.
        return s != null ? s.transfer() : cs.getContent(contentId, filter, caller);
    }

    public synchronized ContentInfo loadContentInfo(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException
    {
        // Only a saved version newer than the latest committed one supplies the content info.
        Saved s = latest(id);
        return s != null ? s.info : cs.getContentHistory(id, caller);
    }

    public synchronized RealContentId getLatestVersion(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException
    {
        Saved s = latest(id);
        if (s != null) {
            return s.version.getRealContentId();
        }
        // With no such saved version, this returns the latest committed id, or null when the
        // content service has no history.
        ContentHistory history = cs.getContentHistory(id, caller);
        return history != null ? history.getLatestCommittedId() : null;
    }

    /** The committed versions followed by the saved ones. */
    public synchronized ContentHistory loadContentHistory(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException
    {
        ContentHistory history = cs.getContentHistory(id, caller);
        List<Saved> s = saved.get(key(id));
        if (s == null) {
            return history;
        }
        List<VersionInfo> versions = new ArrayList<VersionInfo>();
        // A null history, as for content that exists only as a saved new content, leaves only the
        // saved versions.
        if (history != null) {
            for (VersionInfo v : history.getVersionInfos()) {
                versions.add(v);
            }
        }
        for (Saved each : s) {
            versions.add(each.version);
        }
        // Sorting by commit id puts saved versions after, or between, the committed ones in
        // version order.
        Collections.sort(versions, new Comparator<VersionInfo>() {
            public int compare(VersionInfo a, VersionInfo b)
            {
                return Long.valueOf(a.getRealContentId().getCommitId()).compareTo(b.getRealContentId().getCommitId());
            }
        });
        // The saved info is used only while its version is ahead of the committed one. latest is
        // called twice, and each call reads the history again.
        ContentInfo info = latest(id) != null ? latest(id).info : history;
        return new StdContentHistory(info, versions.toArray(new VersionInfo[versions.size()]));
    }

    /** The major is not needed: external ids are unique over all majors. */
    public ContentId translateExternalId(int major, String externalId, CMSubject caller)
        throws CMSServerException, CMSSecurityException
    {
        return cs.translateExternalId(externalId, caller);
    }

    public int countContentIdsBySearchExpression(SearchExpression searchExpr, CMSubject subject)
    {
        // The count runs the full search and takes the length of the result.
        return search(searchExpr, null).length;
    }

    public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr, CMSubject subject)
    {
        return search(searchExpr, null);
    }

    public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr, int limit, int offset, CMSubject subject)
    {
        // limit and offset are wrapped by SearchExpression.limit and handed to the executor with
        // the query.
        return search(searchExpr, (SearchExpression.Limit) SearchExpression.limit(limit, offset, searchExpr));
    }

    /** The committed versions that match, by TinyQueryExecutor (one per search: it keeps what it transformed). */
    protected com.dorvavia.cm.VersionedContentId[] search(SearchExpression searchExpr, SearchExpression.Limit limit)
    {
        // A new executor is made for each call, given the content service through its field and
        // reset before the expression is transformed.
        TinyQueryExecutor executor = new TinyQueryExecutor(cs.getPersistentStorage(), majorService, cs.getLockService());
        executor._contentService = cs;
        executor.reset();
        executor.transform(searchExpr);
        try {
            Collection ids = executor.executeQuery(null, limit);
            // The ids are returned as the client's VersionedContentId array; a SQLException
            // becomes a CMSServerException with code 50000.
            return (com.dorvavia.cm.VersionedContentId[]) ids.toArray(new com.dorvavia.cm.VersionedContentId[ids.size()]);
        } catch (SQLException e) {
            throw new CMSServerException(50000, "Search failed: " + searchExpr, e);
        }
    }

    public Object[] getSecurityChildren(ContentId inContentId, CMSubject subject)
        throws CMSServerException, CMSSecurityException
    {
        List<ContentId> found = new ArrayList<ContentId>();
        // Scans the latest committed versions without their data. A content whose security parent
        // has the same major and minor as inContentId, whatever the version, counts as a child.
        // Saved versions are not considered.
        for (ContentTransfer ct : latestCommitted(subject, false)) {
            ContentId parent = ct.getContentInfo().getSecurityId();
            if (parent != null && key(parent).equals(key(inContentId))) {
                found.add(ct.getContentInfo().getContentId());
            }
        }
        return clientIds(found);
    }

    /**
     * The contents that refer to inContentId (in groupName/name when given) by their latest committed version
     * (versionFlag LATEST_COMMITTED_VERSION), by their latest version, saved or committed (LATEST_VERSION), or by
     * any of their versions (any other flag).
     */
    public synchronized Object[] getReferringContentIds(ContentId inContentId, int versionFlag, String groupName,
                                                        String name, CMSubject subject)
        throws CMSServerException, CMSSecurityException
    {
        // Both latest flags read only each content's latest committed data; any other flag also
        // loads every other version and keeps those that load with status OK.
        boolean latestOnly = versionFlag == VersionedContentId.LATEST_COMMITTED_VERSION
            || versionFlag == VersionedContentId.LATEST_VERSION;
        Map<ContentId, List<ContentDataRead>> versions = new LinkedHashMap<ContentId, List<ContentDataRead>>();
        for (ContentTransfer ct : latestCommitted(subject, true)) {
            List<ContentDataRead> data = new ArrayList<ContentDataRead>();
            data.add(ct.getContentData());
            ContentHistory history = latestOnly ? null : cs.getContentHistory(ct.getContentInfo().getContentId(), subject);
            for (VersionInfo v : history != null ? history.getVersionInfos() : new VersionInfo[0]) {
                if (!v.getRealContentId().equals(ct.getRealContentId())) {
                    ContentTransfer older = cs.getContent(v.getRealContentId(), subject, false, false, true);
                    if (older.getStatusCode() == StatusCode.OK) {
                        data.add(older.getContentData());
                    }
                }
            }
            versions.put(key(ct.getContentInfo().getContentId()), data);
        }
        // the saved versions: a content's latest version, or more versions
        for (List<Saved> list : saved.values()) {
            // With a latest flag, only the last saved version of each content is taken.
            // LATEST_VERSION then replaces that content's committed data with it, because data is
            // reset whenever latestOnly is true. Other flags append every saved version to the
            // committed ones, and LATEST_COMMITTED_VERSION skips saved versions.
            for (Saved s : latestOnly ? list.subList(list.size() - 1, list.size()) : list) {
                if (versionFlag != VersionedContentId.LATEST_COMMITTED_VERSION) {
                    List<ContentDataRead> data = versions.get(key(s.info.getContentId()));
                    if (data == null || latestOnly) {
                        versions.put(key(s.info.getContentId()), data = new ArrayList<ContentDataRead>());
                    }
                    data.add(s.data);
                }
            }
        }
        List<ContentId> found = new ArrayList<ContentId>();
        // Each content is reported once, at its first referring version, in insertion order: the
        // committed scan first, then contents known only from saved versions.
        for (Map.Entry<ContentId, List<ContentDataRead>> content : versions.entrySet()) {
            for (ContentDataRead data : content.getValue()) {
                if (refers(data, inContentId, groupName, name)) {
                    found.add(content.getKey());
                    break;
                }
            }
        }
        return clientIds(found);
    }

    /** The ids as the client's ContentId, which the client casts the service's answers to. */
    protected static Object[] clientIds(List<ContentId> ids)
    {
        com.dorvavia.cm.ContentId[] clientIds = new com.dorvavia.cm.ContentId[ids.size()];
        for (int i = 0; i < clientIds.length; i++) {
            // The version is dropped, keeping only major and minor.
            clientIds[i] = new com.dorvavia.cm.ContentId(ids.get(i).getMajor(), ids.get(i).getMinor());
        }
        return clientIds;
    }

    /** True if data refers to inContentId in groupName/name, or anywhere when they are null. */
    protected static boolean refers(ContentDataRead data, ContentId inContentId, String groupName, String name)
    {
        // A null group or name means all reference groups or names of the data; a null array from
        // the data counts as empty.
        String[] groups = groupName != null ? new String[] { groupName } : data.getContentReferenceGroupNames();
        for (int g = 0; groups != null && g < groups.length; g++) {
            String[] names = name != null ? new String[] { name } : data.getContentReferenceNames(groups[g]);
            for (int n = 0; names != null && n < names.length; n++) {
                ContentId ref = data.getContentReference(groups[g], names[n]);
                // References match on major and minor only, so a reference to any version of
                // inContentId counts.
                if (ref != null && key(ref).equals(key(inContentId))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Scans the storage: the latest committed version of every content of the handled majors. */
    protected List<ContentTransfer> latestCommitted(CMSubject caller, boolean withData)
        throws CMSServerException, CMSSecurityException
    {
        List<ContentTransfer> result = new ArrayList<ContentTransfer>();
        for (MajorInfo major : majorService.getHandledMajors()) {
            int next;
            try {
                // readNextMinor bounds the scan to minors 0 through next - 1 of each handled
                // major, and an IOException aborts the whole scan.
                next = cs.getPersistentStorage().readNextMinor(major.getId());
            } catch (IOException e) {
                throw new CMSServerException(50000, e);
            }
            for (int minor = 0; minor < next; minor++) {
                ContentHistory history = cs.getContentHistory(new StdContentId(major.getId(), minor), caller);
                // Minors with no history or no committed version are skipped, as are contents
                // whose load does not return OK.
                if (history != null && history.getLatestCommittedId() != null) {
                    ContentTransfer ct = cs.getContent(history.getLatestCommittedId(), caller, true, false, withData);
                    if (ct.getStatusCode() == StatusCode.OK) {
                        result.add(ct);
                    }
                }
            }
        }
        return result;
    }
}
