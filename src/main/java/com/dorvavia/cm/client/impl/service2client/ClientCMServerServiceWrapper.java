/*
 * Exposes a content store to client code through the CMServer and CacheControl interfaces by
 * delegating to a ClientCMServerServiceWrapperImpl built in the constructor. Most public methods
 * follow one pattern: log entry, derive a CMSubject from the thread's current Caller, resolve each
 * incoming ContentId to a VersionedContentId through impl, call the matching impl method, and log
 * exit in a finally block. getContent also runs every configured ContentFilter on the result,
 * while the Unfiltered variants skip that step. When an ApplicationComponentControl is supplied,
 * its status changes are fed into handleStatusChange, which switches permission-cache cleanup on
 * or off at connect and disconnect transitions. Cache statistics held by impl are published
 * through the inner SummaryBean and a set of managed beans.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.ContentHistory;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.DisconnectedException;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.client.filter.ContentFilter;
import com.dorvavia.cm.client.filter.ContentListFilterChain;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.client.impl.server2client.CallerUtil;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.cm.ContentPermissionCache;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ServiceStatusUtil;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.legacy.VersionWorkflowInfo;
import com.dorvavia.user.server.UserServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The wrapper itself keeps almost no content state; caches, permission data and major
 * configuration live in impl, and this class adds caller resolution, id normalisation, filtering,
 * logging and connection-status handling around it.
 */
public class ClientCMServerServiceWrapper implements CMServer, CacheControl
{
    /**
     * Source-class name passed to every LOG.entering and LOG.exiting call so the trace records are
     * attributed to this wrapper.
     */
    private static final String CLASS = ClientCMServerServiceWrapper.class.getName();
    private static final Logger LOG = LogUtil.getLog();

    protected final ContentRepository contentRepository;
    /**
     * Does the real work for nearly every method below; it receives this wrapper in its
     * constructor, so the two objects refer to each other.
     */
    protected final ClientCMServerServiceWrapperImpl impl;
    /**
     * Shared chain that is never handed out directly; getContentListFilterChain returns a clone of
     * it.
     */
    protected final ContentListFilterChain contentListFilterChain;
    /**
     * Filters applied in list order by getContent; a single rejection makes the content unreadable
     * through that method.
     */
    protected final List<ContentFilter> contentFilters;
    /**
     * May be null, in which case no status listener is registered; the connection-mode methods
     * further down dereference it directly.
     */
    protected final ApplicationComponentControl control;

    /**
     * Created after impl because its field initializers read statistics from impl.
     */
    final SummaryBean summaryBean;

    /**
     * Guards oldStatusCode so that the constructor's initial call and later listener callbacks
     * cannot interleave.
     */
    private final Object STATUS_LOCK = new Object();
    /**
     * Last status code seen by handleStatusChange; -1 until the first call, so the first
     * transition check compares against whatever ServiceStatusUtil reports for -1.
     */
    private int oldStatusCode = -1;

    public ClientCMServerServiceWrapper(ContentRepository repository, UserServer userServer, DelegatingUserServerHandler delegatingUserServerHandler,
            ContentListFilterChain contentListFilterChain, List<ContentFilter> contentFilters, int defaultVersion, long maxPermissionCacheTime,
            DisconnectedPermission permissionWhenDisconnected, ApplicationComponentControl control)
    {
        this.contentRepository = repository;
        this.contentListFilterChain = contentListFilterChain;
        this.contentFilters = contentFilters;
        this.control = control;

        // impl must be assigned before SummaryBean is constructed on the next line, since
        // SummaryBean's field initializers call impl.getContentStorage() and impl.permissionCache;
        // swapping the two would read a null impl.
        this.impl = new ClientCMServerServiceWrapperImpl(this, repository, userServer, delegatingUserServerHandler, defaultVersion,
                maxPermissionCacheTime, permissionWhenDisconnected);
        summaryBean = new SummaryBean();

        if (control != null) {
            // The listener is registered before the current status is read, so a change that
            // happens between the two steps is still delivered; a duplicate report is harmless
            // because handleStatusChange only reacts when the connected state flips.
            control.addStatusChangeListener(
                    new StatusChangeListener()
                    {
                        public void statusChange(int newStatusCode)
                        {
                            handleStatusChange(newStatusCode);
                        }
                    });

            // Seeds oldStatusCode with the present status and triggers the matching connect or
            // disconnect handling right away, instead of waiting for the first change event.
            handleStatusChange(control.getStatusCode());
        }
    }

    /**
     * Pure delegation; the wrapper adds no logging or caller resolution for this start-up step or
     * for initHandledMajors.
     */
    public void warmContentCacheWithMajorConfig() throws CMSServerException
    {
        impl.warmContentCacheWithMajorConfig();
    }

