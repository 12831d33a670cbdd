package com.dorvavia.ejb.cm;

import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.legacy.ContentWorkflowInfo;
import com.dorvavia.service.cm.legacy.VersionWorkflowInfo;
import com.dorvavia.service.cm.legacy.WorkflowInfo;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBObject;
import javax.ejb.FinderException;

/**
 * Content management interface.
 */
public interface CMService
    extends EJBObject
{
    /**
     * Every method declares RemoteException because this is an EJB remote interface. Calls go over
     * RMI, so arguments and results are passed by value and must be serializable.
     */
    public MajorInfo getMajorByName(String externalName)
        throws FinderException, RemoteException;

    /**
     * Takes no CMSubject and declares no security exception, unlike the content methods.
     */
    public MajorInfo[] getHandledMajors()
        throws RemoteException;

    /**
     * Lookup by major number. As with getMajorByName, a FinderException from the EJB API signals a
     * failed lookup.
     */
    public MajorInfo getMajorInfo(int major)
        throws FinderException, RemoteException;

    /**
     * Takes an unversioned major/minor ContentId plus an explicit saveVersion and lockTimeoutAge.
     * The overload below takes a RealContentId, which already names the version.
     */
    public ContentTransfer getContent(
        ContentId id, int saveVersion, long lockTimeoutAge,
        ContentTransferFilter filter, CMSubject caller)
        throws CMSSecurityException, RemoteException;

    /**
     * Versioned read. Like the overload above, it declares only security and remote failures, not
     * missing content.
     */
    public ContentTransfer getContent(RealContentId id,
                                      ContentTransferFilter filter,
                                      CMSubject caller)
        throws CMSSecurityException, RemoteException;

    /**
     * Unlike the reads, commit can also report missing content or a conflict. batchCommit below
     * takes an array of such commands with one filter and caller.
     */
    public ContentTransfer commit(
        ContentTransferCommand ct, ContentTransferFilter filter,
        CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException,
               CMSConflictException, RemoteException;

    /**
     * Attempts to remove <b>all content versions</b> with the specified major
     * and minor. This will fail if the content is part of a dependency structure,
     * since the removal would result in inconsistent data otherwise.
     *
     * <p>Please note that versions with minorversion 0 are exempt from this.</p>
     *
     * @param id the major/minor id
     * @param caller the CMSubject that should have permission to remove
     *
     * @return an array of RealContentId:s, indicating the versions that were removed,
     * or null if no content existed from the start
     *
     */
    public RealContentId[] removeContent(
        ContentId id, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException,
               CMSConflictException, RemoteException;

    /**
     * Removes a particular content version with the specified major, minor and version.
     *
     * <p>Please note that versions with minorversion 0 are exempt from this.</p>
     *
     * <p>Please note that versions with version 0 are exempt from this.</p>
     *
     * @param contentId the major/minor/version id
     * @param caller the CMSubject that should have permission to remove
     */
    public void removeContentVersion(
        RealContentId contentId, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException,
               CMSConflictException, RemoteException;

    /**
     * Not currently in use, but is useful if a name is used to distinguish content.
     *
     * <p>Can possibly be replaced with a solution where the name is used
     * as a default value of the "com.dorvavia" collection.</p>
     *
     * @param name a user-friendly name, such as "newspapers".
     */
    public ContentId translateExternalId(String name, CMSubject caller)
        throws CMSSecurityException, RemoteException;

    /**
     * loadContentHistory below has the same parameters and declared exceptions.
     */
    public ContentHistory getContentHistory(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException, RemoteException;

    /** Returns the file info for a single path. */
    public FileInfo getFileInfo(String path, CMSubject caller)
        throws CMSServerException, CMSSecurityException, RemoteException;
    /**
     * Returns the file info for the given paths. Aborts with exception
     * on the first failure.
     */
    public FileInfo[] getFileInfos(String[] filePaths, CMSubject caller)
        throws CMSServerException, CMSSecurityException, RemoteException;
    /** Downloads a file. */
    public byte[] getFile(String filePath, CMSubject caller)
        throws CMSServerException, CMSSecurityException, RemoteException;
    /** Uploads a file. */
    public FileInfo uploadFile( String parentPath,
                                String filename,
                                String commitMessage,
                                byte[] content,
                                String mimeType,
                                CMSubject caller )
        throws CMSServerException,
               CMSSecurityException,
               CMSConflictException,
               IOException, RemoteException;
    /** Removes a file or directory. */
    public FileInfo removeFile(String filePath, CMSubject caller)
        throws CMSServerException, CMSSecurityException,
               CMSNotFoundException, CMSConflictException,
               RemoteException;

    /** Locks the given content, with the given timeout.
     * Throws an exception if any of the locks are taken.
     * Either all locks are taken or none are taken.
     */
    public void lock(ContentId[] contentIds, long timeoutMillis, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSConflictException,
               RemoteException;

    /**
     * Steals locks from other users. It converts a lock into a new lock,
     * with the lifetime information taken from that in the transferred
     * LockInfo.
     *
     * @param locks the locks to steal.
     * @param caller locks in the array will be replaced with locks with
     * this user as owner.
     *
     * @throws CMSConflictException if any of the locks in the <code>locks</code>
     * array isn't actually a lock unclaimed by a lock in the array
     */
    public void stealLocks(LockInfo[] locks, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSConflictException,
               RemoteException;

    /**
     * Unlock content. Will not unlock any content that is not owned by
     * the caller.
     * @throws CMSConflictException if unable to unlock any of the content ids.
     * In this case, no locks are removed.
     */
    public void unlock(ContentId[] contentIds, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSConflictException,
               RemoteException;

    /**
     * Asserts that the calling user holds a lock on the given content ids.
     * Has no effect on the locks.
     * @throws CMSConflictException if not all content ids are locked.
     */
    public void assertLocked(ContentId[] contentIds, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSConflictException,
               RemoteException;

    /**
     * Remove locks no matter who owns them.
     *
     * @throws CMSConflictException if an unlock would have been unsuccessful
     * on any one of the content ids. In this case, no locks are removed.
     */
    public void forcedUnlock(ContentId[] contentIds, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSConflictException,
               RemoteException;

    /**
     * Get the lock information for a single content id.
     */
    public LockInfo getLock(ContentId contentId, CMSubject caller)
        throws CMSServerException, RemoteException;

    /**
     * Given a set of content ids, get the lock information for those.
     * The resulting array will be of equal size to contentIds, but may
     * contain NULL elements.
     */
    public LockInfo[] getLocks(ContentId[] contentIds, CMSubject caller)
        throws CMSServerException, RemoteException;

    /**
     * Get all active locks for all content.
     */
    public LockInfo[] getActiveLocks(CMSubject caller)
        throws CMSServerException, RemoteException;

    /** Returns an object describing the current content
        workflow status for a particular content version. */
    public WorkflowInfo getWorkflowInfo(RealContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException, RemoteException;

    // Workflow-related stuff. See doc for WorkflowService interface.
    public ContentWorkflowInfo getContentWorkflowInfo(
        ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException, RemoteException;

    /**
     * Per-version counterpart of getContentWorkflowInfo, which takes an unversioned ContentId.
     */
    public VersionWorkflowInfo getVersionWorkflowInfo(
        RealContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException, RemoteException;

    /**
     * Both ids are versioned. Missing content and conflicts are reported as separate checked
     * exceptions.
     */
    public void setContentWorkflowId(
        RealContentId contentId, RealContentId newWorkflowVersionId,
        CMSubject caller)
        throws CMSServerException, CMSSecurityException,
               CMSConflictException, CMSNotFoundException,
               RemoteException;

    /**
     * Applies a WorkflowAction to one content version and declares the same exceptions as
     * setContentWorkflowId.
     */
    public void doContentWorkflowAction(
        RealContentId contentId, WorkflowAction action, CMSubject caller)
        throws CMSServerException,CMSSecurityException,
               CMSConflictException, CMSNotFoundException,
               RemoteException;

    // Stuff related to the change list and events.
    public ChangelistResult getChangelist(
        EventId fromRow, int maxCount, boolean includeFromEvent,
        CMSubject caller)
        throws CMSNotFoundException, CMSServerException, RemoteException;

    /**
     * Unlike getChangelist, this takes no CMSubject.
     */
    public ChangelistMetadata getChangelistMetadata()
        throws CMSServerException, RemoteException;

    /**
     * Get timestamp to use in this transaction. This call is not required to
     * get an internally consistent timestamp.
     *
     * @return a server timestamp in milliseconds.
     *
     * @throws CMSServerException
     *
     * @throws RemoteException
     */
    public long getServerTimestamp()
        throws CMSServerException, RemoteException;

    /**
     * Single-event form of recordEvents, and like it takes no CMSubject.
     */
    public void recordEvent(EventInfo event)
        throws CMSServerException, RemoteException;

    /**
     * Record one or more events. Note: this method may throw an
     * EJBException. If so, the caller may not be sure if some events were
     * written to the database or not.
     *
     * @param events the events to write.
     *
     * @throws CMSServerException indicates that the write failed, and is
     * sure not to have had any effect.
     *
     * @throws EJBException indicates that the write may or may not have
     * successfully written some events.
     */
    public void recordEvents(EventInfo[] events)
        throws CMSServerException, RemoteException;

    // These two operations are not exposed through the public
    // client info cache, and so perhaps they shouldn't be in the
    // interface at all anyway.

    /** Creates a new ContentId with a *new* major number and
        major/minor = major/minor of the parent, but only if
        <code>parentContentId</code> is folder.

        @param sharedModel if true, the new content will use the model
        of the previous version, meaning that components will be
        loaded from the same place. Unless versions do not clash,
        this will lead to unexpected behavior, so it should only be
        used in scenarios where the new (content) version is expected
        to influence on all other versions as well, for example in
        system scripts and so on.

        @param inheritSecurity false if the minor's security data
        should be taken from the given start minor (from content data
        if an editorial content is copied). true if the security data
        should be fetched from some minors parent, as normally happens
        when an editorial content is added under something.

        @param maxSecurityMinorCount the highest number of parent minors
        to search for security data.
     */
    public RealContentId createNewContent(
        int startMajor, int startMinor,
        int startVersion,
        boolean sharedModel,
        int maxSecurityMinorCount,
        CMSubject caller)
        throws CMSServerException, CMSSecurityException,
               CMSNotFoundException, CMSConflictException,
               RemoteException;

    /** Creates a new version of the content with the supplied name,
        as could be done from the client, to avoid handling
        traffic. Note that this method should *NOT* be used for
        regular import; instead, a new version should be created
        through the CMClient interface.
     */
    public RealContentId createNewVersion(
        RealContentId parentVersionId, int version,
        CMSubject caller)
        throws CMSServerException, CMSSecurityException,
               CMSNotFoundException, CMSConflictException,
               RemoteException;

    /** Batch commit. Since only one metadata table is written to per
        command, it is best to do larger batches of requests from a
        single source. */
    public ContentTransfer[] batchCommit(ContentTransferCommand[] commands,
                                         ContentTransferFilter filter,
                                         CMSubject caller)
            throws
            CMSSecurityException,
            CMSNotFoundException,
            CMSConflictException,
            RemoteException;

    /**
     * Returns the specified component's value.
     *
     * @param contentId the ID of the content to read.
     * @param metaGroupName the name of the meta group to read from.
     * @param componentName the name of the component to read.
     * @param caller
     * @return the component's value, or null if no component by that name
     * is found.
     */
    public String getContentMetaDataComponent(
        ContentId contentId, String metaGroupName, String componentName,CMSubject caller )
        throws CMSSecurityException, CMSNotFoundException, RemoteException;

    /**
     * Returns the names of all meta groups that are filled with data.
     *
     * @param contentId the ID of the content to read.
     * @param caller
     * @return an array of strings, representing the names of all filled meta groups.
     * null if no groups are filled.
     */
    public String[] getContentMetaDataComponentGroupNames( ContentId contentId,
                                                           CMSubject caller )
        throws CMSSecurityException, CMSNotFoundException, RemoteException ;

    /**
     * Returns the names of all components within the specified meta group that are filled with data.
     *
     * @param contentId the ID of the content to read.
     * @param metaGroupName the name of the meta group to read from.
     * @param caller
     * @return an array of strings, representing the names of all filled components within the specified group.
     * null if all components are empty.
     */
    public String[] getContentMetaDataComponentNames( ContentId contentId,
                                                      String metaGroupName,
                                                      CMSubject caller )
        throws CMSSecurityException, CMSNotFoundException, RemoteException ;

    /**
     * Sets the specified meta group component to a new value. The old value is overwritten.
     *
     * @param contentId the ID of the content to write to.
     * @param metaGroupName the name of the meta group to write to.
     * @param componentName the name of the component to write.
     * @param value the value to write to the component. null to erase the component.
     * @param caller
     */
    public void setContentMetaDataComponent( ContentId contentId,
                                             String metaGroupName,
                                             String componentName,
                                             String value,
                                             CMSubject caller )
        throws CMSSecurityException, CMSNotFoundException, CMSConflictException, RemoteException;

    /**
     * Same parameters and declared exceptions as commit.
     */
    public ContentTransfer legacySave(
        ContentTransferCommand command, ContentTransferFilter filter, CMSubject caller )
        throws CMSSecurityException, CMSNotFoundException, CMSConflictException, RemoteException;

    /**
     * Same parameters and declared exceptions as the versioned getContent.
     */
    public ContentTransfer legacyLoad( RealContentId contentId, ContentTransferFilter filter, CMSubject caller )
        throws CMSSecurityException, RemoteException;

    public ContentInfo loadContentInfo( ContentId id, CMSubject caller )
        throws CMSSecurityException, RemoteException;

    /**
     * Resolves an unversioned major/minor id to a RealContentId, which carries the version.
     */
    public RealContentId getLatestVersion(ContentId id, CMSubject caller)
        throws CMSSecurityException, RemoteException;

    public ContentHistory loadContentHistory(ContentId id, CMSubject caller)
        throws CMSServerException, CMSSecurityException, RemoteException;

    /**
     * Pairs with the paged findContentIdsBySearchExpression overload, for example to size the
     * result pages.
     */
    public int countContentIdsBySearchExpression(
        SearchExpression exp, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException, RemoteException;

    /**
     * Returns Object[]. The signature does not fix the element type, so callers cast each element.
     */
    public Object[] findContentIdsBySearchExpression(
        SearchExpression exp, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException, RemoteException;

    /**
     * Paged form of the search above, bounded by firstResult and maxResults.
     */
    public Object[] findContentIdsBySearchExpression(
        SearchExpression exp,
        int firstResult,
        int maxResults,
        CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException, RemoteException;

    /**
     * Gets the content id of the children that have the given ContentId
     * as security parent.
     */
    public Object[] getSecurityChildren(ContentId contentId, CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException, RemoteException;

    /**
     * Returns Object[] like the search methods, so callers cast each element.
     */
    public Object[] getReferringContentIds(
        ContentId contentId,
        int typeId,
        String groupName,
        String componentName,
        CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException, RemoteException;
 
    /**
     * Gets statistics of meta data table, e.g statements that take a lot of CPU time.
     */
    public Map getDbDataStats(int number) throws RemoteException;

    /**
     * Removes the next resolved statement ID.
     *
     * @param id statement ID to remove
     * @return statement ID of the statement found
     */
    public int resolveNextDbDataStatStatement(int id) throws RemoteException;

    // Holeless changelist callbacks.

    /**
     * @param timeMs time stamp given in ms since epoch
     * @param maxCount the maximum number of events to load
     *
     * @return list of ExternalEventInfo objects
     */
    public List getHolelessChangelistByTime(long timeMs, int maxCount)
        throws RemoteException;

    /**
     * @param eventId the initial event id
     * @param maxCount the maximum number of events to load
     *
     * @return list of ExternalEventInfo objects
     */
    public List getHolelessChangelistById(int eventId, int maxCount)
        throws RemoteException;
}
