/*
 * Wraps a CMServer so callers work with Policy objects instead of raw Content. It loads content by
 * id, finds the input template that names the policy class, builds and initialises the policy
 * through a PolicyFactory, and keeps read policies in a shared weak-backed cache. The create,
 * createNewVersion and createCopy paths each lock new content on the server, wrap it in a policy
 * and run the policy's post-create hook. If a CMException or runtime exception occurs on those
 * paths, the locked version is aborted again. Committing runs the prepare and preCommit hooks,
 * binds URL path-segment aliases, commits on the server and then calls postCommit, while aborting
 * runs preAbort before the server abort; cache-control calls go straight to the server, and
 * counters feed the PolicyCacheInspection view.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.alias.AliasRegistry;
import com.dorvavia.cm.alias.AliasRegistryExternalId;
import com.dorvavia.cm.alias.UrlPathSegmentAnnotationProcessor;
import com.dorvavia.cm.alias.UrlPathSegmentFromPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CMServerProvider;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.Creator;
import com.dorvavia.cm.client.DisconnectedException;
import com.dorvavia.cm.client.ImportVersionedContentId;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.client.WrappedClientContent;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.server.ServerNames;
import com.dorvavia.common.collections.WeakBackedMap;
import com.dorvavia.common.lang.ArrayUtil;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply the CMServer, the policy cache map and its nominal size; all policy building,
 * caching and the commit/abort hook order live here.
 */
