/*
 * Client-side handle to one content item on the server. It holds a ContentTransfer snapshot and
 * hands most operations (versions, locks, tags, ACLs, metadata, workflow) to a
 * ClientContentContainer together with the current CMSubject. Reads use the snapshot when one is
 * loaded and otherwise ask the container. Edits go one of two ways: into a lazily made writable
 * StdContentData, which is sent by createTransferCommand only while the handle is dirty, or as
 * immediate single-field update commands saved through legacySave. update() installs a fresh
 * snapshot, drops the writable copy and, when the snapshot instance changes, the cached content
 * lists; dirty-state changes are routed through the container. Content lists are cached per group
 * name in a map, and every access synchronizes on that map.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.BranchInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReferenceDiff;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.GroupNameDataDiff;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.ContentListImpl;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.client.ServerRuntimeException;
import com.dorvavia.cm.client.WorkflowAwareContent;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.cm.client.impl.exceptions.LockException;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.workflow.WorkflowTransition;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentTransferCommand;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.ObjectNotFoundException;

/**
 * Content is the handle to a Content on a CMServer.
 */
public class ContentImpl extends ContentExtras implements WorkflowAwareContent {
    private static final String CLASS = ContentImpl.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Server snapshot of this content's info, version info and data, replaced by update.
     * getRealContentId dereferences it directly, so it must be set, by the public constructor or
     * by update, before most methods are called.
     */
    private ContentTransfer contentTransfer;

    final ClientContentContainer container;
    final CMServer cmServer;
    final CacheControl cacheControl;
    /**
     * Content lists cached by group name. Each access synchronizes on this map, and update clears
     * it whenever a different transfer instance is installed, so lists are rebuilt against the new
     * snapshot.
     */
    Map<String, ContentListImpl> contentLists;

    /**
     * Major id of the root department, read once at construction. getContentList compares this
     * content's major against it to choose the list group.
     */
    int departmentMajorId;

    /**
     * True while local edits in writableContentData are pending. createTransferCommand includes
     * that data only when this flag is set.
     */
    boolean isDirty;
    /**
     * Whether getContentData may hand out mutable data. update recomputes it: true for unversioned
     * content, or for a version whose committedBy is still null.
     */
    boolean isWritable;

    /**
     * Time of the last construction or update, used by getDataAge. It is volatile so that threads
     * reading the age see refreshes made on other threads.
     */
    volatile long latestUpdate;

    /**
     * Lazily created mutable copy of the content data. update resets it to null, which discards
     * any uncommitted local edits.
     */
    private StdContentData writableContentData;

    /**
     * Copies the server, cache control and root department major from the container and starts
     * clean. The snapshot is left unset here; the public constructor or update must supply it.
     */
    protected ContentImpl(ClientContentContainer container, boolean isWritable) {
        super(container);
        this.container = container;
        this.cmServer = container.getCMServer();
        this.cacheControl = container.getCacheControl();
        contentLists = new HashMap<String, ContentListImpl>();
        departmentMajorId = container.getRootDepartmentId().getMajor();
        isDirty = false;
        this.isWritable = isWritable;
    }

    /**
     * Installs the initial snapshot and stamps latestUpdate, so getDataAge starts near zero.
     */
    public ContentImpl(ClientContentContainer cmServer, ContentTransfer contentTransfer,
            boolean isWritable) {
        this(cmServer, isWritable);
        this.contentTransfer = contentTransfer;
        this.latestUpdate = System.currentTimeMillis();
    }

    @Override
    protected RealContentId getRealContentId() {
        return contentTransfer.getRealContentId();
    }

    /**
     * Prefers the version info carried in the snapshot, converted by the container for the caller,
     * and falls back to a container lookup by real id. Checked CMException is rethrown as
     * CMRuntimeException so this getter stays unchecked.
     */
    public VersionInfo getVersionInfo() throws CMRuntimeException {
        String methodName = "getVersionInfo";
        logger.entering(CLASS, "getVersionInfo");

        try {
            CMSubject caller = container.getCMSubject();

            RealContentId rcid = getRealContentId();

            return contentTransfer != null ?
                    container.createVersionInfo(contentTransfer.getVersionInfo(), caller) :
                    container.getVersionInfo(rcid, caller);
        } catch (CMException cme) {
            throw new CMRuntimeException("Unable to get version info", cme);
        } finally {
            logger.exiting(CLASS, "getVersionInfo");
        }
    }

