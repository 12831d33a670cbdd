/*
 * Adapts a service-level content repository to the client CM API. Most public methods turn client
 * ids (versioned, external, tag or plain content ids) into service ids, call a repository
 * operation through the inherited helpers, and map CMSNotFoundException, CMSSecurityException,
 * CMSConflictException and server exceptions to finder, permission-denied, lock or CMException
 * types through ServiceUtilInternal. Symbolic versions are turned into concrete versions by
 * translateSymbolicContentIdInternal before most calls. Permission answers go through a cache held
 * by this instance, locked on the cache object, and are worked out by walking security parents up
 * to the root department. Content creation and commit take locks and release them through
 * lockCleanUp when they fail.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.BranchInfo;
import com.dorvavia.cm.ContentHistory;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagContentId;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ImportVersionedContentId;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.client.ServerRuntimeException;
import com.dorvavia.cm.client.WorkflowActionFailedException;
import com.dorvavia.cm.client.impl.ContentHistoryImpl;
import com.dorvavia.cm.client.impl.ContentInfoImpl;
import com.dorvavia.cm.client.impl.VersionInfoImpl;
import com.dorvavia.cm.client.impl.WorkflowInfoImpl;
import com.dorvavia.cm.client.impl.exceptions.EJBCreateException;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.cm.client.impl.exceptions.ServiceUnavailableFinderException;
import com.dorvavia.cm.client.impl.exceptions.ServiceUnavailableServerRuntimeException;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.client.impl.server2client.CallerUtil;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.ejb.cm.ContentPermissionCache;
import com.dorvavia.service.cm.api.CMSAssertionFailedException;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.legacy.VersionWorkflowInfo;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.ServiceUnavailableRemoteException;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

/**
 * Wraps the service content repository and delegates to it, converting the
 * service API exceptions that are thrown into client API exceptions.
 */
public class ClientCMServerServiceWrapperImpl extends ClientCMServerServiceWrapperBase {
    /**
     * Passed as the source class to every logger.entering, exiting and logp call in this class.
     */
    private final static String CLASS = ClientCMServerServiceWrapperImpl.class
            .getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Both this field and cacheControl are set from the same wrapper object passed to the
     * constructor.
     */
    final CMServer cmServer;
    final CacheControl cacheControl;
    final DelegatingUserServerHandler delegatingUserServerHandler;
    /**
     * Version that toVersionedContentId gives a plain content id when the current thread's
     * latestContentIdMap has no entry for it.
     */
    final int defaultVersion;
    final boolean allowContentCreationWithExplicitVersion;
    /**
     * Holds permission answers ("ACCEPT_FOR_ALL", "ACCEPT_FOR_USER", "DENIED") under keys from
     * ContentPermissionCache.makeKey. Every read and write in this class synchronizes on this
     * object, so new access code must do the same.
     */
    final ContentPermissionCache permissionCache;
    /**
     * Consulted only when a permission lookup fails with ServiceUnavailableFinderException; its
     * answer is returned without being cached.
     */
    final DisconnectedPermission permissionWhenDisconnected;

    /**
     * Per-thread map from an unversioned content id to the versioned id that toVersionedContentId
     * should use for it. It is static and public, so it is shared by every instance, and each
     * thread sees only its own map; a thread that never sets one gets null and the default
     * version.
     */
    public static final DisposableThreadLocal<Map<ContentId, VersionedContentId>> latestContentIdMap =
        new DisposableThreadLocal<Map<ContentId, VersionedContentId>>();

    /**
     * Used by getUserServer(int) only when no delegating handler was supplied.
     */
    protected final UserServer userServer;

    /**
     * The wrapper serves both as the CMServer and as the CacheControl this class hands out, and
     * the permission cache is created here with the given maximum cache time.
     */
    public ClientCMServerServiceWrapperImpl(ClientCMServerServiceWrapper wrapper,
            ContentRepository repository, UserServer userServer,
            DelegatingUserServerHandler delegatingUserServerHandler,
            int defaultVersion, long maxPermissionCacheTime,
            DisconnectedPermission permissionWhenDisconnected) {
        super(repository);
        this.cmServer = wrapper;
        this.cacheControl = wrapper;
        this.delegatingUserServerHandler = delegatingUserServerHandler;
        this.userServer = userServer;
        this.defaultVersion = defaultVersion;
        this.allowContentCreationWithExplicitVersion = false;
        this.permissionCache = new ContentPermissionCache(maxPermissionCacheTime);
        this.permissionWhenDisconnected = permissionWhenDisconnected;
    }

    @Override
    public ContentId getRootDepartmentId() {
        // Both the permission fallback for missing content and getDefaultSecurityParentId compare
        // against this id, ignoring versions.
        return this.rootDepartmentId;
    }

    @Override
    public CacheControl getCacheControl() {
        return cacheControl;
    }

    @Override
    public CMServer getCMServer() {
        return cmServer;
    }

    @Override
    public UserServer getUserServer() {
        return userServer;
    }

    /**
     * Finds the _security parent_ of the userdata object of this caller.
     * This will normally be the public department, but in extreme cases is might be somewhere deeper in the tree.<p>
     *
     * If this caller is not logged in, returns null.
     *
     * @param caller
     */
    ContentId getUserDataSecurityParent(CMSubject caller) throws CMException {
        // Stays null when the caller has no public credentials, has no principal, or its userdata
        // content cannot be read.
        ContentId retVal = null;
        if (caller.getPublicCredentials() != null) {
            // caller is logged in, find the corresponding userdata object.

            // Get userId
            String userIdString = caller.getPrincipal();

            if (userIdString != null) {
                // Find the userdata object by its external id.
                ExternalContentId userDataExternalId
                        = new ExternalContentId(userIdString);
                // The principal string is used as the external id. findContentIdByExternalId
                // returns null instead of throwing when nothing matches, so the null case is
                // turned into a finder exception here.
                ContentId userDataContentId = findContentIdByExternalId(userDataExternalId, caller);
                if (userDataContentId == null)
                    throw ServiceUtilInternal.createNewFinderException("No content with externalId="
                            + userDataExternalId);

                // Find the security parent of the latest committed of this content.
                try {
                    // Reads the info of version -6 of the userdata content; only its security
                    // parent is used.
                    ContentInfo contentInfo = getContentInfo(
                            userDataContentId.getOtherVersionId(-6),
                            caller);
                    retVal = contentInfo.getSecurityParentId();
                } catch (ContentOperationFailedException e) {
                    // The userdata object could not be read; no security parent.
                }
            }
        }
        return retVal;
    }

    @Override
    public ContentImpl getContent(VersionedContentId contentId, CMSubject caller)
            throws CMException {
        // Version -1 is rejected with an unchecked UnsupportedOperationException, which the catch
        // clauses below do not map. Other ids are resolved to a concrete version first, so
        // convertVersionedContentId never receives a symbolic version.
        try {
            if (contentId.getVersion() == -1) {
                throw new UnsupportedOperationException("Can not get ContentMetaData any more");
            }

            // Resolve symbolic content ID:s //
            contentId = resolveSymbolicContentId(contentId, caller);

            // Create a real content ID.
            RealContentId realContentId = ServiceUtilInternal.convertVersionedContentId(contentId);
            // Perform get content sub.
            return getContentSub(realContentId, caller);
        } catch (CMSNotFoundException e) {
            // A content or version missing in the repository surfaces to the client as a finder
            // exception.
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    public int getMajorByName(String name) throws CMException {
        // A missing major gives a finder exception here, while getMajorInfo reports the same case
        // as ContentOperationFailedException.
        MajorInfo info = getMajorByNameSub(name);
        if (info == null) {
            throw ServiceUtilInternal.createNewFinderException("No major with name " + name + " found");
        }
        return info.getId();
    }

    public com.dorvavia.cm.MajorInfo[] getHandledMajors() {
        MajorInfo[] serviceMajorInfos = getHandledMajorsSub();
        // Converts each service MajorInfo to the client type, keeping the order of the
        // repository's array.
        int length = serviceMajorInfos.length;
        com.dorvavia.cm.MajorInfo[] majorInfos = new com.dorvavia.cm.MajorInfo[length];
        for (int i = 0; i < length; i++) {
            majorInfos[i] = ServiceUtilInternal.convertMajorInfo(serviceMajorInfos[i]);
        }
        return majorInfos;
    }

    public com.dorvavia.cm.MajorInfo getMajorInfo(int major) throws CMException {
        // A null answer from the repository means the major is unknown.
        MajorInfo mi = getMajorInfoSub(major);

        if (mi != null) {
            return ServiceUtilInternal.convertMajorInfo(mi);
        }

        throw new ContentOperationFailedException("Major " + major + " not found");
    }


    @Override
    public WorkflowInfo getContentWorkflowInfo(VersionedContentId contentId,
            CMSubject caller) throws CMException {
        try {
            // The id is resolved once and the same concrete id is used for both the version info
            // and the workflow info, so both describe the same version.
            RealContentId rcid = ServiceUtilInternal.convertVersionedContentId(resolveSymbolicContentId(contentId, caller));

            // Can be null: getVersionInfo returns null when the version is missing but the content
            // exists.
            VersionInfo vInfo = getVersionInfo(rcid, caller);

            // When the version has no workflow info, the approve time passed on is -1 and the
            // approver is null.
            VersionWorkflowInfo wInfo = getVersionWorkflowInfo(rcid, caller);
            String approvedBy = wInfo != null ? wInfo.getApprovedBy() : null;
            long approveTime = wInfo != null ? wInfo.getApprovedTime() : -1;

            return new WorkflowInfoImpl(vInfo, approveTime,
                    approvedBy != null ? new UserId(approvedBy) : null);

        } catch (CMSSecurityException cmse) {
            throw ServiceUtilInternal.createPermissionDeniedException(cmse);
        }
    }

    public ContentHistory getContentHistory(VersionedContentId id,
            CMSubject caller) throws CMException {
        try {
            // Reads the whole history of the content and turns each service VersionInfo into a
            // client one through createVersionInfo, keeping the order.
            com.dorvavia.service.cm.api.content.ContentHistory history = getContentHistory(
                    ServiceUtilInternal.convertContentId(id), caller);

            com.dorvavia.service.cm.api.content.VersionInfo[] infos = history.getVersionInfos();

            VersionInfo[] versionInfos = new VersionInfo[infos.length];

            for (int i = 0; i < infos.length; i++) {
                versionInfos[i] = createVersionInfo(infos[i], caller);
            }

            // The last argument is -99 for versioned content; for other content it is the version
            // of the first history entry.
            return new ContentHistoryImpl(getContentInfo(id, caller), versionInfos,
                    history.isVersionedContent() ? -99 : versionInfos[0].getVersion());
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException cmse) {
            throw ServiceUtilInternal.createPermissionDeniedException(cmse);
        }
    }

    @Override
    public ContentInfo getContentInfo(VersionedContentId inContentId, CMSubject caller)
            throws CMException {
        // Entry and exit are logged only at FINER; on an exceptional exit the logged result is
        // null because info was never set.
        String methodName = "getContentInfo";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] {inContentId, caller});
        }