public abstract class PolicyCMServerBase implements PolicyCMServer,
        ServerNames, CacheControl, CMServerProvider, PolicyCacheSizeProvder {
    private static final String CLASS = PolicyCMServerBase.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    public static final int DEFAULT_POLICY_CACHE_SIZE = 1024;

    protected final CMServer server;

    /**
     * Only reported through getPolicyCacheMaxSize and the inspection view; this class never uses
     * it to bound policyCache.
     */
    private final int maxCacheSize;

    /**
     * Maps either a single VersionedContentId or an ArrayUtil.Key over several ids to the policy
     * built for them; only getPolicy reads, writes and evicts entries.
     */
    protected final WeakBackedMap<Object, Policy> policyCache;

    protected final String name = "PolicyCMServer";

    /**
     * Counted when getPolicy is given an explicit input template, so the cache is neither
     * consulted nor filled.
     */
    private AtomicLong policyCacheBypasses = new AtomicLong();

    /**
     * Counted when a freshly built policy is not stored because isPolicyCachable rejected its
     * contents.
     */
    private AtomicLong uncachablePolicies = new AtomicLong();

    /**
     * Incremented once per successful create, createNewVersion or createCopy, and included in the
     * access total of the inspection view.
     */
    private AtomicLong createdContentVersions = new AtomicLong();

    private final Object webAliasAnnotationInitLock = new Object();

    /**
     * Built lazily on first commit under webAliasAnnotationInitLock; volatile so the unlocked
     * first check in getUrlPathSegmentAnnotationProcessor sees a fully published instance.
     */
    private volatile UrlPathSegmentAnnotationProcessor urlPathSegmentAnnotationProcessor;

    /**
     * Used by getPolicyFor to build policies and injected into default policies that are
     * PolicyImplBase; setPolicyFactory can replace it, which only affects later builds.
     */
    private PolicyFactory policyFactory = new PolicyFactory();

    protected final PolicyCacheInspection policyCacheInspection;

    /**
     * The cache map is kept by reference, not copied. The inspection view is an inner class, so it
     * reads this instance's counters and cache live.
     */
    protected PolicyCMServerBase(CMServer server, int maxCacheSize,
            WeakBackedMap<Object, Policy> policyCache) {
        this.server = server;
        this.maxCacheSize = maxCacheSize;
        this.policyCache = policyCache;
        this.policyCacheInspection = new PolicyCacheInspection();
    }

    @Override
    public CMServer getCMServer() {
        return server;
    }

    /**
     * Shared tail of every new-content path: settles the input template, builds and initialises
     * the policy, runs postCreate, and on failure aborts the locked content with removal before
     * rethrowing. A given inputTemplateId overrides the content's own. Without one, the content
     * must already carry a template, or a ContentOperationFailedException is thrown and the
     * content is aborted.
     */
    protected final Policy create(Content newContent, ContentId inputTemplateId)
            throws CMException {
        try {
            if (inputTemplateId != null) {
                newContent.setInputTemplateId(inputTemplateId);
                // The cache is flushed right after the template id is set, before the template and
                // policy read the content.
                newContent.flushCache();
            } else {
                inputTemplateId = newContent.getInputTemplateId();

                if (inputTemplateId == null) {
                    throw new ContentOperationFailedException(
                            "inputTemplateId was null");
                }
            }

            // If loading the template fails and its version is -2 or -8, getInputTemplate falls
            // back to the latest version.
            InputTemplate inputTemplate = getInputTemplate(inputTemplateId);

            Policy newPolicy = getPolicyFor(new Content[] { newContent },
                    inputTemplate);

            // The hook runs only after init, because getPolicyFor with an InputTemplate
            // initialises the policy before returning it.
            newPolicy.postCreate();

            // The modes are only read for FINEST logging, but the call runs on every create.
            String[] modes = inputTemplate.getAvailableOutputTemplateModes();

            logger.logp(Level.FINEST, CLASS, "create",
                    "Output template modes", modes);

            // Counted only on success; a failed creation leaves the counter unchanged.
            createdContentVersions.incrementAndGet();
            return newPolicy;
        } catch (CMException e) {
            // Remove the new version before rethrowing.
            try {
                // Passing true asks the server to remove the locked version. If this cleanup
                // fails, the failure is logged at WARNING and the original exception is still
                // rethrown.
                internalAbortContents(new VersionedContentId[] { newContent
                        .getContentId() }, true);
            } catch (Throwable e2) {
                logger.logp(Level.WARNING, CLASS, "create",
                        "Failed cleanup after exception", e2);
            }
            throw e;
        } catch (RuntimeException e) {
            // Try to abort this transaction before rethrowing.
            try {
                internalAbortContents(new VersionedContentId[] { newContent
                        .getContentId() }, true);
            } catch (Throwable e2) {
                logger.logp(Level.WARNING, CLASS, "create",
                        "Failed cleanup after exception", e2);
            }
            throw e;
        }
    }

    /**
     * Delegates with setInputTemplateId true, so a given template id is written onto the new
     * version.
     */
    protected final Policy createNewVersion(VersionedContentId startVersion,
            boolean clear, ContentId inputTemplateId) throws CMException {
        return createNewVersion(startVersion, clear, inputTemplateId, true);
    }

    /**
     * Locks a new version from startVersion (emptied when clear is true), resolves its template,
     * builds the policy and runs postCreateNewVersion. With setInputTemplateId false, a given
     * template id only chooses the policy and is not stored on the content. A CMException or
     * runtime exception after locking aborts the version with removal; a failure inside
     * internalCreateContentVersion itself happens before anything is locked here.
     */
    protected final Policy createNewVersion(VersionedContentId startVersion,
            boolean clear, ContentId inputTemplateId,
            boolean setInputTemplateId) throws CMException {
        Content newContent = internalCreateContentVersion(startVersion, clear);

        try {
            if (inputTemplateId != null) {
                if (setInputTemplateId)
                    newContent.setInputTemplateId(inputTemplateId);
            } else
                inputTemplateId = newContent.getInputTemplateId();

            InputTemplate inputTemplate = getInputTemplate(inputTemplateId);

            Policy newPolicy = getPolicyFor(new Content[] { newContent },
                    inputTemplate);

            newPolicy.postCreateNewVersion();

            createdContentVersions.incrementAndGet();
            return newPolicy;
        } catch (CMException e) {
            // Remove the new version before rethrowing.
            try {
                internalAbortContents(new VersionedContentId[] { newContent
                        .getContentId() }, true);
            } catch (Throwable e2) {
                logger.logp(Level.WARNING, CLASS, "createNewVersion",
                        "Failed cleanup after exception", e2);
            }

            throw e;
        } catch (RuntimeException e) {
            // Try to abort this transaction before rethrowing.
            try {
                internalAbortContents(new VersionedContentId[] { newContent
                        .getContentId() }, true);
            } catch (Throwable e2) {
                logger.logp(Level.WARNING, CLASS, "createNewVersion",
                        "Failed cleanup after exception", e2);
            }

            throw e;
        }
    }

    /**
     * Copies original under securityParentId, uses the copy's own input template, and runs
     * postCreate as for a brand-new content. If setup fails, the copy is aborted with removal.
     */
    protected final Policy createCopy(VersionedContentId original,
            ContentId securityParentId) throws CMException {
        Content newContent = internalCreateContentCopy(original,
                securityParentId);

        try {
            InputTemplate inputTemplate = getInputTemplate(newContent
                    .getInputTemplateId());

            Policy newPolicy = getPolicyFor(new Content[] { newContent },
                    inputTemplate);

            newPolicy.postCreate();

            createdContentVersions.incrementAndGet();
            return newPolicy;
        } catch (CMException e) {
            // Remove the new copy before rethrowing.
            try {
                internalAbortContents(new VersionedContentId[] { newContent
                        .getContentId() }, true);
            } catch (Throwable e2) {
                logger.logp(Level.WARNING, CLASS, "createCopy",
                        "Failed cleanup after exception", e2);
            }

            throw e;
        } catch (RuntimeException e) {
            // Try to abort this transaction before rethrowing.
            try {
                internalAbortContents(new VersionedContentId[] { newContent
                        .getContentId() }, true);
            } catch (Throwable e2) {
                logger.logp(Level.WARNING, CLASS, "createCopy",
                        "Failed cleanup after exception", e2);
            }

            throw e;
        }
    }

    /**
     * Loads the template by id. If that fails with ContentOperationFailedException and the id's
     * version is -2 or -8, it retries with getLatestVersionId. If the retry fails for any reason,
     * the first exception is thrown, so callers never see the retry's error. Other versions
     * rethrow at once, and a content that is not an InputTemplate raises ClassCastException.
     */
    private InputTemplate getInputTemplate(ContentId inputTemplateId)
            throws CMException {
        InputTemplate inputTemplate;

        try {
            inputTemplate = (InputTemplate) getContent(inputTemplateId);
        } catch (ContentOperationFailedException e) {
            int version = inputTemplateId.getVersion();

            // Only versions -2 and -8 are retried with the latest version.
            if (version != -2
                    && version != -8)
                throw e;

            try {
                inputTemplate = (InputTemplate) getContent(inputTemplateId
                        .getLatestVersionId());
            } catch (Exception e2) {
                // The retry's own exception is dropped in favour of the original failure.
                throw e;
            }
        }

        return inputTemplate;
    }

    /**
     * Runs prepare on every policy before any preCommit, then gathers ids, binds aliases, commits
     * all ids in one server call and runs postCommit in array order. An exception at any step
     * stops the sequence and propagates; nothing here aborts the versions, so they stay with the
     * caller.
     */
    protected final void commit(Policy[] newVersions) throws CMException {
        for (int i = 0; i < newVersions.length; i++)
            newVersions[i].prepare();

        VersionedContentId[] vids = new VersionedContentId[newVersions.length];

        for (int i = 0; i < newVersions.length; i++) {
            newVersions[i].preCommit();

            vids[i] = newVersions[i].getContentId();
        }

        // Alias binding happens after preCommit and before the server commit, so it sees each
        // policy's final state while the versions are still uncommitted.
        bindWebAliasIfPresent(newVersions);

        internalCommitContents(vids);

        for (int i = 0; i < newVersions.length; i++)
            newVersions[i].postCommit();
    }

    /**
     * Runs the lazily built processor on each policy in array order; the first failure stops the
     * loop and the commit.
     */
    private void bindWebAliasIfPresent(Policy[] newVersions)
            throws CMException {
        for (int i = 0; i < newVersions.length; i++) {
            getUrlPathSegmentAnnotationProcessor().process(newVersions[i]);
        }
    }

    /**
     * removeContentVersions is handed to the server unchanged. A preAbort exception stops the loop
     * before the server abort, leaving every version locked.
     */
    protected final void abort(Policy[] newVersions, boolean removeContentVersions)
            throws CMException {
        // Let each policy act before the real abort is made.
        VersionedContentId[] vids = new VersionedContentId[newVersions.length];

        for (int i = 0; i < newVersions.length; i++) {
            newVersions[i].preAbort();
            vids[i] = newVersions[i].getContentId();
        }

        internalAbortContents(vids, removeContentVersions);
    }

    /**
     * Locks a brand-new content of the given major, unversioned or versioned as asked; the server
     * chooses the id.
     */
    protected Content internalCreateContent(int major,
            ContentId securityParentId, boolean unversioned)
            throws CMException {
        if (unversioned) {
            return Creator.createLockedUnversionedContent(server, major,
                    securityParentId);
        } else {
            return Creator.createLockedContent(server, major, securityParentId);
        }
    }

    /**
     * Locks a new versioned content at the id the caller chose rather than one picked by the
     * server.
     */
    protected Content internalCreateContent(VersionedContentId newContentId,
            ContentId securityParentId) throws CMException {
        return Creator.createLockedContent(server, newContentId,
                securityParentId);
    }

    /**
     * Computes the two ids passed to createLockedContents: the new version's id and the version it
     * starts from. An ImportVersionedContentId is used as the new id itself and must be created
     * empty, otherwise ContentOperationFailedException. Any other id gets its -999 variant as the
     * new id, starting from the -99 variant when clear is true and from startVersion itself
     * otherwise. Example: a plain id with clear false locks its -999 variant, starting from the
     * given version.
     */
    protected Content internalCreateContentVersion(VersionedContentId startVersion, boolean clear)
        throws CMException
    {
        VersionedContentId newVersion;
        VersionedContentId oldVersion;

        if (startVersion instanceof ImportVersionedContentId) {
            newVersion = startVersion;

            if (!clear) {
                throw new ContentOperationFailedException
                ("Can only create empty versions with fixed id");
            }

            oldVersion = startVersion.getOtherVersionId(-99);
        } else {
            newVersion = startVersion.getOtherVersionId(-999);

            if (clear) {
                oldVersion = startVersion.getOtherVersionId(-99);
            } else {
                oldVersion = startVersion;
            }
        }

        // One-element arrays and a null third argument; the single locked content is element 0.
        return server.createLockedContents(new VersionedContentId[] {
                newVersion },
                new VersionedContentId[] {
                oldVersion },
                null)[0];
    }

    protected Content internalCreateContentCopy(VersionedContentId original,
            ContentId securityParentId) throws CMException {
        return Creator.copyContentLocked(server, original,
                securityParentId);
    }

    /**
     * Overridable server hooks: commit, abort and the failure cleanup of every create path go
     * through these two methods.
     */
    protected void internalCommitContents(VersionedContentId[] newVersions)
            throws CMException {
        server.commitContents(newVersions);
    }

    protected void internalAbortContents(VersionedContentId[] newVersions,
            boolean removeContentVersions) throws CMException {
        server.abortContents(newVersions, removeContentVersions);
    }

    @Override
    public Policy getPolicy(ContentId contentId) throws CMException {
        return getPolicy(new ContentId[] { contentId }, null);
    }

    @Override
    public final Policy getPolicy(ContentId contentId, ContentId inputTemplateId)
            throws CMException {
        return getPolicy(new ContentId[] { contentId }, inputTemplateId);
    }

    @Override
    public final Policy getPolicy(ContentId[] contentIds) throws CMException {
        return getPolicy(contentIds, null);
    }

    /**
     * Resolves ids to contents, then serves from policyCache when no explicit template is given.
     * Example: one id gives a key equal to its translated VersionedContentId, and two ids give an
     * ArrayUtil.Key over both. A hit returns the cached instance, which other callers also
     * receive. On a miss, the policy is built via getPolicyFor and stored only when
     * isPolicyCachable agrees. Supplying inputTemplateId skips lookup and storage and counts a
     * bypass.
     */
    @Override
    public final Policy getPolicy(ContentId[] contentIds,
            ContentId inputTemplateId) throws CMException {
        final String methodName = "getPolicy";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "getPolicy");

        Object cacheKey = null;

        try {
            boolean debug = logger.isLoggable(Level.FINEST);

            VersionedContentId[] translatedContentIds = new VersionedContentId[contentIds.length];

            Content[] contents = new Content[contentIds.length];

            try {
                // Symbolic ids are replaced by the resolved content's id, so a symbolic id and the
                // concrete id it resolves to share one cache entry.
                fillContentArrayAndTranslateSymbolicIds(
                        contentIds, translatedContentIds, contents);
            } finally {
                // Policies are only cached when no explicit input template
                // is given.
                if (inputTemplateId == null) {
                    // The key is computed in finally, so it exists even when loading throws; for
                    // an OperationNotAllowedException, the catch below then evicts it. Slots not
                    // yet translated when the failure happened stay null in the key array.
                    cacheKey = createCacheKey(translatedContentIds);
                }
            }

            if (cacheKey != null) {
                Policy fromCache = policyCache
                        .get(cacheKey);

                if (fromCache != null) {

                    if (debug) {
                        logger.finest("Policy cache HIT for " + cacheKey
                                + ". Policy: "
                                + fromCache.getClass().getName());
                    }
                    return fromCache;
                }
                if (debug)
                    logger.finest("Policy cache MISS for " + cacheKey);
            } else {
                policyCacheBypasses.incrementAndGet();
            }

            // The possibly null template id is passed on; getPolicyFor then takes it from the last
            // content.
            Policy policy = getPolicyFor(contents, inputTemplateId);

            if (cacheKey != null) {
                if (isPolicyCachable(contents)) {

                    if (debug) {
                        logger.finest("Policy cache PUT for " + cacheKey
                                + ". Policy: "
                                + policy.getClass().getName());
                    }

                    // Stores the policy by reference, so every later hit for this key returns this
                    // same instance until the entry is removed.
                    policyCache.put(cacheKey, policy);
                } else {
                    uncachablePolicies.incrementAndGet();
                }
            }

            return policy;
        } catch (OperationNotAllowedException e) {
            if (cacheKey != null) {
                // A policy that may not be accessed must not stay cached.
                policyCache.remove(cacheKey);
            }

            throw e;
        } finally {
            logger.exiting(CLASS, "getPolicy");
        }
    }

    /**
     * Should we cache this policy for these contents? If any content is
     * unversioned or is not a committed version, don't cache the policy.
     */
    private boolean isPolicyCachable(Content[] contents) throws CMException {
        // An empty array passes the loop and counts as cacheable. Example: a committed versioned
        // content passes; a null VersionInfo or an uncommitted version returns false at the first
        // such content.
        try {
            for (int i = 0; i < contents.length; i++) {
                Content content = contents[i];

                if (content.isUnversionedContent()) {
                    return false;
                }

                VersionInfo versionInfo = content.getVersionInfo();

                if (versionInfo == null || !versionInfo.isCommitted()) {
                    return false;
                }
            }

            return true;
        } catch (CMRuntimeException e) {
            // A CMRuntimeException while checking means the answer is unknown, so the policy is
            // treated as uncacheable and logged at FINE.
            logger
                    .logp(
                            Level.FINE,
                            CLASS,
                            "cachePolicy",
                            "Not caching policy because we can not tell if it is a committed version of a versioned content",
                            e);
            return false;
        }
    }

    /**
     * translate symbolic content ids to content ids and put translated contents
     * ids and content into arrays.
     *
     * @return true if every content id was symbolic.
     */
    private boolean fillContentArrayAndTranslateSymbolicIds(
            ContentId[] contentIds,
            VersionedContentId[] translatedContentIds, Content[] contents)
            throws CMException {
        // Starts true, so an empty array returns true; any concrete id clears it.
        boolean symbolic = true;

        for (int i = 0; i < contentIds.length; i++) {
            ContentId contentId = contentIds[i];

            boolean isSymbolicId = contentId.isSymbolicId();

            if (!isSymbolicId) {
                // Precondition: a non-symbolic id must be a VersionedContentId, or this cast
                // throws ClassCastException before the content is loaded.
                translatedContentIds[i] = (VersionedContentId) contentId;
                symbolic = false;
            }

            // Every id, symbolic or not, is loaded from the server; a failure leaves this and
            // later slots of both arrays null.
            contents[i] = (Content) server.getContent(contentId);

            if (isSymbolicId) {
                // A symbolic id's translation comes from the loaded content, so it is only known
                // after getContent succeeds.
                translatedContentIds[i] = contents[i].getContentId();
            }
        }
        return symbolic;
    }

    private Object createCacheKey(VersionedContentId[] translatedContentIds) {
        // A single id is its own key; several ids are wrapped in an ArrayUtil.Key over the array.
        return translatedContentIds.length == 1 ? translatedContentIds[0]
                : new ArrayUtil.Key(
                        translatedContentIds);
    }

    @Override
    public final Policy getPolicyFor(Content content) throws CMException {
        return getPolicyFor(new Content[] { content }, (ContentId) null);
    }

    @Override
    public final Policy getPolicyFor(Content content, ContentId inputTemplateId)
            throws CMException {
        return getPolicyFor(new Content[] { content }, inputTemplateId);
    }

    @Override
    public final Policy getPolicyFor(Content[] contents) throws CMException {
        return getPolicyFor(contents, (ContentId) null);
    }

    /**
     * The last content is the primary one. When no template id is given, its template is used, and
     * a missing one raises ContentOperationFailedException naming that content. The template id is
     * then loaded, checked to be an InputTemplate, and the policy is built and initialised.
     * Nothing is cached on this path.
     */
    @Override
    public final Policy getPolicyFor(Content[] contents, ContentId inputTemplateId)
            throws CMException {
        final String methodName = "getPolicyFor";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "getPolicyFor");

        try {
            if (inputTemplateId == null) {
                Content content = contents[contents.length - 1];

                inputTemplateId = content.getInputTemplateId();

                if (inputTemplateId == null) {
                    throw new ContentOperationFailedException("Content '"
                            + content.getContentId()
                            + "' has no input template");
                }
            }

            Object inputTemplateCandidate = getContent(inputTemplateId);
            InputTemplate inputTemplate;
            try {
                // A content that is not a template is reported as a CMRuntimeException carrying
                // both the id and the actual class name.
                inputTemplate = (InputTemplate) inputTemplateCandidate;
            } catch (ClassCastException e) {
                String msg = "Content " + inputTemplateId + " was not instanceof " +
                    InputTemplate.class.getName() + ": " +
                    inputTemplateCandidate.getClass().getName();
                throw new CMRuntimeException(msg);
            }

            return getPolicyFor(contents, inputTemplate);
        } finally {
            logger.exiting(CLASS, "getPolicyFor");
        }
    }

    @Override
    public final Policy createContent(int major, ContentId inputTemplateId)
            throws CMException {
        return createContent(major, null, inputTemplateId);
    }

    /**
     * Creates versioned content with a server-chosen id; create aborts it again if policy setup
     * fails.
     */
    @Override
    public final Policy createContent(int major, ContentId securityParentId,
            ContentId inputTemplateId) throws CMException {
        final String methodName = "createContent";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "createContent", new Integer(major));

        try {
            return create(internalCreateContent(major, securityParentId, false),
                    inputTemplateId);
        } finally {
            logger.exiting(CLASS, "createContent");
        }
    }

    @Override
    public final Policy createContent(VersionedContentId newContentId,
            ContentId securityParentId, ContentId inputTemplateId)
            throws CMException {
        final String methodName = "createContent";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "createContent", newContentId);

        try {
            return create(internalCreateContent(newContentId, securityParentId),
                    inputTemplateId);
        } finally {
            logger.exiting(CLASS, "createContent");
        }
    }


    @Override
    public final Policy createUnversionedContent(int major, ContentId inputTemplateId)
            throws CMException {
        return createUnversionedContent(major, null, inputTemplateId);
    }


    /**
     * Same as createContent, except the locked content is unversioned, which also keeps later
     * getPolicy results for it out of the cache via isPolicyCachable.
     */
    @Override
    public final Policy createUnversionedContent(int major,
            ContentId securityParentId, ContentId inputTemplateId) throws CMException {
        final String methodName = "createUnversionedContent";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "createUnversionedContent", new Integer(major));

        try {
            return create(internalCreateContent(major, securityParentId, true),
                    inputTemplateId);
        } finally {
            logger.exiting(CLASS, "createUnversionedContent");
        }
    }

    @Override
    public final Policy createContentCopy(VersionedContentId original)
            throws CMException {
        return createContentCopy(original, null);
    }

    @Override
    public final Policy createContentCopy(VersionedContentId original,
            ContentId securityParentId) throws CMException {
        final String methodName = "createContentCopy";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "createContentCopy", original);

        try {
            return createCopy(original, securityParentId);
        } finally {
            logger.exiting(CLASS, "createContentCopy");
        }
    }

    /**
     * Copies startVersion into a new version (clear false); setInputTemplateId decides whether a
     * given template id is stored on it.
     */
    @Override
    public final Policy createContentVersion(VersionedContentId startVersion, ContentId inputTemplateId,
            boolean setInputTemplateId) throws CMException {
        final String methodName = "createContentVersion";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "createContentVersion", new Object[] {
                    startVersion, inputTemplateId });

        try {
            return createNewVersion(startVersion, false, inputTemplateId, setInputTemplateId);
        } finally {
            logger.exiting(CLASS, "createContentVersion");
        }
    }

    @Override
    public final Policy createContentVersion(VersionedContentId startVersion, ContentId inputTemplateId)
            throws CMException {
        final String methodName = "createContentVersion";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "createContentVersion", new Object[] {
                    startVersion, inputTemplateId });

        try {
            return createNewVersion(startVersion, false, inputTemplateId);
        } finally {
            logger.exiting(CLASS, "createContentVersion");
        }
    }

    @Override
    public final Policy createContentVersion(VersionedContentId startVersion) throws CMException {
        return createContentVersion(startVersion, null);
    }

    /**
     * Builds an empty new version. An ImportVersionedContentId is passed through, so the new
     * version gets that exact id. Any other id is first turned into its -99 variant, from which
     * internalCreateContentVersion derives both the -999 new id and the -99 start.
     */
    @Override
    public final Policy createEmptyContentVersion(ContentId contentId,
            ContentId inputTemplateId) throws CMException {
        final String methodName = "createEmptyContentVersion";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "createEmptyContentVersion", new Object[] {
                    contentId, inputTemplateId });

        try {
            VersionedContentId startVersion;

            if (contentId instanceof ImportVersionedContentId) {
                startVersion = (ImportVersionedContentId) contentId;

            } else
                startVersion = contentId
                        .getOtherVersionId(-99);

            return createNewVersion(startVersion, true, inputTemplateId);
        } finally {
            logger.exiting(CLASS, "createEmptyContentVersion");
        }
    }

    /**
     * Commits all given policies in one server call; commit holds the hook order.
     */
    @Override
    public final void commitContents(Policy[] newVersions) throws CMException {
        final String methodName = "commitContents";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "commitContents", newVersions);

        try {
            commit(newVersions);
        } finally {
            logger.exiting(CLASS, "commitContents");
        }
    }

    @Override
    public final void commitContent(Policy newVersion) throws CMException {
        commitContents(new Policy[] { newVersion });
    }

    @Override
    public final void abortContents(Policy[] newVersions, boolean removeContentVersion)
            throws CMException {
        final String methodName = "abortContents";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "abortContents", newVersions);

        try {
            abort(newVersions, removeContentVersion);
        } finally {
            logger.exiting(CLASS, "abortContents");
        }
    }

    /**
     * Defaults to releasing the version without removing it.
     */
    @Override
    public final void abortContent(Policy newVersion) throws CMException {
        abortContent(newVersion, false);
    }

    @Override
    public final void abortContent(Policy newVersion, boolean removeContentVersion) throws CMException {
        abortContents(new Policy[] { newVersion }, removeContentVersion);
    }

    /**
     * Reads the whole history via getContentHistory and returns its version infos.
     */
    @Override
    public VersionInfo[] getVersionInfos(ContentId contentId) throws CMException {
        return getContentHistory(contentId).getVersionInfos();
    }

    /**
     * Two nulls are synonymous, and one null never matches. Symbolic ids are translated on the
     * server first, and a translation error yields false rather than an exception. The final
     * equals compares full ids, versions included.
     */
    @Override
    public boolean synonymousIds(ContentId oneContentId, ContentId anotherContentId)
            throws CMException {
        if (oneContentId == null) {
            return anotherContentId == null;
        } else if (anotherContentId == null) {
            return false;
        }

        try {
            if (oneContentId.isSymbolicId())
                oneContentId = server.translateSymbolicContentId(oneContentId);

            if (anotherContentId.isSymbolicId())
                anotherContentId = server
                        .translateSymbolicContentId(anotherContentId);
        } catch (CMException e) {
            return false;
        }

        return oneContentId.equals(anotherContentId);
    }

    /**
     * Double-checked lazy init: the first caller under the lock builds an alias registry for this
     * server and a processor that takes path segments from policies; later calls skip the lock.
     */
    private UrlPathSegmentAnnotationProcessor getUrlPathSegmentAnnotationProcessor() {
        if (urlPathSegmentAnnotationProcessor == null) {
            synchronized (webAliasAnnotationInitLock) {
                if (urlPathSegmentAnnotationProcessor == null) {
                    AliasRegistry aliasRegistry = new AliasRegistryExternalId.Factory().create(
                            this);

                    urlPathSegmentAnnotationProcessor = new UrlPathSegmentAnnotationProcessor(
                            aliasRegistry,
                            new UrlPathSegmentFromPolicy(
                                    new ContentIdFetcherInsertParent()));
                }
            }
        }

        return urlPathSegmentAnnotationProcessor;
    }

    /**
     * External ids are resolved before the null checks, so if an external id resolves to null it
     * compares like a null id; a lookup error yields false. Remaining ids compare with
     * equalsIgnoreVersion, so two versions of one content match.
     */
    @Override
    public boolean synonymousIdsIgnoreVersion(ContentId oneContentId,
            ContentId anotherContentId) throws CMException {
        try {
            if (oneContentId instanceof ExternalContentId) {
                oneContentId = server
                        .findContentIdByExternalId((ExternalContentId) oneContentId);
            }

            if (anotherContentId instanceof ExternalContentId) {
                anotherContentId = server
                        .findContentIdByExternalId((ExternalContentId) anotherContentId);
            }
        } catch (CMException e) {
            return false;
        }

        if (oneContentId == null) {
            return anotherContentId == null;
        } else if (anotherContentId == null) {
            return false;
        }

        return oneContentId.equalsIgnoreVersion(anotherContentId);
    }

    /**
     * Implements the CacheControl interface.
     */
    @Override
    public void forceCacheUpdate() throws CMException {
        // Each CacheControl method casts the wrapped server and delegates, so a server that does
        // not implement CacheControl fails with ClassCastException on every such call.
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.forceCacheUpdate();
    }

    @Override
    public void removeFromCache(ContentId key) throws CMException {
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.removeFromCache(key);
    }

    @Override
    public void removeAllAliasesFromCache(ContentId key)
            throws CMException {
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.removeAllAliasesFromCache(key);
    }

    @Override
    public void flushContentVersionIfInCache(ContentId key) throws CMException {
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.flushContentVersionIfInCache(key);
    }

    @Override
    public void clearContentVersionIfInCache(ContentId key) throws CMException {
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.clearContentVersionIfInCache(key);
    }

    @Override
    public void clearPermissionCache(ContentId contentId) {
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.clearPermissionCache(contentId);
    }


    @Override
    public void refreshContentIfInCache(ContentId key) throws CMException {
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.refreshContentIfInCache(key);
    }

    @Override
    public void loadContentVersionIntoCache(ContentId key) throws CMException {
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.loadContentVersionIntoCache(key);
    }

    /**
     * Always initialises the policy; the three-argument form with false skips init.
     */
    protected Policy getPolicyFor(Content[] contents, InputTemplate inputTemplate)
            throws CMException {
        return getPolicyFor(contents, inputTemplate, true);
    }

    @Override
    public int getPolicyCacheMaxSize() {
        return maxCacheSize;
    }


    /**
     * Get the default input template for the given content. This is the template specified by
     * dorvavia.defaults: inputTemplateId on the major config content.
     */
    public InputTemplate getDefaultInputTemplate(Content content) throws CMException {
        // Returns null when the major config has no such reference; a referenced content that is
        // not an InputTemplate raises CMRuntimeException.
        InputTemplate rootContentInputTemplate = null;
        ContentRead rootContent = getMajorConfig(content.getContentId());
        ContentId rootContentInputTemplateId = rootContent.getContentReference("dorvavia.defaults",
                "inputTemplateId");
        if (rootContentInputTemplateId != null) {
            Object inputTemplateCandidate = getContent(rootContentInputTemplateId);
            try {
                rootContentInputTemplate = (InputTemplate) inputTemplateCandidate;
            } catch (ClassCastException e) {
                String msg = "Content " + rootContentInputTemplateId + " was not instanceof " +
                    InputTemplate.class.getName() + ": " +
                    inputTemplateCandidate.getClass().getName();
                throw new CMRuntimeException(msg);
            }
        }
        return rootContentInputTemplate;
    }

    /**
     * Chooses the policy class from the template. When the template names none, a
     * WrappedClientContent as last content supplies a default instance, which receives this
     * server's factory if it is a PolicyImplBase. Other contents fall back to the class named by
     * their major's default template, which may still be null and is then passed to the factory as
     * it is. Init runs when initPolicy is true, and a PolicyReadReplaceFactory may then swap in a
     * replacement.
     */
    public Policy getPolicyFor(Content[] contents, InputTemplate inputTemplate, boolean initPolicy)
            throws CMException {

        String policyClassName = inputTemplate.getPolicyClassName();
        Policy newPolicy = null;
        if (policyClassName == null) {
            Content primaryContent = contents[contents.length - 1];
            if (primaryContent instanceof WrappedClientContent) {
                WrappedClientContent entry = (WrappedClientContent) contents[contents.length - 1];
                newPolicy = entry.createDefaultPolicyInstance();

                if (newPolicy instanceof PolicyImplBase)
                    ((PolicyImplBase) newPolicy).injectPolicyFactory(policyFactory);

            } else {
                InputTemplate rootTemplate = getDefaultInputTemplate(primaryContent);
                if (rootTemplate != null)
                    policyClassName = rootTemplate.getPolicyClassName();
            }
        }
        if (newPolicy == null) {

            newPolicy = policyFactory.createPolicy("top policy", null, policyClassName,
                    inputTemplate, contents, (String) null, this);
        }

        if (initPolicy) {
            newPolicy.init(null, contents, inputTemplate, null, this);
        }

        // The replacement is asked for after init, when the policy holds its contents; the
        // replacement is returned as it is, without init here.
        if (newPolicy instanceof PolicyReadReplaceFactory) {
            Policy replaceWith = ((PolicyReadReplaceFactory) newPolicy).replaceWith();
            if (replaceWith != null) {
                if (logger.isLoggable(Level.FINE))
                logger.fine("Policy Read Replace, Returning " + replaceWith
                        + " for " + newPolicy.getContentId().getContentIdString());
                newPolicy = replaceWith;
            }
        }

        return newPolicy;
    }

    /**
     * Get the configuration content of the major of the given content id.
     */
    protected ContentRead getMajorConfig(ContentId contentId) throws CMException {
        // Example: an id with major 7 maps to ContentId(0, 7), the config content read by
        // getDefaultInputTemplate.
        int major = contentId.getMajor();
        ContentId configContentId = new ContentId(0, major);

        return getContent(configContentId);
    }

    // --- CacheControl interface ---

    @Override
    public void setDisconnectedMode() {
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.setDisconnectedMode();
    }

    @Override
    public void setConnectedMode() {
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.setConnectedMode();
    }

    @Override
    public boolean isInConnectedMode() {
        CacheControl cacheControl = (CacheControl) getCMServer();

        return cacheControl.isInConnectedMode();
    }

    @Override
    public boolean isCurrentlyConnected() {
        CacheControl cacheControl = (CacheControl) getCMServer();

        return cacheControl.isCurrentlyConnected();
    }

    @Override
    public void assertConnected() throws DisconnectedException {
        CacheControl cacheControl = (CacheControl) getCMServer();

        cacheControl.assertConnected();
    }

    public PolicyFactory getPolicyFactory() {
        return policyFactory;
    }

    public void setPolicyFactory(PolicyFactory policyFactory) {
        this.policyFactory = policyFactory;
    }

    /**
     * As an inner class, every getter reads the live counters and cache of the enclosing server;
     * each value is a separate snapshot taken at call time.
     */
    public class PolicyCacheInspection {
        public long getPolicyCacheHits() {
            return policyCache.getStatistics().getHits();
        }

        public long getPolicyCacheMisses() {
            return policyCache.getStatistics().getMisses();
        }

        public long getPolicyCacheBypasses() {
            return policyCacheBypasses.get();
        }

        public long getUncachablePolicies() {
            return uncachablePolicies.get();
        }

        public long getCreatedContentVersions() {
            return createdContentVersions.get();
        }

        /**
         * Accesses sum hits, misses, bypasses and created versions; uncachable builds are not
         * added separately.
         */
        public long getNumberOfAccesses() {
            return getPolicyCacheHits() + getPolicyCacheMisses()
                    + getPolicyCacheBypasses() + getCreatedContentVersions();
        }

        /**
         * Example: 30 hits among 120 accesses gives round(100.0 / 120 * 30) = 25. With no
         * accesses, 100.0 / 0 is infinity, and times zero hits it gives NaN, which Math.round
         * turns into 0.
         */
        public int getTotalHitPercentage() {
            return (int) Math.round(100.0 / getNumberOfAccesses()
                    * getPolicyCacheHits());
        }

        public int getPolicyCacheMaxSize() {
            return maxCacheSize;
        }

        /**
         * Current entry count as reported by the cache map itself.
         */
        public int getPolicyCacheSize() {
            return policyCache.size();
        }
    }

    /**
     * Returns the single inspection instance created in the constructor.
     */
    public PolicyCacheInspection getPolicyCacheInspectionMBean() {
        return policyCacheInspection;
    }


}