    /**
     * Uses -1 as the "unknown" marker. The creation time comes from the snapshot's ContentInfo
     * when present; if there is no snapshot, or it reports -1, the commit id is scaled by 1000
     * instead, so commit id 1500 yields 1500000.
     */
    public long getContentCreationTime() {
        long creationTime = -1;

        ContentInfo info = getServiceContentInfo();

        if (info != null) {
            creationTime = info.getCreationTime();
        }

        // if the data has not been loaded, we get what we can...
        if (creationTime == -1) {
            // fall back to the commitId time
            creationTime = getRealContentId().getCommitId() * 1000;
        }

        return creationTime;
    }

    /**
     * Takes the creator string from the snapshot and wraps it as a UserId. If that is missing, it
     * falls back to the creator in getVersionInfo, which may mean a container call. It can still
     * return null when neither source has a creator.
     */
    public UserId getCreatedBy() {
        UserId by = null;

        ContentInfo info = getServiceContentInfo();

        if (info != null) {
            String c = info.getCreatedBy();
            if (c != null) {
                by = new UserId(c);
            }
        }

        if (by == null) {
            // fall back to the version info
            VersionInfo vi = getVersionInfo();
            if (vi != null) {
                by = vi.getCreatedBy();
            }
        }

        return by;
    }

    /**
     * Looks up the lock by major and minor only, through a StdContentId with no version, so the
     * lock found is the one for the content rather than for a single version. Security failures
     * become unchecked server exceptions.
     */
    public LockInfo getLockInfo() {
        ContentId id = getContentId();

        CMSubject caller = container.getCMSubject();

        try {
            StdContentId serviceContentId = new StdContentId(id.getMajor(), id.getMinor());

            com.dorvavia.service.cm.api.lock.LockInfo info = null;

            // An unavailable lock service is swallowed here. info stays null and the method
            // carries on as if no lock were held.
            try {
                info = container.getLockService().getLock(serviceContentId, caller);
            } catch (CMSServiceUnavailableException e) {
            }

            LockInfo retVal = null;

            if (info != null) {
                retVal = new LockInfo(ServiceUtilInternal.convertCMSubject(info.getLocker()), id, info
                        .getLockTimeoutTime());
            }

            // Unversioned content with no real lock gets a synthetic unversioned lock. Callers
            // such as assertLocked therefore always see lock info for unversioned content.
            if (retVal == null && isUnversionedContent()) {
                retVal = LockInfo.createUnversionedLock(new ContentId(getContentId()));
            }

            return retVal;
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createServerRuntimeException(e);
        }
    }

    /**
     * Keeps only the tags that point at this handle's commit id. That means a branch whose latest
     * or latest committed version equals the commit id, or any tag whose version equals it. With
     * commit id 17, a branch with latest 20 and latest committed 17 is kept, and a plain tag at
     * version 16 is dropped.
     */
    public TagInfo[] getAllTagInfos() {
        try {
            CMSubject caller = container.getCMSubject();

            List<TagInfo> versionTagInfo = new ArrayList<TagInfo>();

            RealContentId rcid = getRealContentId();

            long commitId = rcid.getCommitId();

            TagInfo[] tagInfos = container.getAllTagInfos(rcid, caller);

            for (int t = 0; t < tagInfos.length; t++) {
                BranchInfo bInfo = tagInfos[t] instanceof BranchInfo ? (BranchInfo) tagInfos[t]
                        : null;

                if ((bInfo != null && (bInfo.getLatestVersion() == commitId || bInfo
                        .getLatestCommittedVersion() == commitId))
                        || tagInfos[t].getVersion() == commitId) {
                    versionTagInfo.add(tagInfos[t]);
                }
            }

            return versionTagInfo.toArray(new TagInfo[versionTagInfo.size()]);
        } catch (CMSNotFoundException e) {
            return new TagInfo[0];
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createServerRuntimeException(e);
        }
    }

    /**
     * Requires the caller to hold the lock. If an ACL id is already attached, it is returned
     * unchanged, so repeated calls return the same id. Otherwise a new ACL is created for this
     * content's major with the caller as first owner, and setAclId saves it at once.
     */
    public AclId createAcl() throws CMException {
        logger.entering(CLASS, "createAcl");

        AclId retVal = null;

        try {
            try {
                assertLocked();

                CMSubject caller = container.getCMSubject();

                retVal = getAclId();

                if (retVal == null) {
                    UserId firstOwner = new UserId(caller.getPrincipal());

                    Acl acl = container.createNewAcl(getRealContentId().getMajor(), firstOwner);

                    retVal = acl.getAclId();

                    setAclId(retVal);
                }

                return retVal;
            } catch (RemoteException e) {
                throw ServiceUtilInternal.createServerRuntimeException(e);
            }
        } finally {
            logger.exiting(CLASS, "createAcl", retVal);
        }
    }