    public void initHandledMajors() throws CMSServerException
    {
        impl.initHandledMajors();
    }

    /**
     * Returns the content only if every ContentFilter accepts it, except for contents in the
     * user-data major, which bypass the filters; the entry log is guarded by FINER but the exit
     * log is not.
     */
    public ContentRead getContent(ContentId inContentId) throws CMException
    {
        final String methodName = "getContent";
        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, "getContent", inContentId);
        }

        try {
            // A null id is reported as a finder failure rather than being passed on to id
            // resolution.
            if (inContentId == null) {
                throw new EJBFinderException("No content with ContentId null");
            }

            CMSubject caller = getCMSubject();

            // Resolution happens under the caller's subject, so the resulting version may depend
            // on who asks.
            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            int major = contentId.getMajor();

            ContentRead retVal = impl.getContent(contentId, caller);

            // Contents whose major equals impl.userDataMajorId are returned without consulting any
            // filter.
            if (major != impl.userDataMajorId) {
                // Evaluate filters
                Iterator<ContentFilter> iterator = contentFilters.iterator();
                while (iterator.hasNext()) {
                    ContentFilter filter = iterator.next();
                    // Filters see this wrapper as their CMServer, so a filter may call back into
                    // it; the first filter that returns false stops the loop and its toString()
                    // appears in the finder exception message.
                    if (!filter.accept(this, retVal)) {
                        throw ServiceUtilInternal.createNewFinderException("Content " + contentId +
                                " not accepted by filter " + filter.toString());
                    }
                }
            }

            return retVal;
        } finally {
            LOG.exiting(CLASS, "getContent");
        }
    }

    /**
     * Same lookup as getContent without the filter loop and without the user-data major check; the
     * returned content is also logged on exit.
     */
    public ContentRead getContentUnfiltered(ContentId inContentId) throws CMException
    {
        final String methodName = "getContentUnfiltered";
        LOG.entering(CLASS, methodName, inContentId);

        ContentRead retVal = null;

        try {
            if (inContentId == null) {
                throw new EJBFinderException("No content with ContentId null");
            }

            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getContent(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * Goes through getContent, so filtered-out content may also be reported as absent; a null id
     * gives false without any lookup.
     */
    public boolean contentExists(ContentId inContentId) throws CMException
    {
        final String methodName = "contentExists";
        LOG.entering(CLASS, methodName, inContentId);

        boolean retVal = false;

        try {
            if (inContentId != null) {
                try {
                    // Only a ContentOperationFailedException is turned into false; any other
                    // CMException from getContent propagates to the caller.
                    retVal = getContent(inContentId) != null;
                } catch (ContentOperationFailedException e) {
                    // fall through, value false, content does not exist
                }
            }
        } finally {
            LOG.exiting(CLASS, methodName, Boolean.valueOf(retVal));
        }

        return retVal;
    }

    /**
     * Existence check without filters: it calls impl.getContent directly, and only an
     * EJBFinderException from that call is treated as "does not exist".
     */
    public boolean contentExistsUnfiltered(ContentId inContentId) throws CMException
    {
        final String methodName = "contentExistsUnfiltered";
        LOG.entering(CLASS, methodName, inContentId);

        boolean retVal = false;

        try {
            if (inContentId != null) {
                // Caller and id are resolved outside the inner try, so a failure while resolving
                // the id propagates instead of producing false.
                CMSubject caller = getCMSubject();

                VersionedContentId contentId = toVersionedContentId(inContentId, caller);

                try {
                    retVal = impl.getContent(contentId, caller) != null;

                } catch (EJBFinderException e) {
                    // fall through, value false, content does not exist
                }
            }
        } finally {
            LOG.exiting(CLASS, methodName, Boolean.valueOf(retVal));
        }

        return retVal;
    }

    /**
     * Reads the thread's caller through CallerUtil; getCMSubject builds on this value.
     */
    public com.dorvavia.user.server.Caller getCurrentCaller()
    {
        final String methodName = "getCurrentCaller";
        LOG.entering(CLASS, methodName);

        com.dorvavia.user.server.Caller retVal = null;

        try {
            retVal = CallerUtil.getCurrentCaller();
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * Sets the caller that later calls on the same thread pick up through getCurrentCaller and
     * getCMSubject.
     */
    public void setCurrentCaller(com.dorvavia.user.server.Caller caller)
    {
        final String methodName = "setCurrentCaller";
        LOG.entering(CLASS, methodName, caller);

        try {
            CallerUtil.setCurrentCaller(caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Major lookups are forwarded to impl with no caller subject and no logging.
     */
    public int getMajorByName(String name) throws CMException
    {
        return impl.getMajorByName(name);
    }

    public MajorInfo[] getHandledMajors()
    {
        return impl.getHandledMajors();
    }

    public MajorInfo getMajorInfo(int major) throws CMException
    {
        return impl.getMajorInfo(major);
    }

    /**
     * Same resolve-then-delegate pattern as the other readers: the id is turned into a
     * VersionedContentId under the caller's subject before impl sees it.
     */
    public TagInfo[] getAllTagInfos(ContentId inContentId) throws CMException
    {
        final String methodName = "getAllTagInfos";
        LOG.entering(CLASS, methodName, inContentId);

        TagInfo[] retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getAllTagInfos(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    public ContentHistory getContentHistory(ContentId inContentId) throws CMException
    {
        final String methodName = "getContentHistory";
        LOG.entering(CLASS, methodName, inContentId);

        ContentHistory retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getContentHistory(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * Entry and exit logging are both skipped unless FINER is enabled, so the info object is
     * formatted only when tracing is active.
     */
    public ContentInfo getContentInfo(ContentId inContentId) throws CMException
    {
        final String methodName = "getContentInfo";
        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, methodName, inContentId);
        }

        ContentInfo info = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            info = impl.getContentInfo(contentId, caller);

            return info;
        } finally {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.exiting(CLASS, methodName, info);
            }
        }
    }

    public LockInfo getLockInfo(ContentId inContentId) throws CMException
    {
        final String methodName = "getLockInfo";
        LOG.entering(CLASS, methodName, inContentId);

        LockInfo retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getLockInfo(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * Even an already versioned id goes through toVersionedContentId, so impl always receives an
     * id that has passed the same resolution as every other call.
     */
    public VersionInfo getVersionInfo(VersionedContentId inContentId) throws CMException
    {
        final String methodName = "getVersionInfo";
        LOG.entering(CLASS, methodName, inContentId);

        VersionInfo retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getVersionInfo(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * Same behaviour as the ContentId overload of getWorkflowInfo further down; both call
     * impl.getContentWorkflowInfo.
     */
    public WorkflowInfo getWorkflowInfo(VersionedContentId inContentId) throws CMException
    {
        final String methodName = "getWorkflowInfo";
        LOG.entering(CLASS, methodName, inContentId);

        WorkflowInfo retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getContentWorkflowInfo(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * Two steps: the id is first normalised by toVersionedContentId, then impl translates the
     * normalised id under the same caller subject.
     */
    public VersionedContentId translateSymbolicContentId(ContentId inContentId)
            throws CMException
    {
        final String methodName = "translateSymbolicContentId";
        LOG.entering(CLASS, methodName, inContentId);

        VersionedContentId retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId,
                    caller);

            retVal = impl.translateSymbolicContentId(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * Search methods pass the expression straight to impl along with the current subject; no id
     * resolution is involved.
     */
    @Deprecated
    public int countContentIdsBySearchExpression(
            SearchExpression searchExpr) throws CMException {
        final String methodName = "countContentIdsBySearchExpression";
        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, methodName, searchExpr);
        }

        try {
            return impl.countContentIdsBySearchExpression(searchExpr, getCMSubject());
        } finally {
            LOG.exiting(CLASS, methodName);
        }

    }

    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression searchExpr) throws CMException {
        final String methodName = "findContentIdsBySearchExpression";
        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, methodName, searchExpr);
        }

        try {
            return impl.findContentIdsBySearchExpression(searchExpr, getCMSubject());
        } finally {
            LOG.exiting(CLASS, methodName);
        }

    }

    /**
     * Delegates with offset 0, so this overload returns at most limit ids counted from the first
     * match.
     */
    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression searchExpr, int limit) throws CMException
    {
        final String methodName = "findContentIdsBySearchExpression";
        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, methodName, new Object[] { searchExpr,
                    new Integer(limit) });
        }

        try {
            return impl.findContentIdsBySearchExpression(searchExpr, limit,
                    0, getCMSubject());
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(
            SearchExpression searchExpr, int limit, int offset)
            throws CMException
    {
        final String methodName = "findContentIdsBySearchExpression";
        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, methodName, new Object[] { searchExpr,
                    new Integer(limit), new Integer(offset) });
        }

        try {
            return impl.findContentIdsBySearchExpression(searchExpr, limit,
                    offset, getCMSubject());
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * The external id is handed to impl as is; only the caller subject is derived here.
     */
    public VersionedContentId findContentIdByExternalId(ExternalContentId externalId) throws CMException
    {
        final String methodName = "findContentIdByExternalId";
        LOG.entering(CLASS, methodName, externalId);

        VersionedContentId retVal = null;

        try {
            CMSubject caller = getCMSubject();

            retVal = impl.findContentIdByExternalId(externalId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * Exit is logged without the result, unlike most readers above.
     */
    public ContentId[] getSecurityChildren(ContentId inContentId) throws CMException
    {
        final String methodName = "getSecurityChildren";

        LOG.entering(CLASS, methodName, inContentId);

        ContentId[] retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getSecurityChildren(contentId, getCMSubject());
            return retVal;

        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Shorthand for the five-argument impl call with null groupName and null name.
     */
    public ContentId[] getReferringContentIds(ContentId inContentId,
            int versionFlag) throws CMException
    {
        final String methodName = "getReferringContentIds";

        LOG.entering(CLASS, methodName, new Object[] { inContentId,
                new Integer(versionFlag) });

        ContentId[] retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId,
                    caller);

            retVal = impl.getReferringContentIds(contentId, versionFlag, null,
                    null, getCMSubject());
            return retVal;

        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * groupName and name are forwarded unchanged to impl together with the version flag.
     */
    public ContentId[] getReferringContentIds(ContentId inContentId,
            int versionFlag, String groupName, String name) throws CMException
    {
        final String methodName = "getReferringContentIds";

        LOG.entering(CLASS, methodName, new Object[] { inContentId,
                new Integer(versionFlag), groupName, name });

        ContentId[] retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId,
                    caller);

            retVal = impl.getReferringContentIds(contentId, versionFlag,
                    groupName, name, getCMSubject());
            return retVal;

        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Both entry and exit logging depend on FINER being enabled.
     */
    public boolean checkPermission(ContentId inContentId, String permission,
            boolean validateSessionKey) throws CMException
    {
        final String methodName = "checkPermission";
        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, methodName, new Object[] { inContentId,
                    permission, Boolean.valueOf(validateSessionKey) });
        }

        boolean gotPermission = false;

        try {
            VersionedContentId contentId = toVersionedContentId(inContentId,
                    getCMSubject());

            // Unlike most delegations, impl receives the raw Caller from getCurrentCaller, which
            // may be null, instead of the CMSubject used to resolve the id.
            gotPermission = impl.checkPermission(contentId, permission,
                    validateSessionKey, getCurrentCaller());

            return gotPermission;
        } finally {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.exiting(CLASS, methodName, Boolean.valueOf(gotPermission));
            }
        }
    }

    /**
     * Accepts only two names and maps them to fixed ids: "DEFAULT_STAGE" to 1 and "HEAD" to 0; any
     * other name raises OperationFailureException.
     */
    public int getTagIdByName(String name) throws CMException
    {
        if (name.equals("DEFAULT_STAGE")) {
            return 1;
        } else if (name.equals("HEAD")) {
            return 0;
        } else {
            throw new OperationFailureException(
                    "Only HEAD and DEFAULT_STAGE are supported at the moment.");
        }
    }

    /**
     * Inverse of getTagIdByName: 1 gives "DEFAULT_STAGE", 0 gives "HEAD", every other id raises
     * OperationFailureException.
     */
    public String getTagNameById(int tagId) throws CMException
    {
        if (tagId == 1) {
            return "DEFAULT_STAGE";
        } else if (tagId == 0) {
            return "HEAD";
        } else {
            throw new OperationFailureException(
                    "Only HEAD and DEFAULT_STAGE are supported at the moment.");
        }
    }

    public ContentListFilterChain getContentListFilterChain() throws CMException
    {
        // Each call returns a fresh copy produced by clone, so changes a caller makes to it do not
        // reach the shared contentListFilterChain field.
        return (ContentListFilterChain) contentListFilterChain.clone();
    }

    /**
     * Creates one content and returns only its id; unlike createLockedContents, the content object
     * is unlocked before its id is returned.
     */
    public VersionedContentId createContent(VersionedContentId inNewContentId,
            VersionedContentId inOldContentId, ContentId securityParentId) throws CMException
    {
        final String methodName = "createContent";

        LOG.entering(CLASS, methodName);

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId newContentId = toVersionedContentId(inNewContentId, caller);

            VersionedContentId oldContentId = toVersionedContentId(inOldContentId, caller);

            ContentImpl content = impl.createContentSub(newContentId,
                    oldContentId, securityParentId, caller);

            // The unlock happens before the id is read, so the content is no longer held when
            // control returns to the caller.
            content.unlock();

            return content.getContentId();

        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Creates one content per entry in newContentIds and returns them without unlocking, leaving
     * commit or abort to the caller through commitContents or abortContents.
     */
    public Content[] createLockedContents(VersionedContentId[] newContentIds, VersionedContentId[] oldContentIds,
            ContentId securityParentId) throws CMException
    {
        final String methodName = "createLockedContents";

        LOG.entering(CLASS, methodName);

        try {

            CMSubject caller = getCMSubject();

            List<Content> createdContents = new ArrayList<Content>();

            // use newContentIds as reference array since its the first array passed in,
            // for create this is the method's mandatory array, the second array can be null.
            for (int c = 0; c < newContentIds.length; c++) {
                VersionedContentId ncid = newContentIds[c];
                // oldContentIds may be null or shorter than newContentIds; missing positions
                // become null, e.g. three new ids and one old id pair old[0] with new[0] and null
                // with new[1] and new[2].
                VersionedContentId ocid = (oldContentIds != null && oldContentIds.length > c) ? oldContentIds[c]
                        : null;

                ncid = toVersionedContentId(ncid, caller);
                ocid = toVersionedContentId(ocid, caller);

                // All contents share the single securityParentId passed in.
                ContentImpl content = impl.createContentSub(ncid, ocid, securityParentId, caller);

                createdContents.add(content);
            }

            // The result array keeps the order of newContentIds.
            return createdContents.toArray(new Content[0]);

        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Rejects duplicate ids before anything is committed, through toVersionedContentIds.
     */
    public void commitContents(VersionedContentId[] inIds) throws CMException
    {
        final String methodName = "commitContents";

        // Tracing for this method is keyed on FINE rather than FINER, and the flag is read once so
        // entry and exit records are logged as a pair.
        boolean trace = LOG.isLoggable(Level.FINE);
        if (trace) {
            LOG.entering(CLASS, methodName, inIds);
        }

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId[] ids = toVersionedContentIds(inIds, caller);

            impl.commitContents(ids, caller);
        } finally {
            if (trace) {
                LOG.exiting(CLASS, methodName);
            }
        }
    }

    /**
     * Ids are deduplicated and resolved exactly as in commitContents; what the returned ids
     * contain is decided by impl.abortContents.
     */
    public VersionedContentId[] abortContents(VersionedContentId[] inIds,
            boolean removeContentVersions) throws CMException
    {
        final String methodName = "abortContents";
        LOG.entering(CLASS, methodName);

        VersionedContentId[] retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId[] ids = toVersionedContentIds(inIds, caller);

            retVal = impl.abortContents(ids, removeContentVersions, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName);
        }

    }

    /**
     * The whole content identified by the resolved id is handed to impl for removal;
     * removeContentVersion below deals with a single version.
     */
    public void removeContent(ContentId inContentId) throws CMException
    {
        final String methodName = "removeContent";

        LOG.entering(CLASS, methodName);

        try {
            CMSubject subject = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, subject);

            impl.removeContent(contentId, subject);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    public VersionedContentId[] removeContentVersion(
            VersionedContentId inContentId) throws CMException
    {
        final String methodName = "removeContentVersion";

        LOG.entering(CLASS, methodName);

        VersionedContentId[] retVal = null;

        try {
            CMSubject subject = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId,
                    subject);

            retVal = impl.removeContentVersion(contentId, subject);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Lock operations refuse a caller without a principal before resolving the id, raising a lock
     * exception with code 1 whose message includes the subject.
     */
    public void lock(ContentId inContentId, int version,
            long expireTimeoutMillis) throws CMException
    {
        final String methodName = "lock";
        LOG.entering(CLASS, methodName);

        try {
            CMSubject caller = getCMSubject();

            // getCMSubject never passes a null Caller to convertCaller, but this check still
            // covers a null subject or a subject without a principal, such as one derived from the
            // NOBODY caller if it has none.
            if (caller == null || caller.getPrincipal() == null) {
                throw ServiceUtilInternal.createNewLockException(
                        "unknown caller " + caller, 1);
            }

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.lock(contentId, version, expireTimeoutMillis, caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Same principal check as lock, then releases the caller's lock through impl.unlock.
     */
    public void unlock(ContentId inContentId) throws CMException
    {
        final String methodName = "unlock";

        LOG.entering(CLASS, methodName);

        try {
            CMSubject caller = getCMSubject();

            if (caller == null || caller.getPrincipal() == null) {
                throw ServiceUtilInternal.createNewLockException(
                        "unknown caller " + caller, 1);
            }

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.unlock(contentId, caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Same principal check as lock and unlock; the unlock itself is impl.forceUnlock rather than
     * impl.unlock.
     */
    public void forceUnlock(ContentId inContentId) throws CMException
    {
        final String methodName = "forceUnlock";

        LOG.entering(CLASS, methodName);

        try {
            CMSubject caller = getCMSubject();

            if (caller == null || caller.getPrincipal() == null) {
                throw ServiceUtilInternal.createNewLockException(
                        "unknown caller " + caller, 1);
            }

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.forceUnlock(contentId, caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Resolves the id and leaves the lock check entirely to impl.assertLocked.
     */
    public void assertLocked(ContentId inContentId) throws CMException
    {
        final String methodName = "assertLocked";
        LOG.entering(CLASS, methodName);

        boolean isLocked = false;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.assertLocked(contentId, caller);
        } finally {
            LOG.exiting(CLASS, methodName, Boolean.valueOf(isLocked));
        }

    }

    /**
     * Single point through which every public method normalises ids; all resolution logic lives in
     * impl.
     */
    VersionedContentId toVersionedContentId(ContentId contentId, CMSubject caller) throws CMException
    {
        return impl.toVersionedContentId(contentId, caller);
    }

    /**
     * Resolves each id in order and keeps positions, e.g. [a, b] yields [va, vb]; an empty array
     * yields an empty array.
     */
    VersionedContentId[] toVersionedContentIds(ContentId[] inIds, CMSubject caller) throws CMException
    {
        int count = inIds.length;
        VersionedContentId[] ids = new VersionedContentId[count];
        // Duplicates are detected after resolution, so two different inputs that resolve to the
        // same versioned id are also rejected.
        Set<VersionedContentId> idSet = new HashSet<VersionedContentId>();

        for (int i = 0; i < count; i++) {
            VersionedContentId contentId = toVersionedContentId(inIds[i], caller);
            ids[i] = contentId;
            // HashSet.add returns false for an id already present, which aborts the whole batch
            // before impl sees any of it.
            if (!idSet.add(contentId)) {
                throw new OperationFailureException("Duplicate content ids found in array:" + inIds);
            }
        }

        return ids;
    }

    /**
     * Returns impl itself typed as its ClientContentContainer interface.
     */
    public ClientContentContainer getClientContentContainer()
    {
        return impl;
    }

    /**
     * Builds the subject used by nearly every method; when no caller is set on the thread, the
     * NOBODY caller is substituted, so convertCaller is never given null.
     */
    public CMSubject getCMSubject()
    {
        com.dorvavia.user.server.Caller caller = getCurrentCaller();

        if (caller == null) {
            caller = com.dorvavia.user.server.Caller.NOBODY_CALLER;
        }

        return ServiceUtilInternal.convertCaller(caller);
    }

    /**
     * The cache-control methods from here on all resolve the id under the current subject and
     * forward to the impl method of the same purpose.
     */
    public void flushContentVersionIfInCache(ContentId inContentId) throws CMException
    {
        final String methodName = "flushContentVersionIfInCache";
        LOG.entering(CLASS, methodName, inContentId);

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.flushContentVersionIfInCache(contentId, caller);

        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    public void loadContentVersionIntoCache(ContentId inContentId) throws CMException
    {
        final String methodName = "loadContentVersionIntoCache";
        LOG.entering(CLASS, methodName, inContentId);

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.loadContentVersionIntoCache(contentId, caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Affects the cache as a whole, so no id is resolved; only the subject is passed.
     */
    public void forceCacheUpdate() throws CMException
    {
        final String methodName = "forceCacheUpdate";
        LOG.entering(CLASS, methodName);

        try {
            CMSubject caller = getCMSubject();

            impl.forceCacheUpdate(caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    public void removeFromCache(ContentId inContentId)
    throws CMException {
        final String methodName = "removeFromCache";
        LOG.entering(CLASS, methodName, inContentId);

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.removeFromCache(contentId, caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    public void refreshContentIfInCache(ContentId inContentId) throws CMException {
        final String methodName = "refreshContentIfInCache";
        LOG.entering(CLASS, methodName, inContentId);

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.refreshContentIfInCache(contentId, caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    public void clearContentVersionIfInCache(ContentId inContentId)
    throws CMException {
        final String methodName = "clearContentVersionIfInCache";
        LOG.entering(CLASS, methodName, inContentId);

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.clearContentVersionIfInCache(contentId, caller);

        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Forwards to impl.removeFromCache, the same call that removeFromCache makes.
     */
    public void removeAllAliasesFromCache(ContentId inContentId)
    throws CMException
    {
        final String methodName = "removeAllAliasesFromCache";
        LOG.entering(CLASS, methodName, inContentId);

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.removeFromCache(contentId, caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Declares no checked exception: any CMException from subject or id resolution or from impl is
     * swallowed, and the method simply returns.
     */
    public void clearPermissionCache(ContentId inContentId) {
        final String methodName = "clearPermissionCache";
        LOG.entering(CLASS, methodName, inContentId);

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.clearPermissionCache(contentId, caller);
        } catch (CMException e) {
            // The finally block still runs after this return, so an exit record is logged on the
            // failure path too.
            return;
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Only a change in connected state triggers a handler; a status change that stays connected or
     * stays disconnected just records the new code.
     */
    protected void handleStatusChange(int newStatusCode)
    {
        synchronized (STATUS_LOCK) {
            // Both codes are reduced to a connected flag by ServiceStatusUtil, so the actual
            // numeric codes matter only through that mapping.
            boolean wasConnected = ServiceStatusUtil.isConnected(oldStatusCode);
            boolean isConnected = ServiceStatusUtil.isConnected(newStatusCode);

            if (isConnected != wasConnected) {
                if (isConnected) {
                    changedToConnected();
                } else {
                    changedToDisconnected();
                }
            }

            // Updated after the handlers run and inside the lock, so the next call compares
            // against this status.
            oldStatusCode = newStatusCode;
        }
    }

    /**
     * Switches off cleanup of impl's permission cache for as long as the component is
     * disconnected.
     */
    protected void changedToDisconnected()
    {
        impl.permissionCache.setCleanUpEnabled(false);
    }

    /**
     * Switches permission-cache cleanup back on once the component reports itself connected again.
     */
    protected void changedToConnected()
    {
        impl.permissionCache.setCleanUpEnabled(true);
    }

    /**
     * Asks the control to disconnect; the resulting status change, if any, reaches
     * handleStatusChange through the listener registered in the constructor.
     */
    public void setDisconnectedMode()
    {
        control.disconnect();
    }

    public void setConnectedMode()
    {
        control.connect();
    }

    /**
     * Reports the requested mode from the control's requested status code, which can differ from
     * the actual state reported by isCurrentlyConnected.
     */
    public boolean isInConnectedMode()
    {
        return ServiceStatusUtil.isConnected(control.getRequestedStatusCode());
    }

    public boolean isCurrentlyConnected()
    {
        return control.isConnected();
    }

    /**
     * Throws DisconnectedException whenever the control does not report an actual connection,
     * regardless of the requested mode.
     */
    public void assertConnected() throws DisconnectedException
    {
        if (!control.isConnected()) {
            throw new DisconnectedException();
        }
    }

    /**
     * ContentId overload with FINER-guarded entry logging; it resolves the id and calls
     * impl.getContentWorkflowInfo like the VersionedContentId overload.
     */
    public WorkflowInfo getWorkflowInfo(ContentId inContentId) throws CMException {
        final String methodName = "getWorkflowInfo";

        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, methodName, inContentId);
        }

        WorkflowInfo retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getContentWorkflowInfo(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * The workflow readers that follow share one shape: resolve the id under the current subject,
     * forward to impl, and log the result on exit.
     */
    public WorkflowAction[] getAllActions(ContentId inContentId) throws CMException {
        final String methodName = "getAllActions";

        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, methodName, inContentId);
        }

        WorkflowAction[] retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getAllActions(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    public WorkflowState[] getAllStates(ContentId inContentId) throws CMException {
        final String methodName = "getAllStates";

        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, methodName, inContentId);
        }

        WorkflowState[] retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getAllStates(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * The deprecation warning for the legacy VersionWorkflowInfo type is suppressed for this
     * method.
     */
    @SuppressWarnings("deprecation")
    public VersionWorkflowInfo getVersionWorkflowInfo(ContentId inContentId) throws CMException {
        final String methodName = "getVersionWorkflowInfo";

        if (LOG.isLoggable(Level.FINER)) {
            LOG.entering(CLASS, methodName, inContentId);
        }

        VersionWorkflowInfo retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getVersionWorkflowInfo(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    public VersionedContentId getWorkflowId(ContentId inContentId) throws CMException {
        final String methodName = "getWorkflowId";

        LOG.entering(CLASS, methodName, inContentId);

        VersionedContentId retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getWorkflowId(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    public WorkflowState getWorkflowState(ContentId inContentId) throws CMException {
        final String methodName = "getWorkflowState";

        LOG.entering(CLASS, methodName, inContentId);

        WorkflowState retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getWorkflowState(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    public WorkflowAction[] getWorkflowActions(ContentId inContentId) throws CMException {
        final String methodName = "getWorkflowActions";

        LOG.entering(CLASS, methodName, inContentId);

        WorkflowAction[] retVal = null;

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            retVal = impl.getWorkflowActions(contentId, caller);
            return retVal;
        } finally {
            LOG.exiting(CLASS, methodName, retVal);
        }
    }

    /**
     * Both the content id and the workflow id are resolved under the same subject before impl
     * links them.
     */
    public void setWorkflowId(ContentId inContentId, VersionedContentId inWorkflowId) throws CMException {
        final String methodName = "setWorkflowId";

        LOG.entering(CLASS, methodName, new Object[] { inContentId, inWorkflowId });

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            VersionedContentId workflowId = toVersionedContentId(inWorkflowId, caller);

            impl.setWorkflowId(contentId, workflowId, caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * The action is passed to impl unchanged; only the content id is resolved here.
     */
    public void doWorkflowAction(ContentId inContentId, WorkflowAction action) throws CMException {
        final String methodName = "doWorkflowAction";

        LOG.entering(CLASS, methodName, new Object[] { inContentId, action });

        try {
            CMSubject caller = getCMSubject();

            VersionedContentId contentId = toVersionedContentId(inContentId, caller);

            impl.doWorkflowAction(contentId, action, caller);
        } finally {
            LOG.exiting(CLASS, methodName);
        }
    }

    /**
     * Management view over impl's cache statistics; it is an inner class so that its initializers
     * can reach the enclosing wrapper's impl.
     */
    public class SummaryBean
    {
        /**
         * The statistics objects are fetched once, when the bean is built, and every getter below
         * reads through these stored references.
         */
        CollectionStatistics cleanMapStatistics = impl.getContentStorage()
                .getCleanMapStatistics();
        CollectionStatistics dirtyMapStatistics = impl.getContentStorage()
                .getDirtyMapStatistics();
        ContentPermissionCache.Statistics permissionCacheStatistics = impl.permissionCache
                .getStatistics();

        /**
         * Accesses are counted as hits plus misses; the dirty map is not included in the access
         * totals.
         */
        public long getCleanMapAccesses()
        {
            return cleanMapStatistics.getHits() + cleanMapStatistics.getMisses();
        }

        public long getPermissionCacheAccesses()
        {
            return permissionCacheStatistics.getHits()
                    + permissionCacheStatistics.getMisses();
        }

        /**
         * Total used as the weight denominator in getHitPercentage.
         */
        public long getNumberOfAccesses()
        {
            return getCleanMapAccesses() + getPermissionCacheAccesses();
        }

        /**
         * Percentages here come straight from the statistics objects; getHitPercentage combines
         * the two.
         */
        public int getCleanMapHitPercentage()
        {
            return cleanMapStatistics.getHitPercentage();
        }

        public int getPermissionCacheHitPercentage()
        {
            return permissionCacheStatistics.getHitPercentage();
        }

        /**
         * Provides the hit percentage (0-100) over all cache requests,
         * as the access-weighted average of the clean map and permission
         * cache hit percentages.
         * @return hit percentage
         */
        public int getHitPercentage() {
            // Worked example: clean map 80% over 300 accesses and permission cache 50% over 100
            // accesses gives (80*300 + 50*100) / 400 = 29000 / 400 = 72.5.
            double percent = (double)(
                    getCleanMapHitPercentage() * getCleanMapAccesses() +
                    getPermissionCacheHitPercentage() * getPermissionCacheAccesses()) /
                    getNumberOfAccesses();

            // Math.round rounds halves up, so 72.5 becomes 73; with zero accesses in total the
            // division is 0.0/0 = NaN, and Math.round(NaN) yields 0.
            return (int)Math.round(percent);
        }

        /**
         * Sizes are reported separately for the clean map, the dirty map and the permission cache,
         * with no combined total.
         */
        public int getCleanMapSize()
        {
            return cleanMapStatistics.getSize();
        }

        public int getDirtyMapSize()
        {
            return dirtyMapStatistics.getSize();
        }

        public int getPermissionCacheSize()
        {
            return permissionCacheStatistics.getSize();
        }

    }

    /**
     * Returns the single SummaryBean created in the constructor.
     */
    public SummaryBean getSummaryMBean()
    {
        return summaryBean;
    }

    public DescriptiveManagedBean[] getManagedBeans()
    {
        // A new array is built on each call: the summary is published at INFO detail, while the
        // three raw statistics objects are fetched from impl again and published at FINE detail.
        return new DescriptiveManagedBean[] {
                new StandardDescriptiveManagedBean(null, summaryBean, DetailLevel.INFO,
                        "ClientWrapper", "ClientWrapperSummary"),
                new StandardDescriptiveManagedBean(null, impl.permissionCache
                        .getStatistics(), DetailLevel.FINE,
                        "ClientWrapper", "PermissionCache"),
                new StandardDescriptiveManagedBean(null, impl.getContentStorage()
                        .getCleanMapStatistics(), DetailLevel.FINE,
                        "ClientWrapper", "CleanMapDetails"),
                new StandardDescriptiveManagedBean(null, impl.getContentStorage()
                        .getDirtyMapStatistics(), DetailLevel.FINE,
                        "ClientWrapper", "DirtyMapDetails") };
    }

    /**
     * Lock listing is forwarded to impl with the current subject and without any logging.
     */
    public LockInfo[] findAllLocks() throws CMException {
        return impl.findAllLocks(getCMSubject());
    }
}