        ContentInfo info = null;

        try {
            com.dorvavia.service.cm.api.content.ContentInfo contentInfo = loadContentInfo(
                    ServiceUtilInternal.convertContentId(inContentId), caller);

            // Null when the content has no committed version.
            RealContentId latestCommittedId = contentInfo.getLatestCommittedId();

            // The commit id is cast to int, so the client sees -99 when nothing is committed and
            // the low 32 bits of the commit id otherwise.
            int latestCommittedVersion = (latestCommittedId == null ? -99 : (int) latestCommittedId.getCommitId());

            // The id in the result is built from the caller's id, not from the repository's
            // answer, while creator, security parent and ACL come from the service info.
            info = new ContentInfoImpl(new ContentId(inContentId), contentInfo.isVersionedContent(), contentInfo.getExternalId(),
                    ServiceUtilInternal.convertUserId(contentInfo.getCreatedBy()),
                    contentInfo.getCreationTime(),
                    latestCommittedVersion,
                    ServiceUtilInternal.convertContentId(contentInfo.getSecurityId()),
                    ServiceUtilInternal.convertAclId(contentInfo.getAclId()));

            return info;
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, methodName, info);
            }
        }
    }

    /**
     * Tries the latest committed version first and, when that cannot be found, asks the repository
     * for a lock on the content itself, then reads the latest version as a last resort. Whatever
     * lock is found is moved to the latest version by transformLockInfoToLatestVersion, so callers
     * such as commitContents and assertLocked compare against that version.
     */
    LockInfo getLockInfo(VersionedContentId inContentId, CMSubject caller)
            throws CMException {
        String methodName = "getLockInfo";
        // Unlike most methods here, entry and exit are logged without checking the log level
        // first.
        logger.entering(CLASS, methodName, new Object[] { inContentId, caller });
        LockInfo retVal = null;
        try {
            // first try with committed id
            VersionedContentId contentId = inContentId.getLatestCommittedVersionId();
            try {
                // getContent turns a missing version into a finder exception, which is what the
                // catch clause below relies on.
                ContentRead content = getContent(contentId, caller);
                retVal = content.getLockInfo();
            } catch (EJBFinderException e) {
                /*
                 * There was no committed id. This can be caused by
                 * - There is no such content
                 * - the id is for creation, without a committed version
                 */
                com.dorvavia.service.cm.api.ContentId serviceContentId = createContentId(
                        contentId.getMajor(), contentId.getMinor());
                // A content-level lock found here is reported against the content's metadata
                // version id.
                com.dorvavia.service.cm.api.lock.LockInfo info = getLockSub(serviceContentId, caller);

                if (info != null) {
                    retVal =
                        new LockInfo(
                                ServiceUtilInternal.convertCMSubject(info.getLocker()),
                                contentId.getMetaDataVersionId(),
                                info.getLockTimeoutTime());
                } else {
                    // no committed version - try latest version id
                    // This will raise EJB finder exception if no such content exists.
                    ContentRead content = getContent(contentId.getLatestVersionId(), caller);
                    retVal = content.getLockInfo();
                }

            }

            // Runs for each path above, including a null lock, which is returned unchanged.
            retVal = transformLockInfoToLatestVersion(inContentId, caller, retVal);

            return retVal;

        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /** Moves a versioned lock to the latest version of the content, if there is one.
     * Unversioned locks are returned unchanged. */
    private LockInfo transformLockInfoToLatestVersion(VersionedContentId inContentId,
                        CMSubject caller,
                        LockInfo retVal) throws CMException {
        // Only versioned locks are moved; a null lock and an unversioned lock are returned as
        // given.
        if (retVal != null && !retVal.isUnversionedLock()) {
            // Version -7 makes translateSymbolicContentIdInternal skip the branch lookup and take
            // the commit id from getLatestId.
            VersionedContentId latestSymbolic = new VersionedContentId(inContentId,
                    -7);

            // The true flag lets a missing version come back as a result instead of an exception.
            VersionedContentId latest = translateSymbolicContentIdInternal(latestSymbolic, caller, true);
            // When the lookup gives -99 the lock keeps its original version id.
            if (latest.getVersion() != -99) {
                retVal = new LockInfo(retVal.getLocker(), latest, retVal.getLockTimeoutTime());
            }
        }

        return retVal;
    }

    public VersionInfo getVersionInfo(VersionedContentId contentId, CMSubject caller)
            throws CMException {
        // Resolving first means createRealContentId always gets a concrete version number.
        VersionedContentId vid = resolveSymbolicContentId(contentId, caller);
        RealContentId rcid = createRealContentId(
                vid.getMajor(),
                vid.getMinor(),
                vid.getVersion());
        return getVersionInfo(rcid, caller);
    }

    @Override
    public VersionInfo getVersionInfo(RealContentId rcid, CMSubject subject)
            throws CMException {
        // Returns null when the version is missing but the content exists, and throws a finder
        // exception when the whole content is missing.
        try {
            VersionInfo retVal = null;
            try {
                ContentImpl content = getContentSub(rcid, subject);
                retVal = content.getVersionInfo();
            } catch (CMSNotFoundException e) {
                // Version didn't exist. Return null.

                // Dummy call to ensure the exception is thrown if the whole
                // content doesn't exist.
                loadContentInfo(rcid, subject);
                retVal = null;
            }
            return retVal;
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException se) {
            throw ServiceUtilInternal.createPermissionDeniedException("Unable to access requested version info object", se);
        }
    }

    /**
     * Strict form: missing branch versions other than -6 make it throw instead of falling back.
     */
    VersionedContentId resolveSymbolicContentId(VersionedContentId inContentId, CMSubject caller) throws CMException {
        return translateSymbolicContentIdInternal(inContentId, caller, false);
    }


    /**
     * Lenient form: when the branch lookup finds nothing, the result falls back to the latest id
     * or to version -99 instead of throwing, unless the status code is 40402 or 40410.
     */
    public VersionedContentId translateSymbolicContentId(VersionedContentId contentId, CMSubject caller)
    throws CMException {
        return translateSymbolicContentIdInternal(contentId, caller, true);
    }

    /**
     * Takes on a symbolic content id, finds a corresponding version id that points to a
     * specific version, and returns it.
     *
     * @param contentId the symbolic content id.
     * @return the versioned content id without symbolic version.
     */
    VersionedContentId translateSymbolicContentIdInternal(VersionedContentId contentId,
            CMSubject caller, boolean useNoExistingVersionWhenNoSuchVersion)
    throws CMException {
        // Non-symbolic ids are returned unchanged without a repository call. Symbolic ids are
        // reduced to one of four allowed versions, then resolved either through the latest
        // committed id on a branch or through the latest id of the content; any other version
        // gives a "Bad version" finder exception.
        String methodName = "translateSymbolicContentIdInternal";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] {contentId, caller, new Boolean(useNoExistingVersionWhenNoSuchVersion)});
        }

        VersionedContentId retVal = null;

        try {
            if (contentId.isSymbolicId()) {
                /* Normalize tag versions to symbolic versions */
                int major = contentId.getMajor();
                int minor = contentId.getMinor();
                int version = contentId.getVersion();
                int actualVersion = 0;
                int branch = 0;

                // A tag version with code 1 becomes DEFAULT_STAGE_VERSION and code 0 becomes -7;
                // any other code keeps the raw tag version, which then fails the allowed-version
                // check below and gives "Bad version".
                if (TagContentId.isTagVersion(version)) {
                    int tagId = TagContentId.code(version);
                    actualVersion =
                        tagId == 1 ? VersionedContentId.DEFAULT_STAGE_VERSION :
                            (tagId == 0 ?
                                    -7 : version);
                    // Branch 1 is used only for DEFAULT_STAGE_VERSION; every other version looks
                    // on branch 0.
                    branch = actualVersion == VersionedContentId.DEFAULT_STAGE_VERSION ? 1 : 0;
                } else {
                    actualVersion = version;
                    branch = actualVersion == VersionedContentId.DEFAULT_STAGE_VERSION ? 1 : 0;
                }

                if (actualVersion == VersionedContentId.DEFAULT_STAGE_VERSION
                        || actualVersion == -8
                        || actualVersion == -7
                        || actualVersion == -6) {

                    com.dorvavia.service.cm.api.ContentId serviceId = createContentId(major, minor);

                    // Versions DEFAULT_STAGE_VERSION, -8 and -6 first look for the latest
                    // committed id on their branch.
                    if (actualVersion != -7) {
                        // Version -7 always resolves to the absolute latest version, committed or not.
                        try {
                            RealContentId latestCommitedOnBranchId = getLatestCommittedOnBranchId(serviceId, branch, caller);

                            retVal = ServiceUtilInternal.convertRealContentId(latestCommitedOnBranchId);

                            return retVal;
                        } catch(CMSNotFoundException e) {
                            // Fall through to the latest version only when a missing version
                            // may be reported as a non-existing version.
                            int statusCode = e.getStatusCode();
                            // Because && binds tighter than ||, this rethrows on status 40402 or
                            // 40410 whatever the flag, and otherwise only when the caller asked
                            // for strict resolution and the version is not -6. For example,
                            // version -8 on a content with no committed version and another status
                            // gives (major, minor, -99) in lenient mode, but a finder exception in
                            // strict mode.
                            if (statusCode == 40402 || statusCode == 40410
                                    || !useNoExistingVersionWhenNoSuchVersion && actualVersion != -6) {
                                throw e;
                            }
                        }
                    }

                    // Reached for -7 directly, and for the other versions only after the branch
                    // lookup failed without rethrowing.
                    RealContentId latestId = getLatestId(serviceId, caller);

                    if (actualVersion == -6 ||
                            actualVersion == -7) {
                        // For -6 and -7 the result is the commit id of the latest version, cast to
                        // int.
                        retVal = new VersionedContentId(major, minor, (int) latestId.getCommitId());
                    } else {
                        // DEFAULT_STAGE_VERSION and -8 never fall back to the latest version; they
                        // report -99.
                        retVal = new VersionedContentId(major, minor, -99);
                    }

                    return retVal;
                } else {
                    throw ServiceUtilInternal.createNewFinderException("Bad version (was " +
                            VersionedContentId.versionString(actualVersion) + ")");
                }
            } else {
                retVal = contentId;
                return retVal;
            }
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            // Logged at exit without a level check, although entry is logged only at FINER.
            logger.exiting(CLASS, methodName, retVal);
        }
    }

    @Override
    public VersionedContentId findContentIdByExternalId(ExternalContentId externalId,
            CMSubject caller) throws CMException {
        // Returns null, not an exception, when no content has the external id; only security
        // failures and a major mismatch are thrown.
        String methodName = "findContentIdByExternalId";
        try {
            com.dorvavia.service.cm.api.ContentId cid = null;
            String externalIdString = externalId.getExternalId();

            // if we know which major id, this must match
            int major = externalId.getMajor();
            // A major of -1 means the lookup is not restricted to one major.
            if (major != -1) {
                cid = translateExternalIdSub(major, externalIdString, caller);
                if (cid != null) {
                    // verify
                    int resultMajor = cid.getMajor();
                    // The major-specific lookup is checked again here, and a content found under
                    // another major gives ContentOperationFailedException.
                    if (major != resultMajor) {
                        throw new ContentOperationFailedException(
                                "Content with external ID " + externalId.getExternalId() +
                                " has unexpected major " + resultMajor + " instead of " + major);
                    }
                }
            } else {
                cid = translateExternalIdSub(externalIdString,
                        caller);
            }

            // - Note, we are not trying to translate the id to another
            // version; the version of the external id is kept as is.
            return (cid != null ? new VersionedContentId(
                    cid.getMajor(), cid.getMinor(),
                    externalId.getVersion()) :
                        null);
        } catch (CMSNotFoundException e) {
            // Not-found answers from the repository are logged at FINE and reported as null, the
            // same as a null result.
            logger.logp(Level.FINE, CLASS, methodName, "Can not find external id, returning null");
            return null;
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    @Override
    public boolean checkPermission(
            VersionedContentId contentId,
            String permission,
            boolean validateSessionKey,
            Caller caller) throws CMException
    {
        // Reduces the three-valued answer of getPermissionInfo to a boolean. "ACCEPT_FOR_ALL"
        // always grants; "ACCEPT_FOR_USER" grants unless validateSessionKey is set, in which case
        // the caller must also be logged in at the user server; any other answer refuses.
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "checkPermission", new Object[] {
                    contentId, permission, Boolean.valueOf(validateSessionKey)
            });
        }

        boolean gotPermission = false;

        try {
            // handle when caller is nonloggedin
            if (validateSessionKey && ((caller == null) || (caller.getSessionKey() == null)))
                caller = Caller.NOBODY_CALLER;

            // expected values of result are ACCEPT_FOR_ALL, ACCEPT_FOR_USER & DENIED
            Object result = getPermissionInfo(contentId, permission, ServiceUtilInternal.convertCaller(caller));
            gotPermission = "ACCEPT_FOR_ALL".equals(result);
            if (!gotPermission) {
                gotPermission = "ACCEPT_FOR_USER".equals(result);
                // With validateSessionKey and a caller replaced by the nobody caller, the answer
                // depends on whether that caller reports itself as logged in.
                if (gotPermission)
                    if (validateSessionKey)
                        gotPermission = caller.isLoggedIn(getUserServer());
            }

            return gotPermission;
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, "checkPermission", Boolean.valueOf(gotPermission));
            }
        }
    }

    /**
     * For
     * <ul>
     * <li>contentId: a versioned content id on any version.
     * <li>permission: the name of the permission to check
     * </ul>
     * @return
     * <ul>
     * <li> "ACCEPT_FOR_ALL" if there is rights to do the operation without login,
     * <li> "ACCEPT_FOR_USER" if there is rights with login,
     * <li> "DENIED" if there are no rights regardless of login status.
     * </ul>
     */
    public String getPermissionInfo(ContentId contentId, String permission,
        CMSubject caller) throws CMException {
        // Looks up the nobody entry first, then the caller's entry, and only on a miss in both
        // computes and caches the answer. A cached nobody "DENIED" does not end the lookup; the
        // caller's own entry may still grant access.
        String methodName = "getPermissionInfo";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] {contentId, permission, caller});
        }

        String result = null;

        try {
            //
            // Check nobody cache
            //

            // Synchronize over permission cache during lookup.
            Object nullKey = ContentPermissionCache.makeKey(contentId,
                permission,
                null);
            // Each lookup is its own synchronized block, so two threads missing the same key can
            // both go on to compute the answer.
            synchronized (permissionCache) {
                result = permissionCache.get(nullKey);
            }

            // Are we done?
            if (!"ACCEPT_FOR_ALL".equals(result))
            {
                //
                // Not done, check full cache
                //

                // Lookup key
                Object key = ContentPermissionCache.makeKey(contentId,
                    permission, ServiceUtilInternal.convertCMSubject(caller));

                // Lookup in cache.
                synchronized (permissionCache) {
                    // A null result here means no cached answer for this caller.
                    result = permissionCache.get(key);
                }
                // Done?
                if (result != null) {
                    // Found cached, done
                    logger.logp(Level.FINEST, CLASS, methodName, "found cached permission");
                } else {
                    //
                    // Not done, ask CMServer
                    //
                    result = getAndCachePermissionInfo(
                        contentId,
                        permission,
                        caller,
                        nullKey,
                        key);
                }
            }

            // Should know the answer now...
            return result;
        } finally {
            // Exit is logged without a level check, while entry is logged only at FINER.
            logger.exiting(CLASS, methodName, result);
        }
    }

    /**
     * Helper to getPermissionInfo(). Fetches the permission info and stores in
     * cache.
     * @param contentId
     * @param permission
     * @param caller
     * @param nullKey - key for nobody cached value
     * @param key - key for full cache value
     * @return
     * @throws CMException
     */
    private String getAndCachePermissionInfo(
        ContentId contentId,
        String permission,
        CMSubject caller,
        Object nullKey,
        Object key) throws CMException
    {
        // Computes the answer uncached and stores it so that later getPermissionInfo calls stop at
        // the right level. Answers from the disconnected fallback and from the root department
        // fallback are not stored under this content's keys; the recursive call for the root
        // caches under the root's own keys.
        final String methodName = "getAndCachePermissionInfo";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] {contentId, permission, caller});
        }

        String result = null;

        try {
            try {
                // This can itself recurse through getPermissionInfo for security parents, so one
                // call may fill cache entries for several contents.
                result = getPermissionInfoUncached(contentId, permission, caller);
            } catch (ServiceUnavailableFinderException e) {
                // If we can't ask CMServer at this point, fake a return value.
                logger.logp(Level.FINEST, CLASS, methodName, "Missing content when disconnected", e);
                // While the repository cannot be reached, the configured DisconnectedPermission
                // decides, and its answer is not cached so a later connected lookup asks the
                // repository again.
                return permissionWhenDisconnected.determinePermission(contentId, e);
            } catch (EJBFinderException e) {
                // If we are asking about a content that doesnt exist, ask about the root department.

                // This assumes the root department always exists.

                logger.logp(Level.FINEST, CLASS, methodName, "Missing content " + contentId, e);

                // Missing content falls back to the root department's answer for the same
                // permission and caller.
                ContentId rootId = getRootDepartmentId();

                // Avoid infinite recursion.
                if (rootId.equalsIgnoreVersion(contentId))
                    throw new CMSAssertionFailedException("Root department not found - should exist!");

                result = getPermissionInfo(rootId, permission, caller);
                return result;
            }

            // Cache result
            if ("ACCEPT_FOR_ALL".equals(result))
            {
                // If =A_F_A this is also true for null. Put there.
                synchronized (permissionCache) {
                    // Only the nobody entry is written, because getPermissionInfo checks it first
                    // for every caller.
                    permissionCache.put(nullKey, result);
                }
            } else if ("ACCEPT_FOR_USER".equals(result)) {
                // Accepted for this caller only; nobody is denied.
                synchronized (permissionCache) {
                    // The caller entry records the grant, and the nobody entry records that
                    // anonymous callers are refused, which the local check already established.
                    permissionCache.put(key, result);
                    // Put DENIED for nobody.
                    permissionCache.put(nullKey, "DENIED");
                }
            } else if ("DENIED".equals(result)) {
                // Denied for this caller.
                synchronized (permissionCache) {
                    // Only the caller's entry is set; the nobody entry is left as it was.
                    permissionCache.put(key, result);
                }
            }

            return result;
        } finally {
            logger.exiting(CLASS, methodName, result);
        }
    }

    /**
     * Permissions cascade down from the security parents of a content.
     */
    public String getPermissionInfoUncached(ContentId contentId, String permission,
            CMSubject caller) throws CMException {
        // The local ACL answer is combined with the parent's cached answer: a parent
        // "ACCEPT_FOR_ALL" or "ACCEPT_FOR_USER" replaces the local answer, while a parent "DENIED"
        // leaves it. For example, local "DENIED" with parent "ACCEPT_FOR_USER" gives
        // "ACCEPT_FOR_USER", and local "ACCEPT_FOR_USER" with parent "ACCEPT_FOR_ALL" gives
        // "ACCEPT_FOR_ALL".
        String methodName = "getPermissionInfoUncached";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] {contentId, permission, caller});
        }

        String granted = null;

        try {
            // contentId is allowed to be the root department id.
            ContentInfo contentInfo =
                getContentInfo(new VersionedContentId(contentId, -8), caller);
            granted = localGetPermissionInfo(contentInfo, permission, caller);

            if ("ACCEPT_FOR_ALL".equals(granted)) { // If we accept, be done immediately.
                return granted;
            }

            ContentId securityParentId = null;
            // Finds the _security parent_ of this document.
            securityParentId = contentInfo.getSecurityParentId();

            // A content without a security parent inherits from the root department.
            if (securityParentId == null) {
                // Fall back to the root department.
                securityParentId = getRootDepartmentId();
            }

            // can be same the first time.
            if (!contentId.equalsIgnoreVersion(securityParentId)) {
                // If we have been delegated rights by our security parent,
                // those rights apply to this document too.

                String parentGranted = getPermissionInfo(
                    securityParentId,
                    permission, caller);

                if ("ACCEPT_FOR_ALL".equals(parentGranted) ||
                    "ACCEPT_FOR_USER".equals(parentGranted))
                {
                    granted = parentGranted;
                }
            }

            return granted;
        } finally {
            logger.exiting(CLASS, methodName, granted);
        }
    }

    protected String localGetPermissionInfo(ContentInfo contentInfo, String permission,
            CMSubject caller)
    throws CMException
    {
        String methodName = "localGetPermissionInfo";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] {contentInfo, permission, caller});
        }

        try {
            ContentId contentId = contentInfo.getContentId();
            // Content of major 0 is open to everyone without an ACL check.
            if (contentId.getMajor() == 0) {
                return "ACCEPT_FOR_ALL";
            }

            // A content without an ACL is refused for every caller.
            AclId aclId = contentInfo.getAclId();
            if (aclId == null) {
                return "DENIED";
            }

            // The user server is chosen by the content's major, through the delegating handler
            // when one is set.
            UserServer userServer = getUserServer(contentId.getMajor());

            Acl acl =
                userServer.findAcl(aclId);

            // A null user id asks whether the ACL grants the permission without a logged-in user.
            if (checkUserPermission(acl, null, permission)) {
                return "ACCEPT_FOR_ALL";
            }

            // No caller means only the anonymous check could grant access, and it did not.
            if (caller == null) {
                // Could not give us access for all, but we have no user information to try.
                return "DENIED";
            } else {
            // A caller with no principal converts to a null user id and is refused.
            UserId userId = ServiceUtilInternal.convertUserId(caller.getPrincipal());

            if (userId == null || !checkUserPermission(acl, userId, permission)) {
                // Could not give us access with user information, at least for now
                return "DENIED";
            }

            return "ACCEPT_FOR_USER";
            }
        } catch (ServiceUnavailableRemoteException exception) {
            // An unreachable user server is reported as ServiceUnavailableFinderException, which
            // getAndCachePermissionInfo answers through the disconnected permission policy.
            FinderException finderException = new FinderException();
            finderException.initCause(exception);
            throw new ServiceUnavailableFinderException(finderException);
        } catch (javax.ejb.FinderException exception) {
            String message = "Internal error cheking permission";
            logger.logp(Level.WARNING, CLASS, methodName, message, exception);
            // A FinderException from the ACL lookup becomes EJBFinderException, which
            // getAndCachePermissionInfo handles the same way as missing content and answers from
            // the root department.
            throw new EJBFinderException(exception);
        } catch (java.rmi.RemoteException exception) {
            String message = "Internal error getting content";
            logger.logp(Level.WARNING, CLASS, methodName, message, exception);
            throw new ServerRuntimeException(message, exception);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    protected boolean checkUserPermission(Acl acl, UserId userId, String permission)
    throws CMException
    {
        String methodName = "checkUserPermission";
        try {
            // A null user id asks for the anonymous permission, as localGetPermissionInfo relies
            // on.
            return acl.checkPermission(userId, permission);
        } catch (ServiceUnavailableRemoteException exception) {
            FinderException finderException = new FinderException();
            finderException.initCause(exception);
            throw new ServiceUnavailableFinderException(finderException);
        } catch (java.rmi.RemoteException exception) {
            String message = "Internal error checking permission";
            logger.logp(Level.WARNING, CLASS, methodName, message, exception);
            throw new ServerRuntimeException(message, exception);
        }
    }

    public int getTagIdByName(String name) throws CMException {
        // The two ids returned here match the tag codes that translateSymbolicContentIdInternal
        // maps and the ids getAllTagInfos reports; any other name fails.
        if (name.equals("DEFAULT_STAGE")) {
            return 1;
        } else if (name.equals("HEAD")) {
            return 0;
        } else {
            throw new OperationFailureException("Only HEAD and DEFAULT_STAGE are supported at the moment.");
        }
    }

    public String getTagNameById(int tagId) throws CMException {
        // Inverse of getTagIdByName; any tag id other than 1 or 0 fails.
        if (tagId == 1) {
            return "DEFAULT_STAGE";
        } else if (tagId == 0) {
            return "HEAD";
        } else {
            throw new OperationFailureException("Only HEAD and DEFAULT_STAGE are supported at the moment.");
        }
    }

    VersionedContentId toVersionedContentId(ContentId contentId, CMSubject caller)
        throws CMException
    {
        // External ids are turned into versioned ids first, then the id type decides the version.
        // Tag ids are encoded, import ids and versioned ids with a version other than -2 are kept,
        // and plain ids or version -2 take the thread-local latest id or the default version; a
        // null input gives null.
        try {
            VersionedContentId versionedContentId = null;

            if (contentId instanceof ExternalContentId) {
                ExternalContentId externalId = (ExternalContentId) contentId;
                String externalIdStr = externalId.getExternalId();

                // An external id carrying UNDEFINED_EXTERNALID is used by its own major and minor
                // with its version, without a repository lookup.
                if (ObjectUtil.equals(externalIdStr,
                        ExternalContentId.UNDEFINED_EXTERNALID)) {
                    contentId = new VersionedContentId(externalId, externalId.getVersion());
                } else {
                    // A defined external id is looked up across all majors, and its version is
                    // kept on the id found.
                    com.dorvavia.service.cm.api.ContentId cid = translateExternalIdSub(
                            externalIdStr, caller);
                    if (cid == null) {
                        throw new EJBFinderException("External id " + externalId + " is not found");
                    } else {
                        contentId = new VersionedContentId(cid.getMajor(), cid.getMinor(), externalId
                                .getVersion());
                    }
                }
            }

            if (contentId instanceof TagContentId) {
                versionedContentId = ((TagContentId) contentId).encodeAsVersionedId();
            } else if (contentId instanceof ImportVersionedContentId) {
                // Import ids are checked before the version -2 test, so an import id keeps even
                // version -2.
                versionedContentId = (ImportVersionedContentId) contentId;
            } else if (contentId instanceof VersionedContentId && contentId.getVersion() != -2) {
                versionedContentId = (VersionedContentId) contentId;
            } else if (contentId != null) {
                /*
                 * Prefer the latest version id recorded for this content on the
                 * current thread, otherwise use the default version.
                 */

                Map<ContentId, VersionedContentId> latestContentIds = latestContentIdMap.get();
                // The thread-local map is keyed by the unversioned id, so every version of the
                // same content finds the same entry.
                if(latestContentIds != null && latestContentIds.containsKey(contentId.getContentId())) {
                    versionedContentId = latestContentIds.get(contentId.getContentId());
                } else {
                    // For example, a plain content id with defaultVersion -7 becomes that content
                    // at version -7, which later resolution turns into the latest commit id.
                    versionedContentId = contentId.getOtherVersionId(defaultVersion);
                }
            }

            return versionedContentId;
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
     }

    // Does the part of createContent that
    // actually handles CMS (Entity) related features.
    ContentImpl createContentSub(VersionedContentId newContentId, VersionedContentId oldContentId,
            ContentId securityParentId, CMSubject caller)
    throws CMException {
        // Either makes a new version of an existing content, when old and new ids share major and
        // minor, or creates new content, optionally copying the old content's data. On success the
        // new or old content stays locked for the caller; every failure path releases the lock it
        // took.
        String methodName = "createContentSub";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName, new Object[] {newContentId, oldContentId, caller});
        }

        com.dorvavia.service.cm.api.ContentId lockedContentId = null;

        try {
            // These checks run before any lock is taken, so their failures reach lockCleanUp with
            // a null id and release nothing.
            if (newContentId == null) {
                throw new CMException(
                    new CreateException("newContentId was null"));
            }

            if (newContentId.getMajor() < 0) {
                throw new CMException(
                        new CreateException("Invalid major in new id (was " +
                                newContentId + ")"));
            }
            if (newContentId.getVersion() <= -1000) {
                throw new CMException(
                        new CreateException("Invalid version in new id (was " +
                                newContentId + ")"));
            }

            ContentImpl retVal = null;

            if (oldContentId != null &&
                    oldContentId.getMajor() == newContentId.getMajor() &&
                    oldContentId.getMinor() == newContentId.getMinor()) {

                /* version migration */

                int newVersion = newContentId.getVersion();
                // A new version of existing content must be -999, -6, or a version of 0 or more
                // given through an ImportVersionedContentId.
                if (newVersion != -999 &&
                        newVersion != -6 &&
                        !(newVersion >= 0 &&
                          (newContentId instanceof ImportVersionedContentId))) {
                    throw new EJBCreateException(
                            new CreateException("Invalid new version id (was " +
                                    newContentId + ")"));
                }

                com.dorvavia.service.cm.api.ContentId oldContentServiceId =
                        ServiceUtilInternal.convertContentId(oldContentId);

                // The lock is recorded right after it is taken so that any later failure unlocks
                // it.
                lockSub(oldContentServiceId, caller);
                lockedContentId = oldContentServiceId;

                // Old data is read after locking, so it reflects the content while this caller
                // holds the lock.
                ContentDataRead oldContentData = getOldContent(
                        oldContentId, caller);

                RealContentId latestCommittedId;
                try {
                    // The new version is based on the latest committed version, or on the latest
                    // version when nothing is committed.
                    latestCommittedId = getLatestCommittedId(oldContentServiceId, caller);
                } catch (CMSNotFoundException e) {
                    // No committed version, use the latest version.
                    latestCommittedId = getLatestId(oldContentServiceId, caller);
                }
                // Versions of 0 or more reach here only through import ids, which pick the exact
                // version number.
                if (newVersion >= 0) {
                    // just create a specific external version
                    retVal = createContentVersion(latestCommittedId, newVersion, oldContentData, caller);
                } else {
                    // new disconnected version
                    retVal = createContentVersion(latestCommittedId, oldContentData, caller);
                }
            } else {
                /* new document */

                int newMinor = newContentId.getMinor();
                int newVersion = newContentId.getVersion();

                // Import ids need a minor of 0 or more and a version of 0 or more, -999 or -6;
                // other ids need minor -2 and version -999 or -6.
                if (newContentId instanceof ImportVersionedContentId) {
                    if (newMinor < 0) {
                        throw new CMException(new CreateException("Invalid new minor id (was " +
                                VersionedContentId.minorString(newMinor) + ", expected > MIN_MINOR)"));
                    }
                    if (newVersion < 0 &&
                        newVersion != -999 &&
                        newVersion != -6) {
                        throw new CMException(
                                new CreateException("Invalid new version id (was " +
                                        VersionedContentId.versionString(newVersion) +
                                        ", expected NEW_VERSION, UNVERSIONED_VERSION" +
                                        " or > MIN_VERSION)"));
                    }
                } else {
                    if (newMinor != -2) {
                        throw new CMException(new CreateException("Invalid new minor id (was " +
                                VersionedContentId.minorString(newMinor) + ", expected NEW_MINOR)"));
                    }

                    if (newVersion != -999 &&
                            newVersion != -6) {
                        throw new CMException(new CreateException("Invalid new version id (was " +
                                VersionedContentId.versionString(newVersion) +
                                ", expected NEW_VERSION or UNVERSIONED_VERSION)"));
                    }
                }

                // Null when there is no old id, in which case the new content starts empty.
                ContentDataRead oldContentData = getOldContent(oldContentId, caller);

                // Version -6 or a major forced to be unversioned makes the content unversioned.
                boolean versioned = newContentId.getVersion() != -6 && !getMajorForcedUnversioned(newContentId.getMajor());

                if (newContentId instanceof ImportVersionedContentId) {
                    // Import ids keep their minor and version, and -1 is passed as version for
                    // unversioned content.
                    retVal = createContent(newContentId.getMajor(), newContentId.getMinor(), versioned ? newContentId.getVersion() : -1, versioned, caller);
                } else {
                    retVal = createContent(newContentId.getMajor(), versioned, caller);
                }

                // This lock is kept after the finally block,
                // only if the operation was ok.
                lockSub(retVal.getRealContentId(), caller);
                // Recorded only after the lock call returns, so a failing lock call is not
                // followed by an unlock.
                lockedContentId = retVal.getRealContentId();
                if (oldContentData != null) {
                    // Copy the old data into the new content rather than
                    // editing the old version.
                    markAsDirty(retVal, caller);
                    // The content is marked dirty before the copy, and the old content itself is
                    // not changed.
                    retVal.getContentData().copy(oldContentData);
                }

                // The default security parent is looked up only for new documents; a migrated
                // version gets a security parent only when one was passed in.
                if (securityParentId == null) {
                    // Find default security parent.
                    securityParentId = getDefaultSecurityParentId(retVal.getContentId(), caller);
                }
            }

            if (securityParentId != null) {
                // Set security parent
                retVal.setSecurityParentId(securityParentId);
            }

            return retVal;
        } catch (CMSConflictException e) {
            lockCleanUp(lockedContentId, caller);
            // Conflict status 40904 is reported as a finder exception with status 40400; every
            // other conflict becomes a lock exception.
            if (e.getStatusCode() == 40904) {
                CMSNotFoundException notFound = new CMSNotFoundException(40400, e.getMessage(), e);
                throw ServiceUtilInternal.createFinderException(notFound);
            } else {
                throw ServiceUtilInternal.createLockException(e);
            }
        } catch (CMSNotFoundException e) {
            lockCleanUp(lockedContentId, caller);
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            // Clean up lock.
            lockCleanUp(lockedContentId, caller);
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } catch (CMException e) {
            // Clean up lock.
            // no throws in lockCleanUp
            lockCleanUp(lockedContentId, caller);
            // Checked client exceptions raised above, including the validation failures, are
            // passed on after the lock is released.
            throw e; // propagate other exceptions
        } catch (RuntimeException e) {
            // Clean up lock.
            lockCleanUp(lockedContentId, caller);
            throw e; // propagate other exceptions
        } finally {
            // Exit is logged without a level check, although entry is logged only at FINER.
            logger.exiting(CLASS, "createContentSub");
        }
    }

    /**
     * Returns null for a null id, an empty StdContentData for versions -99 and -2 without reading
     * the repository, and otherwise the data of the stored content.
     */
    private ContentDataRead getOldContent(VersionedContentId oldContentId, CMSubject caller)
            throws CMException {
        ContentDataRead oldContentData = null;

        if (oldContentId != null) {

            //when copying a symbolic we don't want to create a new version based on a cached copy of the copied content.
            //e.g. a cached version of HEAD may be pointing to version 1.
            //Using the cached version for copying the content is dangerous.
            if (oldContentId.isSymbolicId()) {
                // The cache entry is dropped first so that getContent below resolves and reads the
                // content again instead of a cached copy.
                getCacheControl().removeFromCache(oldContentId);
            }

            if(oldContentId.getVersion() == -99 ||
                    oldContentId.getVersion() == -2) {
                oldContentData = new StdContentData();
            } else {
                ContentImpl oldContent = getContent(oldContentId, caller);

                // Read-only content gives its read view, other content its writable data.
                if (oldContent.isReadOnly()) {
                    oldContentData = oldContent.getContentDataRead();
                } else {
                    oldContentData = oldContent.getContentData();
                }
            }
        }

        return oldContentData;
    }

    /**
     * Swallows and logs every exception so it can run inside catch and finally blocks without
     * replacing the exception already being thrown; a null id does nothing.
     */
    protected void lockCleanUp(com.dorvavia.service.cm.api.ContentId contentId, CMSubject caller) {
        try {
            if (contentId != null) {
                unlockSub(contentId, caller);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to clean up lock for " + contentId, e);
        }
    }

    /**
     * Gets the default security parent for a new content.
     */
    protected ContentId getDefaultSecurityParentId(ContentId contentId, CMSubject caller)
            throws CMException {

        ContentId securityParentId =  null;

        // The root department gets no security parent, so it never points at itself.
        if (!getRootDepartmentId().equalsIgnoreVersion(contentId)) {
            // If we are creating a main department, we dont want to set
            // its security parent to ourselves.

            try {
                // A missing major surfaces as a server runtime exception here, not a finder
                // exception.
                securityParentId = ServiceUtilInternal.convertContentId(getMajorDefaultSecurityParent(contentId.getMajor()));
            } catch (CMSNotFoundException e) {
                throw ServiceUtilInternal.createServerRuntimeException(e);
            }


            // Falls back to the caller's userdata security parent, which is null for a caller who
            // is not logged in.
            if (securityParentId == null) {
                // No default security parent for the major:
                // the security parent of the User Data object is used.
                securityParentId = getUserDataSecurityParent(caller);
            }
        }
        return securityParentId;
    }

    public void commitContents(VersionedContentId[] ids, CMSubject caller)
        throws CMException
    {
        // Checks the whole id array and loads every content before anything is committed, so a
        // duplicate, a symbolic version or a missing content fails the call with nothing
        // committed.
        String methodName = "commitContents";

        boolean trace = logger.isLoggable(Level.FINE);

        if (trace) {
            logger.entering(CLASS, methodName, ids);
        }

        try {
            // Make sure content ids are unique //
            Set<VersionedContentId> idSet = new HashSet<VersionedContentId>(Arrays.asList(ids));
            if (idSet.size() != ids.length) {
                throw new OperationFailureException("Duplicate content ids found in array:" + Arrays.toString(ids));
            }

            int count = ids.length;
            ContentImpl[] contents = new ContentImpl[count];
            for (int i = 0; i < count; i++) {
                VersionedContentId contentId = ids[i];
                int version = contentId.getVersion();
                // Negative versions are rejected with an unchecked IllegalArgumentException rather
                // than a CMException.
                if (version < 0) {
                    throw new IllegalArgumentException("Must be a real version (was " +
                            VersionedContentId.versionString(version) + ")");
                }
                RealContentId realContentId
                        = ServiceUtilInternal.convertVersionedContentId(contentId);
                ContentImpl content = getContentSub(realContentId, caller);
                if (content == null) {
                    throw ServiceUtilInternal.createNewFinderException("Content not found " + contentId);
                }
                contents[i] = content;
            }
            commitContents(contents, caller);
        } catch (CMSServerException e) {
            throw new CMException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            if (trace) {
                logger.exiting(CLASS, methodName);
            }
        }
    }

    @Override
    public void commitContents(ContentImpl[] contents, CMSubject caller)
        throws CMException
    {
        // Makes sure the caller holds a lock on each content, commits them all in one repository
        // call, records committed major-0 content as major configuration, then releases the locks
        // this call was responsible for. Locks taken here are also released in the finally block
        // when the commit does not complete.
        String methodName = "commitContents";
        boolean trace = logger.isLoggable(Level.FINE);

        if (trace) {
            logger.entering(CLASS, methodName, contents);
        }
        // Locks taken in the loop below, released again if the commit does not complete
        Collection<RealContentId> acquiredLocks = new ArrayList<RealContentId>();
        try {
            int count = contents.length;
            // List of contents we got the lock on, so we should release them after commit
            Collection<RealContentId> idsToUnlock = new ArrayList<RealContentId>();
            // The commands with their views and lock flags, as commitContentsSub sends them
            ContentTransferCommand[] commands = new ContentTransferCommand[count];

            // Loop to make sure we have lock on all contents //
            // and that we do not try to commit content that is already committed //
            for (int i = 0; i < count; i++) {
                ContentImpl content = contents[i];
                // The command is stored in the array so that commitContentsSub receives the same
                // commands that are set up here.
                ContentTransferCommand commandToCommit = commands[i] = content.getContentTransferCommand();
                VersionedContentId contentId = content.getContentId();

                // If commandToCommit is null the content has already been committed.
                if (commandToCommit == null) {
                    // A null transfer command marks already-committed content, and the call fails
                    // before any lock is taken for it.
                    throw ServiceUtilInternal.createNewPermissionDeniedException(
                        "Can't commit a committed version " + contentId);
                }

                commandToCommit.addToView(0);
                commandToCommit.addToView(1);

                // Check if we got the lock
                LockInfo lockInfo = getLockInfo(contentId, caller);
                Caller realCaller = ServiceUtilInternal.convertCMSubject(caller);
                // getLockInfo has already moved a versioned lock to the latest version, so the
                // check is made against that version.
                if (!LockInfo.isLockedBy(lockInfo, realCaller)) {
                    // get the lock
                    lock(contentId, contentId.getVersion(),
                            -1L, caller);
                    // since we got the lock we need to unlock after commit
                    commandToCommit.setKeepLock(true);
                    idsToUnlock.add(commandToCommit.getPreAllocatedId());
                    acquiredLocks.add(commandToCommit.getPreAllocatedId());
                } else if (!lockInfo.isUnversionedLock()) {
                    // No lock was acquired, but one still exists - unlock when done.
                    idsToUnlock.add(commandToCommit.getPreAllocatedId());
                    // Keep the lock through the commit.
                    commandToCommit.setKeepLock(true);
                } else {
                    // If the existing lock is for the unversioned version, it will be
                    // removed at commit.
                    commandToCommit.setKeepLock(false);
                }
            }

            // The result array is read by the same index as contents, so each transfer is taken to
            // belong to the content at that position.
            ContentTransfer[] committedTransfers =
                commitContentsSub(contents, commands, caller);

            // Update major configs
            for (int i = 0; i < count; i++) {
                    ContentTransfer transfer = committedTransfers[i];
                    RealContentId contentId = transfer.getRealContentId();
                    // Only successfully committed major-0 content updates majorConfigs, keyed by
                    // its minor.
                    if (contentId.getMajor() == 0) {
                        if (StatusCode.isOk(transfer.getStatusCode())) {
                            majorConfigs.put(contentId.getMinor(), transfer);
                        }
                    }
            }

            // Unlock any contents we got lock on

            if (idsToUnlock.size() > 0) {
                // All collected ids are released in one repository call.
                com.dorvavia.service.cm.api.ContentId[] idArray = idsToUnlock.toArray(new com.dorvavia.service.cm.api.ContentId[idsToUnlock.size()]);
                unlockSub(idArray, caller);
                // If the unlock above throws, this is skipped and the finally block tries again
                // lock by lock.
                acquiredLocks.clear();
            }
        } catch (CMSServerException e) {
            throw new CMException(e);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            // Releases only the locks taken by this call; locks the caller held before stay in
            // place when the commit fails.
            for (RealContentId lockedId : acquiredLocks) {
                lockCleanUp(lockedId, caller);
            }
            if (trace) {
                logger.exiting(CLASS, methodName);
            }
        }
    }


    public VersionedContentId[] abortContents(VersionedContentId[] contentIds,
            boolean removeContentVersions, CMSubject caller) throws CMException {
        // Resolves every id up front, then either removes uncommitted versions or only refreshes
        // cached content, and finally unlocks all resolved ids. The result lists removed version
        // ids, plus the metadata id of any content whose last version was removed.
        String methodName = "abortContents";
        logger.entering(CLASS, methodName);

        try {
            int count = contentIds.length;

            RealContentId[] serviceContentIds = new RealContentId[count];

            // Resolve symbolic ID:s //
            for (int i = 0; i < count; i++) {
                // Uses strict resolution, so a symbolic id that cannot be resolved fails the call
                // before anything is removed.
                serviceContentIds[i] = ServiceUtilInternal.convertVersionedContentId(resolveSymbolicContentId(contentIds[i], caller));
            }

            VersionedContentId[] retVal;

            if (removeContentVersions) {
                Collection<VersionedContentId> versionsRemoved = new ArrayList<VersionedContentId>();

                for (int i = 0; i < count; i++) {
                    RealContentId id = serviceContentIds[i];
                    // Check to see if version is committed //
                    VersionInfo versionInfo = getVersionInfo(id, caller);

                    // Committed versions are never removed here; they are only refreshed in the
                    // cache.
                    if (versionInfo != null && versionInfo.isCommitted()) {
                        // Version is committed, only refresh in cache //
                        refreshContentIfInCache(id, caller);
                    } else {
                        // Version is not committed, remove content version //
                        removeContentVersionSub(id, caller);
                        versionsRemoved.add(ServiceUtilInternal.convertRealContentId(id));

                        // Check if whole content was removed.
                        try {
                            // Lists the versions that remain, and a not-found answer means the
                            // removed version was the last one.
                            getVersions(id.getContentId(), caller);
                        } catch (CMSNotFoundException e) {
                            // The deleted version was the last. Add meta data version
                            // to indicate that the whole content was removed.
                            versionsRemoved.add(new ContentId(id.getMajor(), id.getMinor()
                                            ).getMetaDataVersionId());
                        }
                    }
                }

                // For example, aborting one committed and one uncommitted last version gives two
                // entries: the removed version and that content's metadata id.
                retVal = versionsRemoved.toArray(new VersionedContentId[versionsRemoved.size()]);
            } else {
                // refresh in cache //
                for (int i = 0; i < count; i++) {
                    RealContentId id = serviceContentIds[i];
                    refreshContentIfInCache(id, caller);
                }

                // Without removal nothing is reported, though each content is still refreshed and
                // unlocked.
                retVal = new VersionedContentId[0];
            }

            // Unlock version //
            unlockSub(serviceContentIds, caller);

            return retVal;
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    public void removeContent(ContentId contentId, CMSubject caller) throws CMException {
        String methodName = "removeContent";
        logger.entering(CLASS, methodName);
        try {
            // Only major and minor are used, so the whole content is removed whatever version the
            // id names.
            com.dorvavia.service.cm.api.ContentId cid =
                createContentId(contentId.getMajor(), contentId.getMinor());
            removeContentSub(cid, caller);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    @Override
    public VersionedContentId[] removeContentVersion(VersionedContentId contentId, CMSubject caller)
            throws CMException {
        String methodName = "removeContent";
        logger.entering(CLASS, methodName);
        try {

            // Strict resolution, then removal without checking whether the version is committed,
            // unlike abortContents.
            RealContentId translatedContentId = ServiceUtilInternal.convertVersionedContentId(resolveSymbolicContentId(contentId, caller));
            removeContentVersionSub(translatedContentId, caller);

            Collection<VersionedContentId> versionsRemoved = new ArrayList<VersionedContentId>();
            VersionedContentId removedVersion = ServiceUtilInternal.convertRealContentId(translatedContentId);
            versionsRemoved.add(removedVersion);

            try {
                // A not-found answer here means the removed version was the last, and the
                // content's metadata id is added to the result.
                getVersions(translatedContentId, caller);
            } catch (CMSNotFoundException e) {
                // The deleted version was the last. Add meta data version
                // to indicate that the whole content was removed.
                versionsRemoved.add(removedVersion.getMetaDataVersionId());
            }

            return versionsRemoved.toArray(new VersionedContentId[versionsRemoved.size()]);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    @Override
    public void lock(
            ContentId contentId,
            int version,
            long expireTimeoutMillis,
            CMSubject caller) throws CMException {
        String methodName = "lock";
        logger.entering(CLASS, methodName);
        try {
            // The lock is taken on the content's major and minor.
            com.dorvavia.service.cm.api.ContentId serviceContentId =
                createContentId(contentId.getMajor(), contentId.getMinor());
            lockSub(serviceContentId, expireTimeoutMillis, caller);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    @Override
    public void unlock(VersionedContentId contentId, CMSubject caller) throws CMException {
        String methodName = "unlock";
        logger.entering(CLASS, methodName);
        try {
            // The version of the id is dropped; the lock is released on the content's major and
            // minor.
            com.dorvavia.service.cm.api.ContentId serviceContentId =
                createContentId(contentId.getMajor(), contentId.getMinor());
            unlockIfLockedSub(serviceContentId, caller);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    @Override
    public void forceUnlock(VersionedContentId contentId, CMSubject caller)
            throws CMException {
        String methodName = "forceUnlock";
        logger.entering(CLASS, methodName);
        try {
            com.dorvavia.service.cm.api.ContentId serviceContentId =
                createContentId(contentId.getMajor(), contentId.getMinor());
            // With no current lock nothing is done; otherwise the lock is first stolen for this
            // caller and then released.
            com.dorvavia.service.cm.api.lock.LockInfo lock = getLockSub(serviceContentId, caller);

            if (lock != null) {
                stealLockSub(lock, caller);

                unlockSub(serviceContentId, caller);
            }
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    @Override
    public void assertLocked(VersionedContentId contentId, CMSubject caller)
            throws CMException {
        String methodName = "assertLocked";
        logger.entering(CLASS, methodName, new Object[]{contentId, caller});

        try {
            // The lock is moved to the latest version before the check, as getLockInfo does for
            // commitContents.
            LockInfo lockInfo = getLockInfo(contentId, caller);
            ServiceUtilInternal.assertLocked(lockInfo, contentId, caller);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    public com.dorvavia.service.cm.legacy.WorkflowInfo getWorkflowInfo(VersionedContentId contentId,
                    CMSubject caller) throws CMException {
        // Resolves the id strictly and returns the workflow state machine info of that version,
        // which getAllActions and getAllStates read.
        String methodName = "getWorkflowInfo";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName);
        }

        try {
            // Get converted workflow id
            RealContentId workflowId = ServiceUtilInternal.convertVersionedContentId(resolveSymbolicContentId(contentId, caller));
            // Perform getWorkflowInfo on service api
            com.dorvavia.service.cm.legacy.WorkflowInfo info = getWorkflowStateMachineInfo(workflowId, caller);
            return info;
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSServerException e) {
            throw new CMException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    public WorkflowAction[] getAllActions(VersionedContentId contentId, CMSubject caller)
             throws CMException {
        String methodName = "getAllActions";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName);
        }
        try {
            com.dorvavia.service.cm.legacy.WorkflowInfo info = getWorkflowInfo(contentId, caller);
            // No workflow info gives null, not an empty array.
            if (info == null) {
                return null;
            }
            return info.getActions();
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    public WorkflowState[] getAllStates(VersionedContentId contentId, CMSubject caller)
            throws CMException {
        String methodName = "getAllStates";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName);
        }
        try {
            com.dorvavia.service.cm.legacy.WorkflowInfo info = getWorkflowInfo(contentId, caller);
            // No workflow info gives null, not an empty array.
            if (info == null) {
                return null;
            }
            return info.getStates();
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    public VersionWorkflowInfo getVersionWorkflowInfo(VersionedContentId contentId, CMSubject caller)
            throws CMException {
        String methodName = "getVersionWorkflowInfo";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, methodName);
        }
        try {
            // Strict resolution, so getWorkflowId, getWorkflowState and getWorkflowActions all
            // read the same concrete version.
            RealContentId rid = ServiceUtilInternal.convertVersionedContentId(resolveSymbolicContentId(contentId, caller));
            return getVersionWorkflowInfo(rid, caller);
        } catch (CMSServerException e) {
            throw new CMException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    @Override
    public VersionedContentId getWorkflowId(VersionedContentId contentId, CMSubject caller)
            throws CMException {
        String methodName = "getWorkflowId";
        logger.entering(CLASS, methodName);
        try {
            VersionWorkflowInfo info = getVersionWorkflowInfo(contentId, caller);
            // A version without workflow info gives null.
            if (info == null) {
                return null;
            }
            RealContentId rid = info.getWorkflowId();
            return ServiceUtilInternal.convertRealContentId(rid);
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    @Override
    public WorkflowState getWorkflowState(VersionedContentId contentId, CMSubject caller)
            throws CMException {
        String methodName = "getWorkflowState";
        logger.entering(CLASS, methodName);
        try {
            VersionWorkflowInfo info = getVersionWorkflowInfo(contentId, caller);
            // A version without workflow info gives null.
            if (info == null) {
                return null;
            }
            return info.getCurrentWorkflowState();
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    @Override
    public WorkflowAction[] getWorkflowActions(VersionedContentId contentId, CMSubject caller)
            throws CMException {
        String methodName = "getWorkflowActions";
        logger.entering(CLASS, methodName);
        try {
            VersionWorkflowInfo info = getVersionWorkflowInfo(contentId, caller);
            // A version without workflow info gives null.
            if (info == null) {
                return null;
            }
            return info.getPossibleWorkflowActions();
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }
    @Override
    public void setWorkflowId(VersionedContentId contentId,
            VersionedContentId workflowId, CMSubject caller)
            throws CMException {
        final String methodName = "setWorkflowId"; //$NON-NLS-1$
        logger.entering(CLASS, methodName);
        try {
            // Resolve workflow id
            VersionedContentId resolvedId = toVersionedContentId(workflowId, caller);

            //resolved id can be null;
            if (resolvedId != null) {
                // A plain id can come back with a symbolic default version, so it is resolved
                // again before conversion.
                resolvedId = resolveSymbolicContentId(resolvedId, caller);
            }

            RealContentId workflowRid = ServiceUtilInternal.convertVersionedContentId(resolvedId);
            // Resolve content id
            RealContentId contentRid = ServiceUtilInternal.convertVersionedContentId(resolveSymbolicContentId(contentId, caller));
            // Set workflow id
            setContentWorkflowId(contentRid, workflowRid, caller);
        } catch (CMSServerException e) {
            throw new CMException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        }

    }

    @Override
    public void doWorkflowAction(VersionedContentId contentId,
            WorkflowAction action, CMSubject caller) throws CMException {
        String methodName = "doWorkflowAction";
        logger.entering(CLASS, methodName);
        try {
            // Resolve content id
            RealContentId contentRid = ServiceUtilInternal.convertVersionedContentId(resolveSymbolicContentId(contentId, caller));
            // Perform workflow action
            doContentWorkflowAction(contentRid, action, caller);
        } catch (CMSServerException e) {
            throw new CMException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSNotFoundException e) {
            // Status 40450 is reported as a failed workflow action; other not-found answers are
            // finder exceptions.
            if (40450 == e.getStatusCode()) {
                throw new WorkflowActionFailedException(e);
            } else {
                throw ServiceUtilInternal.createFinderException(e);
            }
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }


    public int countContentIdsBySearchExpression(SearchExpression searchExpr,
            CMSubject subject) throws CMException {
        try {
            // When the search service cannot be reached this raises an unchecked runtime exception
            // rather than a CMException.
            return countContentIdsBySearchExpressionSub(searchExpr, subject);
        } catch (CMSServiceUnavailableException e) {
            throw new ServiceUnavailableServerRuntimeException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression searchExpr, CMSubject subject) throws CMException {
        try {
            // The repository's result array is cast to the client type.
            return (VersionedContentId[])
                findContentIdsBySearchExpressionSub(searchExpr, subject);
        } catch (CMSServiceUnavailableException e) {
            throw new ServiceUnavailableServerRuntimeException(e);
        } catch (CMSNotFoundException e) {
			throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression searchExpr, int limit, int offset,
            CMSubject subject) throws CMException {
        try {
            // Limit and offset are passed to the repository unchanged.
            return (VersionedContentId[])
                findContentIdsBySearchExpressionSub(searchExpr, limit, offset, subject);
        } catch (CMSServiceUnavailableException e) {
            throw new ServiceUnavailableServerRuntimeException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    public ContentId[] getSecurityChildren(ContentId inContentId, CMSubject subject)
            throws CMException {
        try {
            // The repository's result array is cast to the client type.
            return (ContentId[]) getSecurityChildrenSub(ServiceUtilInternal.convertContentId(inContentId), subject);
        } catch (CMSServiceUnavailableException e) {
            throw new ServiceUnavailableServerRuntimeException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    public ContentId[] getReferringContentIds(ContentId inContentId, int versionFlag,
            String groupName, String name, CMSubject subject)
            throws CMException {
        try {
            // Version flag, group name and name are passed to the repository unchanged.
            return (ContentId[])
                getReferringContentIdsSub(ServiceUtilInternal.convertContentId(inContentId), versionFlag, groupName, name, subject);
        } catch (CMSServiceUnavailableException e) {
            throw new ServiceUnavailableServerRuntimeException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    public void flushContentVersionIfInCache(VersionedContentId contentId,
            CMSubject caller) throws CMException {
        try {
            // Strict resolution, so a symbolic id flushes the concrete version it stands for.
            VersionedContentId vid = resolveSymbolicContentId(contentId, caller);
            RealContentId rcid = ServiceUtilInternal.convertVersionedContentId(vid);
            flushCachedContent(rcid, caller);
            return;
        } catch (CMSConflictException e) {
            throw ServiceUtilInternal.createLockException(e);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    public void loadContentVersionIntoCache(VersionedContentId key, CMSubject caller)
        throws CMException
    {
        // Loading is done by reading the content, so this has getContent's id handling and
        // exceptions.
        getContent(key, caller);
    }

    public void forceCacheUpdate(CMSubject caller) throws CMException {
        try {
            // Synchronizes the whole cache, not a single content.
            syncCache(caller);
            return;
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
    }

    public void removeFromCache(VersionedContentId contentId, CMSubject subject) throws CMException {
        try {
            // The version is dropped, so the cache is synchronized and emptied for the whole
            // content.
            ContentId key = new ContentId(contentId);
            com.dorvavia.service.cm.api.ContentId cid =  ServiceUtilInternal.convertContentId(key);
            syncCache(cid, subject);
            removeCachedContent(cid, subject);
            return;
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } catch (CMSServerException e) {
            throw ServiceUtilInternal.createServerRuntimeException(e);
        }
    }

    public void refreshContentIfInCache(VersionedContentId inContentId, CMSubject caller)
            throws CMException {
        // Lenient resolution: an id whose version cannot be found comes back as -99 instead of
        // throwing.
        VersionedContentId contentId = translateSymbolicContentId(inContentId, caller);
        try {
            // A concrete version is refreshed alone, while -99 makes the whole content synchronize
            // in the cache.
            if (contentId.getVersion() != -99) {
                RealContentId rcid = ServiceUtilInternal.convertVersionedContentId(contentId);
                refreshContentIfInCache(rcid, caller);
            } else {
                com.dorvavia.service.cm.api.ContentId cid = ServiceUtilInternal.convertContentId(new ContentId(contentId));
                syncCache(cid, caller);
            }
            return;
        } catch (CMSSecurityException e) {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        } catch (CMSServiceUnavailableException e) {
            // An unreachable service is reported as CMException here, not as
            // ServiceUnavailableServerRuntimeException.
            throw new CMException("Unable to refresh cache because there is no connection to the server", e);
        }
    }

    public void clearContentVersionIfInCache(VersionedContentId contentId, CMSubject caller) throws CMException {
        // Has the same effect as refreshContentIfInCache.
        refreshContentIfInCache(contentId, caller);
    }

    public void removeAllAliasesFromCache(VersionedContentId key, CMSubject caller) throws CMException {
        // Has the same effect as removeFromCache, which clears every version of the content.
        removeFromCache(key, caller);
    }

    public void clearPermissionCache(ContentId contentId, CMSubject caller) {
        synchronized (permissionCache) {
            // Clears the cached answers for this content; entries of other contents that inherited
            // from it are not cleared here.
            permissionCache.clear(contentId);
        }
    }

    public boolean isPermissionCacheCleanUpEnabled() {
        // Read without synchronizing on the cache, unlike the two setters below.
        return permissionCache.isCleanUpEnabled();
    }

    /** Called when the connection status toggles into disconnected. */
    protected void changedToDisconnected() {
        synchronized (permissionCache) {
            // Cache clean-up stays off for as long as the connection is down.
            permissionCache.setCleanUpEnabled(false);
        }
    }

    /** Called when the connection status toggles into connected. */
    protected void changedToConnected() {
        synchronized (permissionCache) {
            // Turns cache clean-up on again once the connection is back.
            permissionCache.setCleanUpEnabled(true);
        }
    }

    ContentRepository getServiceRepository() {
        return repository;
    }

    @Override
    public Acl createNewAcl(int major, UserId firstOwner) throws CMException {
        try {
            // The user server is chosen by major, so each major can have its own ACLs.
            UserServer userServer = getUserServer(major);
            return userServer.createAcl(firstOwner);
        } catch (CreateException e) {
            throw new CMException(e);
        } catch (RemoteException e) {
            throw new CMException(e);
        }
    }

    UserServer getUserServer(int major) throws CMException {
        // The delegating handler, when present, takes priority over the single user server passed
        // to the constructor.
        if (delegatingUserServerHandler != null) {
            return delegatingUserServerHandler.getUserServer(major);
        } else {
            return userServer;
        }
    }

    @Override
    public CMSubject getCMSubject() {
        // A thread with no current caller is treated as the nobody caller.
        Caller caller = CallerUtil.getCurrentCaller();
        if (caller == null) {
            caller = Caller.NOBODY_CALLER;
        }
        return ServiceUtilInternal.convertCaller(caller);
    }

    @Override
    public VersionInfo createVersionInfo(com.dorvavia.service.cm.api.content.VersionInfo versionInfo, CMSubject caller) {
        // Builds the client view of one service version.
        String committedByName = versionInfo.getCommittedBy();

        UserId committedBy = committedByName != null ? new UserId(committedByName) : null;
        // The creator is taken to be the committer, and for uncommitted versions it falls back to
        // the caller's principal, which may also be null.
        UserId createdBy = committedBy;

        if (createdBy == null) {
            String principalName = caller.getPrincipal();
            createdBy = principalName != null ? new UserId(principalName) : null;
        }

        long committedTime = versionInfo.getCommittedTime();
        // The commit id is cast to int, and a missing previous version is reported as -99.
        int version = (int) versionInfo.getRealContentId().getCommitId();

        int pVersion = (int) (versionInfo.getPreviousVersion() != null ?
                versionInfo.getPreviousVersion().getCommitId() : -99L);

        return new VersionInfoImpl(version, 0, pVersion, committedTime, createdBy, committedBy);
    }

    public TagInfo[] getAllTagInfos(VersionedContentId contentId,
            CMSubject caller) throws CMException {
        try {
            // Only major and minor are used, so every version of the same content gives the same
            // tags.
            return getAllTagInfos(createContentId(contentId.getMajor(),
                    contentId.getMinor()), caller);
        } catch (CMSNotFoundException e) {
            throw ServiceUtilInternal.createFinderException(e);
        } catch (CMSSecurityException cmse) {
            throw ServiceUtilInternal.createPermissionDeniedException("Unable to get tag info", cmse);
        }
    }

    @Override
    public TagInfo[] getAllTagInfos(com.dorvavia.service.cm.api.ContentId contentId,
                    CMSubject subject)
            throws CMSNotFoundException, CMSSecurityException
    {
        // Gives at most two entries: DEFAULT_STAGE first when branch 1 has a committed version,
        // then HEAD. For example, content whose latest version is 5 and latest committed 4, with
        // nothing committed on branch 1, gives only HEAD with 5 and 4.
        List<TagInfo> tagInfos = new ArrayList<TagInfo>(2);

        TagInfo defaultStage = getDefaultStageTagInfo(contentId, subject);
        if (defaultStage != null) {
            tagInfos.add(defaultStage);
        }

        RealContentId latestCommittedId;
        try {
            // A missing committed version is reported as -99 in the HEAD entry instead of failing.
            latestCommittedId = getLatestCommittedId(contentId, subject);
        } catch (CMSNotFoundException e) {
            latestCommittedId = null;
        }

        int latestCommittedVersion = latestCommittedId != null ?
                (int) latestCommittedId.getCommitId() : -99;

        // Unlike the committed lookup, a not-found answer here is thrown to the caller.
        RealContentId latestVersion = getLatestId(contentId, subject);
        if (latestVersion != null) {
            tagInfos.add(new BranchInfo(0, "HEAD", -99,
                    (int) latestVersion.getCommitId(), latestCommittedVersion));
        }

        return tagInfos.toArray(new TagInfo[tagInfos.size()]);
    }

    TagInfo getDefaultStageTagInfo(com.dorvavia.service.cm.api.ContentId contentId,
                        CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException
    {
        RealContentId latestCommitedOnBranchId;
        try {
            // Branch 1 and tag id 1 match the DEFAULT_STAGE mapping in getTagIdByName and
            // translateSymbolicContentIdInternal.
            latestCommitedOnBranchId = getLatestCommittedOnBranchId(contentId, 1, subject);
        } catch (CMSNotFoundException e) {
            latestCommitedOnBranchId = null;
        }

        return latestCommitedOnBranchId != null ?
                new TagInfo(1, "DEFAULT_STAGE", (int) latestCommitedOnBranchId.getCommitId()) : null;
    }

    ContentTransferCommand getContentTransferCommand(RealContentId realContentId,
                    CMSubject caller)
            throws CMSNotFoundException, CMSSecurityException
    {
        ContentImpl content = getContentSub(realContentId, caller);

        // Null both when the content is missing from getContentSub and when it has already been
        // committed.
        return content != null ? content.getContentTransferCommand() : null;
    }

    public LockInfo[] findAllLocks(CMSubject caller) throws CMException
    {
        try
        {
            // Each service lock becomes a client LockInfo with the locker, locked id and timeout
            // converted.
            com.dorvavia.service.cm.api.lock.LockInfo[] serviceLocks = findAllLocksSub(caller);

            LockInfo[] locks = new LockInfo[serviceLocks.length];
            for (int i = 0; i < serviceLocks.length; i++) {
                locks[i] = new LockInfo(ServiceUtilInternal.convertCMSubject(serviceLocks[i].getLocker()),
                        ServiceUtilInternal.convertContentId(serviceLocks[i].getLocked()),
                        serviceLocks[i].getLockTimeoutTime());
            }
            return locks;
        }
        catch (CMSSecurityException e)
        {
            throw ServiceUtilInternal.createPermissionDeniedException(e);
        }
        catch (CMSServerException e)
        {
            throw new CMException(e);
        }
    }

}