    /**
     * Requires the lock. It only detaches the ACL id from this content by saving a null id, and
     * does nothing when no id is attached.
     */
    public void removeAcl() throws CMException {
        logger.entering(CLASS, "removeAcl");

        try {
            assertLocked();

            AclId aclId = getAclId();

            if (aclId != null) {
                setAclId(null);
            }
        } finally {
            logger.exiting(CLASS, "removeAcl");
        }
    }

    /**
     * Checks permission on the content id using the caller reported by cmServer, not the container
     * subject that most other methods use. Checked failures are rethrown unchecked.
     */
    public boolean checkPermission(String permission, boolean checkSessionKey) {
        String methodName = "checkPermission";
        logger.entering(CLASS, "checkPermission");
        try {
            return container.checkPermission(getContentId(), permission, checkSessionKey,
                    cmServer.getCurrentCaller());
        } catch (CMException e) {
            throw ServiceUtilInternal.createServerRuntimeException(e);
        } finally {
            logger.exiting(CLASS, "checkPermission");
        }
    }

    /**
     * Uses the template stored on the content. When there is none, it uses the container's default
     * template for this content's major, so a null result means neither exists. A not-found
     * service error becomes a finder exception.
     */
    public ContentId getInputTemplateId() throws CMException {
        String methodName = "getInputTemplateId";

        logger.entering(CLASS, "getInputTemplateId");

        ContentId inputTemplateId = null;

        try {
            try {
                inputTemplateId = super.getInputTemplateId();

                if (inputTemplateId == null) {
                    inputTemplateId = ServiceUtilInternal.convertContentId(container
                            .getMajorDefaultInputTemplate(getContentId().getMajor()));
                }

                return inputTemplateId;
            } catch (CMSNotFoundException e) {
                throw ServiceUtilInternal.createFinderException(e);
            }
        } finally {
            logger.exiting(CLASS, "getInputTemplateId", inputTemplateId);
        }
    }

    public ContentId[] getReferringContentIds(int versionFlag, String groupName, String name)
            throws CMException {
        // Delegates to the server with the full versioned content id.
        return cmServer.getReferringContentIds(getContentId(), versionFlag, groupName, name);
    }

    /**
     * Maps the service exceptions thrown by clearCache(CMSubject) onto the client's checked
     * CMException types.
     */
    public void clearCache() throws CMException {
        String methodName = "clearCache";

        logger.entering(CLASS, "clearCache");

        try {
            CMSubject caller = container.getCMSubject();

            clearCache(caller);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSServiceUnavailableException e) {
            throw new CMException(e);
        } finally {
            logger.exiting(CLASS, "clearCache");
        }
    }

    /**
     * Unversioned content first has the container sync its cache. Then the current transfer is
     * fetched again and passed to update. That always drops writableContentData, and it also
     * resets writability and cached lists when a new transfer instance comes back.
     */
    public void clearCache(CMSubject caller) throws CMSSecurityException, CMSNotFoundException,
            CMSServiceUnavailableException {

        RealContentId rcid = getRealContentId();

        if (isUnversionedContent()) {
            container.syncCache(rcid, caller);
        }

        update(container.getContentTransfer(rcid, caller), caller);
    }

    public VersionedContentId[] remove() throws CMException {
        // Delegates removal of this content version to the container and returns the ids it
        // reports.
        CMSubject caller = container.getCMSubject();

        return container.removeContentVersion(getContentId(), caller);
    }

    public void lock() throws CMException {
        // -1 means "default timeout", which the overload maps to 0.
        lock(-1);
    }

    /**
     * Locks the specific version held by this handle. A timeout of -1 is turned into 0 before it
     * reaches the container.
     */
    public void lock(long expireTimeoutMillis) throws CMException {
        VersionedContentId contentId = getContentId();

        // map the default timeout of -1 to 0
        if (expireTimeoutMillis == -1) {
            expireTimeoutMillis = 0l;
        }

        CMSubject caller = container.getCMSubject();

        container.lock(contentId, contentId.getVersion(), expireTimeoutMillis, caller);
    }

    public void lockMetaData() throws CMException {
        lockMetaData(-1);
    }

    /**
     * Passes version -1 instead of this handle's version. The timeout is handed to the container
     * as given, without the -1 to 0 mapping that lock applies.
     */
    public void lockMetaData(long expireTimeoutMillis) throws CMException {
        CMSubject caller = container.getCMSubject();

        container.lock(getContentId(), -1, expireTimeoutMillis, caller);
    }

    public void unlock() throws CMException {
        CMSubject caller = container.getCMSubject();

        container.unlock(getContentId(), caller);
    }

    /**
     * Asks the container to release the lock through forceUnlock, where unlock uses the plain
     * unlock call.
     */
    public void forcedUnlock() throws CMException {
        CMSubject caller = container.getCMSubject();

        container.forceUnlock(getContentId(), caller);
    }

