package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
   The CMServer interface represents the Dorvavia system. It should be
   regarded as a collection of all Content Managers in a Dorvavia
   system. This is where contents are created and removed etc.

   @see com.dorvavia.cm.client.ReadOnlyCMServer
*/

@PublicApi
public interface CMServer
    extends ReadOnlyCMServer
{
    /**
       Create a new content with the given parent, input template ID
       and content ID group.

       @param parent                the parent of the new content.
       @param inputTemplateID       the input template ID of the new content
       @param contentIdGroup        with which group to achieve the new content

       @preconditions
       The parent content must be locked by the caller.

       @postconditions
       A new content is created and locked by the calling thread.  See
       Content.getContentId() for a restriction on what the content
       can actually contain, especially when it comes to ID groups vs
       (hard) external ID's.
    */

    public VersionedContentId createContent(VersionedContentId parent,
                                            VersionedContentId inputTemplateID,
                                            ContentId contentIdGroup)
        throws CMException;

    /**
     * Create locked content(s). The length of the input arrays should be the same. Each
     * created content are created using first the input template, then the corresponding
     * parent below, group indicates the user group
     * 
     * @param parent the parent for each created content
     * @param inputTemplate the input template for each created content
     * @param group the group that are going to be able to access the content
     * 
     * @return a locked content
     * @throws CMException if there is an illegal operation or other exception
     */
    public Content[] createLockedContents(VersionedContentId[] parent,
                                          VersionedContentId[] inputTemplate,
                                          ContentId group)
        throws CMException;

    /**
       Commit the given contents to the Content Manager.
       The contents must be uniquely locked by the caller before
       committed. They become committed if all of them succedes.
       If anyone fails, the whole commit fails. The reason to commit many
       contents at a time is consistency; when an exception is thrown
       to the caller it is guaranteed that no contents are committed.

       @preconditions
       All contents to be committed are locked by the caller.

       @postconditions
       The contents are unlocked if they are committed. If an exception
       was thrown no contents are committed.

       @param contents              a list of contents to commit
    */

    public void commitContents(VersionedContentId[] contents)
        throws CMException;

    /**
       Abort the given contents to the Content Manager.  The contents
       must be uniquely locked by the caller before committed. The
       reason to commit many contents at a time is consistency; when
       an exception is thrown to the caller it is guaranteed that no
       contents are committed.

       @preconditions
       All contents to be aborted are locked by the caller.

       @postconditions
       The contents are unlocked if they are aborted. If an exception was
       thrown no contents are aborted.

       @param contents              a list of contents to abort
       @return                      a list of VersionedContentId in the
                                    order which they were given in the input list.
                                    If a single content is returned, its version is
                                    returned if not, VersionId.UNDEFINED_VERSION is returned.

    */

    public VersionedContentId[] abortContents(VersionedContentId[] contents,
                                              boolean abortNewContents)
        throws CMException;

    /**
       Remove a content. The content must be locked by the caller (it does not
       have to be aborted). If this succedes the content is removed completely.

       @preconditions
       The content to be removed must be locked by the caller.

       @postconditions
       If the removal succedes the content is removed
       from the database. According to the lock api the lock is also released.

       @param contentId              the content to remove.
    */

    public void removeContent(ContentId contentId)
        throws CMException;

    /**
     * Remove a single version of a content.
     * 
     * @param contentId
     *            this is the content/version to be removed
     * @return the id of the current version
     * @throws CMException
     */
    public VersionedContentId[] removeContentVersion(VersionedContentId contentId)
    	throws CMException;

    /**
       Lock a content on behalf of the caller.
       @param contentId                the content to lock
       @param lockType                 how to lock the content
       @param timeout                  how long to keep the lock

       @exception CMException In one of the following cases:
       <ul>
       <li> The content cannot be locked. If one tries to lock the
       content and returns, one should retry later maybe.
       <li> The current user does not have write permission on the
       content.
       </ul>
    */

    public void lock(ContentId contentId, int lockType, long timeout)
        throws CMException;

    /**
     * Releases a lock taken with lock(ContentId, int, long); CMServerAdapter marks both deprecated
     * and throws UnsupportedOperationException for them.
     */
    public void unlock(ContentId contentId)
        throws CMException;

    /**
     * Force unlock on the content represented by the id.
     */
    public void forceUnlock(ContentId contentId) throws CMException;

    /**
     * Return a list of unexpired lock info.
     */
    public LockInfo[] findAllLocks() throws CMException;

    /**
       Assert that the caller holds the given lock.
    */

    public void assertLocked(ContentId contentId)
        throws CMException;

    /**
     * Get all actions for the specified content. That is all actions from
     * all available states except the current state.
     *
     * @param contentId the content to get the workflow actions for
     * @return the actions
     * @throws CMException
     */
    public WorkflowAction[] getAllActions(ContentId contentId)
        throws CMException;

    /**
     * Get all states that are reachable from the current state.
     * @return returns a list of states, withdraw is not contained
     * in this list, but reject is contained if it is reacable.
     * @throws CMException
     */
    public WorkflowState[] getAllStates(ContentId contentId)
        throws CMException;
}