    /**
     * Builds on getLockInfo, so unversioned content satisfies this check through its synthetic
     * lock.
     */
    public void assertLocked() throws CMException {
        ServiceUtilInternal.assertLocked(getLockInfo(), getContentId(), container.getCMSubject());
    }

    public void commit() throws CMException {
        String methodName = "commit";

        logger.entering(CLASS, "commit");

        try {
            CMSubject caller = container.getCMSubject();

            // Commits through the container as a one-element batch. An EJBFinderException is
            // turned unchecked by makeUnchecked, which reuses a ServerRuntimeException cause when
            // there is one.
            container.commitContents(new ContentImpl[] { this }, caller);
        } catch (EJBFinderException e) {
            throw makeUnchecked(e);
        } finally {
            logger.exiting(CLASS, "commit");
        }
    }

    public void flushCache() throws CMException {
        String methodName = "flushCache";

        logger.entering(CLASS, "flushCache");

        try {
            CMSubject caller = container.getCMSubject();

            // Lock conflicts become LockException, missing content becomes a finder exception, and
            // security errors become permission denied.
            container.flushCachedContent(this, caller);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, "flushCache");
        }
    }

    /**
     * Metadata components are read straight from the legacy service by the unversioned content id
     * taken from the real id. The snapshot and any local writable data are not consulted.
     */
    public String getMetaDataComponent(String groupName, String name) throws CMException {
        try {
            return container.getLegacyService().getContentMetaDataComponent(
                    getRealContentId().getContentId(), groupName, name, container.getCMSubject());
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    public String[] getMetaDataComponentNames(String groupName) throws CMException {
        try {
            return container.getLegacyService().getContentMetaDataComponentNames(
                    getRealContentId().getContentId(), groupName, container.getCMSubject());
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    public String[] getMetaDataComponentGroupNames() throws CMException {
        try {
            return container.getLegacyService().getContentMetaDataComponentGroupNames(
                    getRealContentId().getContentId(), container.getCMSubject());
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    /**
     * Writes immediately through the legacy service rather than into writableContentData. It does
     * not call afterSet, so the handle is not marked dirty. A lock conflict is mapped to
     * LockException.
     */
    public void setMetaDataComponent(String groupName, String name, String value)
            throws CMException {
        try {
            container.getLegacyService().setContentMetaDataComponent(
                    getRealContentId().getContentId(), groupName, name, value,
                    container.getCMSubject());
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        }
    }

    public int getLatestCommittedVersion() {
        // Reads from the container's ContentInfo, not from the snapshot.
        return getContentInfo().getLatestCommittedVersion();
    }

    /**
     * Answers from the snapshot when one is loaded. Otherwise it loads ContentInfo from the
     * container on every call, with no caching.
     */
    public boolean isUnversionedContent() {
        try {
            boolean retVal = false;

            ContentInfo info = getServiceContentInfo();

            if (info != null) {
                retVal = !info.isVersionedContent();

                return retVal;
            } else {
                return !loadContentInfo(container.getCMSubject()).isVersionedContent();
            }
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createServerRuntimeException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createServerRuntimeException(e);
        }
    }

    public ContentList getContentList() throws CMException {
        String groupName;

        // The root department's major uses the "dorvavia.Department" list; every other major uses
        // "dorvavia.Toc".
        if (getContentId().getMajor() == departmentMajorId) {
            groupName = "dorvavia.Department";
        } else {
            groupName = "dorvavia.Toc";
        }

        return getContentList(groupName);
    }

    /**
     * Creates one list per group name on first request, using the writability this handle has at
     * that moment. update clears the map when the transfer changes, so later lists pick up the new
     * writability.
     */
    public ContentList getContentList(String groupName) throws CMException {
        synchronized (contentLists) {
            ContentListImpl retVal = contentLists.get(groupName);

            if (retVal == null) {
                retVal = new ContentListImpl(this, cmServer, groupName, isWritable);

                contentLists.put(groupName, retVal);
            }

            return retVal;
        }
    }

    /**
     * Returns the union of the content's own "dorvavia.ContentLists" names and the input
     * template's "dorvavia.InputTemplate.ContentLists" names. Duplicates collapse and order is not
     * kept.
     */
    public String[] getAvailableContentListNames() throws CMException {
        String methodName = "getAvailableContentListNames";
        logger.entering(CLASS, "getAvailableContentListNames");
        try {
            // Starts empty so that a content without an input template contributes no names to the
            // union.
            String[] inputTemplateListNames = new String[0];

            ContentId inputTemplateId = getInputTemplateId();

            if (inputTemplateId != null) {
                // The template is fetched as a separate content from the server before its list
                // names are read.
                ContentRead inputTemplate = cmServer.getContent(inputTemplateId);

                inputTemplateListNames = inputTemplate
                        .getComponentNames("dorvavia.InputTemplate.ContentLists");
            }

            String[] contentListNames = getComponentNames("dorvavia.ContentLists");

            HashSet<String> names = new HashSet<String>();

            names.addAll(Arrays.asList(contentListNames));
            names.addAll(Arrays.asList(inputTemplateListNames));

            return names.toArray(new String[names.size()]);
        } finally {
            logger.exiting(CLASS, "getAvailableContentListNames");
        }
    }

    public WorkflowInfo getWorkflowInfo() {
        try {
            CMSubject caller = container.getCMSubject();

            // Delegates to the container and rethrows checked failures as CMRuntimeException.
            return container.getContentWorkflowInfo(getContentId(), caller);
        } catch (CMException cme) {
            throw new CMRuntimeException(cme);
        }
    }

    public com.dorvavia.cm.ContentInfo getContentInfo() {
        try {
            CMSubject caller = container.getCMSubject();

            return container.getContentInfo(getContentId(), caller);
        } catch (CMException cme) {
            throw new CMRuntimeException(cme);
        }
    }

    /**
     * Only the root department returns null. Any other content returns its stored security id, and
     * when none is stored the root department is its effective parent.
     */
    public ContentId getSecurityParentId() {
        logger.entering(CLASS, "getSecurityParentId");

        ContentId result = null;

        try {
            try {
                if (getContentId().equalsIgnoreVersion(getRootDepartmentId())) {
                    // The root department does not have a security parent.
                    result = null;
                } else {
                    CMSubject caller = container.getCMSubject();

                    ContentInfo info = loadContentInfo(caller);

                    result = ServiceUtilInternal.convertContentId(info.getSecurityId());

                    if (result == null) {
                        result = getRootDepartmentId();
                    }
                }

                return result;
            } catch (CMSNotFoundException e) {
                throw ServiceUtilInternal.createServerRuntimeException(e);
            } catch (CMSSecurityException e) {
                throw ServiceUtilInternal.createServerRuntimeException(e);
            }
        } finally {
            logger.exiting(CLASS, "getSecurityParentId", result);
        }
    }

    /**
     * Always loads fresh ContentInfo from the container rather than the snapshot, so an ACL id
     * saved through setAclId is visible right away.
     */
    public AclId getAclId() {
        logger.entering(CLASS, "getAclId");

        AclId result = null;

        try {
            com.dorvavia.service.cm.api.ContentId aclIdRef = null;

            CMSubject caller = container.getCMSubject();

            ContentInfo info = loadContentInfo(caller);

            aclIdRef = info.getAclId();

            result = ServiceUtilInternal.convertAclId(aclIdRef);

            return result;
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createServerRuntimeException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createServerRuntimeException(e);
        } finally {
            logger.exiting(CLASS, "getAclId", result);
        }
    }

    /**
     * Returns null when no external id is stored. Otherwise it builds an ExternalContentId
     * carrying this handle's major, minor and version together with the external string.
     */
    public ExternalContentId getExternalId() throws CMException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getExternalId");
        }

        ExternalContentId result = null;

        try {
            try {
                String externalId = null;

                CMSubject caller = container.getCMSubject();

                ContentInfo info = loadContentInfo(caller);

                if (info != null) {
                    externalId = info.getExternalId();
                }

                if (externalId != null) {
                    ContentId id = getContentId();

                    result = new ExternalContentId(id.getMajor(), id.getMinor(),
                            ((VersionedContentId) id).getVersion(), externalId);
                }

                return result;
            } catch (CMSNotFoundException e) {
                throw ServiceUtilInternal.createServerRuntimeException(e);
            } catch (CMSSecurityException e) {
                throw ServiceUtilInternal.createPermissionDeniedException(e);
            }
        } finally {
            logger.exiting(CLASS, "getExternalId", result);
        }
    }

    /**
     * Order matters here. It checks the lock, resolves an external id, refuses this content
     * itself, refuses the root department, maps null to the root department, skips when unchanged,
     * checks for a parent loop, saves, and then clears cached permissions.
     */
    public void setSecurityParentId(ContentId securityParentId) throws CMException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setSecurityParentId", securityParentId);
        }

        try {
            CMSubject caller = container.getCMSubject();

            assertLocked();
            securityParentId = makeRefStorable(securityParentId, caller);

            VersionedContentId contentId = getContentId();

            if (contentId.equalsIgnoreVersion(securityParentId)) {
                throw ServiceUtilInternal
                        .createNewPermissionDeniedException("Can't set security parent to content's own ContentId");
            }

            if (contentId.equalsIgnoreVersion(getRootDepartmentId())) {
                throw ServiceUtilInternal
                        .createNewPermissionDeniedException("Can't set security parent on root department");
            }

            if (securityParentId != null) {
                securityParentId = new ContentId(securityParentId);
            } else {
                securityParentId = getRootDepartmentId();
            }

            com.dorvavia.service.cm.api.ContentId oldValue = loadContentInfo(caller).getSecurityId();

            // The comparison uses major and minor only, so version differences are ignored. A
            // stored 2.100 and a new 2.100.5 count as equal, and nothing is saved. A stored null
            // against a new root department id does differ, so a save happens.
            if ((oldValue == null && securityParentId == null) ||
                    (oldValue != null && securityParentId != null &&
                            oldValue.getMajor() == securityParentId.getMajor() && oldValue
                            .getMinor() == securityParentId.getMinor())) {
                // setting security parent to the same value - ignore.
                return;
            }

            // The detector signals a loop with IllegalArgumentException. That is rethrown as
            // OperationNotAllowedException with the message key the client uses for security
            // parent loops.
            ParentLoopDetector securityParentLoopDetector = new ParentLoopDetector(cmServer);

            try {
                securityParentLoopDetector.detectSecurityParentLoop(getContentId(), securityParentId);

            } catch (IllegalArgumentException e) {
                throw new OperationNotAllowedException(e.getMessage(), "cm.msg.SecurityParentLoop", e);
            }

            // Only the security id is set on the empty command, so no other field or data is sent.
            ContentTransferCommand command = createEmptyTransferCommand();
            command.setSecurityId(ServiceUtilInternal.convertContentId(securityParentId));

            container.legacySave(command, caller);

            // Drops cached permission results for this content once the new parent is saved.
            clearPermissionCache();

        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, "setSecurityParentId");
        }
    }

    /**
     * Requires the lock. The ACL id is sent as a StdContentId with major 0 and the ACL's int as
     * minor, so ACL 37 goes out as 0.37; null clears it. The change is saved immediately through
     * legacySave rather than waiting for commit.
     */
    void setAclId(AclId aclId) throws CMException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setAclId", aclId);
        }

        try {
            assertLocked();

            CMSubject caller = container.getCMSubject();

            com.dorvavia.service.cm.api.ContentId aclIdRef;

            if (aclId == null) {
                aclIdRef = null;
            } else {
                aclIdRef = new StdContentId(0, aclId.getAclIdInt());
            }

            ContentTransferCommand command = createEmptyTransferCommand();
            command.setAclId(aclIdRef);

            container.legacySave(command, caller);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, "setAclId");
        }
    }

    /**
     * Requires the lock and saves the external id immediately in its own update command. A null
     * value is passed through unchanged.
     */
    public void setExternalId(String externalId) throws CMException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setExternalId", externalId);
        }

        try {
            assertLocked();

            CMSubject caller = container.getCMSubject();

            ContentTransferCommand command = createEmptyTransferCommand();
            command.setExternalId(externalId);

            container.legacySave(command, caller);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, "setExternalId");
        }
    }

    /**
     * Only the first edit notifies the container. Later edits find the handle already dirty and
     * skip the call.
     */
    @Override
    protected void afterSet(CMSubject caller) throws CMException {
        if (!isDirty()) {
            container.markAsDirty(this, caller);
        }
    }

    boolean isDirty() {
        return isDirty;
    }

    /**
     * Flips the flag only. afterSet and update go through the container instead of calling these
     * methods directly.
     */
    void markAsDirty() {
        isDirty = true;
    }

    void markAsClean() {
        isDirty = false;
    }

    /**
     * Uses this content's real id as both base and target and attaches no data. Only the fields
     * set on the command afterwards, such as the security id, ACL id or external id, are sent.
     */
    ContentTransferCommand createEmptyTransferCommand() {
        return StdContentTransferCommand.createUpdateCommand(getRealContentId(),
                getRealContentId(), null);
    }

    @Override
    ContentTransferCommand getContentTransferCommand() {
        // Builds the full commit command from the current snapshot, including local data only when
        // dirty.
        return createTransferCommand(contentTransfer);
    }

    /**
     * Returns null when no snapshot is loaded; callers such as isUnversionedContent then fall back
     * to the container.
     */
    ContentInfo getServiceContentInfo() {
        if (contentTransfer != null) {
            return contentTransfer.getContentInfo();
        } else {
            return null;
        }
    }

    ContentTransfer getContentTransfer() {
        return contentTransfer;
    }

    RealContentId getLatestCommittedId() {
        // Requires a loaded snapshot.
        return contentTransfer.getContentInfo().getLatestCommittedId();
    }

    /**
     * A null transfer is ignored entirely. Any non-null one discards writableContentData, even the
     * same instance. Only a different instance replaces the snapshot, recomputes isWritable
     * (unversioned, or committedBy still null) and empties the content list cache. The timestamp
     * is refreshed and a dirty handle is marked clean through the container.
     */
    void update(ContentTransfer contentTransfer, CMSubject caller) {
        if (contentTransfer != null) {
            this.writableContentData = null;

            if (this.contentTransfer != contentTransfer) {
                this.contentTransfer = contentTransfer;

                this.isWritable = !contentTransfer.getContentInfo().isVersionedContent() ||
                        contentTransfer.getVersionInfo().getCommittedBy() == null;

                synchronized (contentLists) {
                    contentLists.clear();
                }
            }

            latestUpdate = System.currentTimeMillis();

            if (isDirty()) {
                container.markAsClean(this, caller);
            }
        }
    }

    @Override
    public void setContentReference(String groupName, String name, ContentId ref)
            throws CMException {
        // After the reference is stored, only the cached list for the affected group is
        // invalidated, so other groups keep their cached state.
        super.setContentReference(groupName, name, ref);

        synchronized (contentLists) {
            ContentListImpl contentList = contentLists.get(groupName);

            if (contentList != null) {
                contentList.clearCache();
            }
        }
    }

    @Override
    public void setContentReferences(ContentReferenceDiff diff) throws CMException {
        super.setContentReferences(diff);

        // Distinct group names are collected first, so each affected cached list is cleared only
        // once even when the diff touches many names in the same group.
        HashSet<String> affectedGroups = new HashSet<String>();

        Iterator<Map.Entry<GroupNameDataDiff.GroupNameKey, ContentId>> iterator = diff.getEntries();

        while (iterator.hasNext()) {
            Map.Entry<GroupNameDataDiff.GroupNameKey, ContentId> entry = iterator.next();

            GroupNameDataDiff.GroupNameKey groupNameKey = entry.getKey();

            affectedGroups.add(groupNameKey.getGroupName());
        }

        synchronized (contentLists) {
            for (String groupName : affectedGroups) {
                ContentListImpl contentList = contentLists.get(groupName);

                if (contentList != null) {
                    contentList.clearCache();
                }
            }
        }
    }

    long getDataAge() {
        // Milliseconds since construction or the last update.
        return System.currentTimeMillis() - latestUpdate;
    }

    @Override
    public ContentDataRead getContentDataRead() {
        // Precedence is the local writable copy, then the snapshot's data, then a new empty
        // StdContentData. The last case lets readers see empty data instead of null. A snapshot
        // must be loaded whenever there is no writable copy.
        return writableContentData != null ? writableContentData :
                contentTransfer.getContentData() != null ? contentTransfer.getContentData() :
                        new StdContentData();
    }

    @Override
    ContentData getContentData() throws CMException {
        // Read-only handles refuse to hand out mutable data by throwing LockException with code 2,
        // which wraps the server-side lock exception.
        if (!isWritable) {
            throw new LockException(new com.dorvavia.ejb.cm.LockException(
                    "Can not write to read-only content"), 2);
        }

        // The first write request copies the current read view. Later calls return that same
        // object, so all edits pile up in one copy until update discards it.
        if (writableContentData == null) {
            writableContentData = new StdContentData(getContentDataRead());
        }

        return writableContentData;
    }

    ContentTransferCommand createTransferCommand(ContentTransfer contentTransfer) {
        // The base is the latest committed id and the target is this snapshot's real id. Data is
        // attached only while dirty, so a clean handle sends metadata without content data.
        return StdContentTransferCommand.createUpdateCommand(
                contentTransfer.getContentInfo().getLatestCommittedId(),
                contentTransfer.getRealContentId(), isDirty ? writableContentData : null);
    }

    @Override
    boolean isReadOnly() {
        return !isWritable;
    }

    @Override
    protected final IdFactory getIdFactory() {
        return container.getIdFactory();
    }

    protected final ContentService getContentService() {
        return container.getContentService();
    }

    @Override
    protected final FileService getFileService() {
        return container.getFileService();
    }

    protected ContentInfo loadContentInfo(CMSubject caller) throws CMSSecurityException,
            CMSNotFoundException {
        return container.loadContentInfo(getRealContentId(), caller);
    }

    @Override
    public CMSubject getCMSubject() {
        return container.getCMSubject();
    }

    /**
     * External ids are resolved to stored content ids, and an unknown external id raises a
     * CMException wrapping ObjectNotFoundException. Any other id, including null, is returned as
     * it is.
     */
    @Override
    ContentId makeRefStorable(ContentId contentId, CMSubject caller) throws CMException {
        ContentId resolvedId = contentId;

        if (contentId != null && contentId instanceof ExternalContentId) {
            resolvedId = container.findContentIdByExternalId((ExternalContentId) contentId, caller);

            if (resolvedId == null) {
                throw new CMException(new ObjectNotFoundException("No content with externalId="
                        + contentId));
            }
        }

        return resolvedId;
    }

    void clearPermissionCache() {
        cacheControl.clearPermissionCache(getContentId());
    }

    /**
     * Reuses a ServerRuntimeException found as the cause, so it is not wrapped twice. Anything
     * else is wrapped in a new one.
     */
    RuntimeException makeUnchecked(Exception e) {
        Throwable cause = e.getCause();

        if (cause instanceof ServerRuntimeException) {
            return (ServerRuntimeException) cause;
        } else {
            return new ServerRuntimeException(e);
        }
    }

    /**
     * Delegates to the container and returns null when it reports no workflow.
     */
    public VersionedContentId getWorkflowId() throws CMException {
        String methodName = "getWorkflowId";

        logger.entering(CLASS, "getWorkflowId");

        VersionedContentId result = null;

        try {
            CMSubject caller = container.getCMSubject();
            result = container.getWorkflowId(getContentId(), caller);
            return result;
        } finally {
            logger.exiting(CLASS, "getWorkflowId", result);
        }
    }

    public void setWorkflowId(VersionedContentId workflowId) throws CMException {
        String methodName = "setWorkflowId";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setWorkflowId", workflowId);
        }

        try {
            CMSubject caller = container.getCMSubject();
            // The workflow id is stored through the container directly, not through a transfer
            // command.
            container.setWorkflowId(getContentId(), workflowId, caller);
        } finally {
            logger.exiting(CLASS, "setWorkflowId");
        }
    }

    public WorkflowState getWorkflowState() throws CMException {
        String methodName = "getWorkflowState";

        logger.entering(CLASS, "getWorkflowState");

        try {
            CMSubject caller = container.getCMSubject();
            return container.getWorkflowState(getContentId(), caller);
        } finally {
            logger.exiting(CLASS, "getWorkflowState");
        }
    }

    /**
     * Returns the workflow actions for the current state of this content that the caller is
     * permitted to perform. Returns an empty array if the content has no workflow.
     */
    public WorkflowAction[] getWorkflowActions() throws CMException {
        String methodName = "getWorkflowActions";
        logger.entering(CLASS, "getWorkflowActions");
        // The initial empty array is both the no-workflow result and the toArray target. The
        // returned array therefore has exactly as many elements as actions that pass the check.
        WorkflowAction[] retVal = new WorkflowAction[0];
        try {
            CMSubject caller = container.getCMSubject();
            VersionedContentId workflowId = getWorkflowId();

            if (workflowId != null) {
                WorkflowAction[] allActions = container
                        .getWorkflowActions(getContentId(), caller);

                // Filter out actions where the current caller doesn't have
                // permission.

                ArrayList<WorkflowAction> actions = new ArrayList<WorkflowAction>();
                int count = allActions.length;
                for (int i = 0; i < count; i++) {
                    WorkflowAction action = allActions[i];

                    // Each action passes only if workflowCheckPermission allows it against the
                    // workflow content.
                    if (workflowCheckPermission(action, workflowId)) {
                        actions.add(action);
                    }
                }

                retVal = actions.toArray(retVal);
            }
            return retVal;
        } finally {
            logger.exiting(CLASS, "getWorkflowActions", retVal);
        }
    }

    public void doWorkflowAction(WorkflowAction action) throws CMException {
        String methodName = "doWorkflowAction";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "doWorkflowAction", action);
        }
        try {
            CMSubject caller = container.getCMSubject();
            VersionedContentId workflowId = getWorkflowId();
            // The same permission rule that filters getWorkflowActions is enforced again before
            // the action runs. An action the caller could not see cannot be executed directly
            // either.
            if (!workflowCheckPermission(action, workflowId)) {
                throw ServiceUtilInternal
                        .createNewPermissionDeniedException("Not permitted to execute action "
                                + action.getName());
            }
            container.doWorkflowAction(getContentId(), action, caller);
        } finally {
            logger.exiting(CLASS, "doWorkflowAction");
        }
    }

    /**
     * Only WorkflowTransition actions that name a permission are checked; every other action is
     * allowed. The check runs against the workflow's content id, not this content, with the
     * session key check turned on.
     */
    private boolean workflowCheckPermission(WorkflowAction action, VersionedContentId workflowId)
            throws CMException {
        boolean retVal = true;
        if (action instanceof WorkflowTransition) {
            WorkflowTransition transition = (WorkflowTransition) action;
            String permission = transition.getPermission();
            if (permission != null) {
                retVal = cmServer.checkPermission(workflowId, permission, true);
            }
        }
        return retVal;
    }
}
