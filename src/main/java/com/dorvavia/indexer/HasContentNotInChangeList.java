package com.dorvavia.indexer;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * Helper class used by the indexer to keep track of changes to stored policies that need indexing.
 */
public class HasContentNotInChangeList {

    /**
     * Joined with the view id to form one external id per view; view 1 gives
     * "p.hasContentNotInChangeList_viewId_1".
     */
    static final String EXT_ID_PREFIX = "p.hasContentNotInChangeList_viewId_";

    static final String COMPONENT_GROUP = "p.oldContentGroup";
    static final String COMPONENT_NAME = "hasContentNotInChangeList";
    
    private final String _extId;
    private final PolicyCMServer _cmServer;
    private final ReadWriteLock _contentLock;
    
    public HasContentNotInChangeList(PolicyCMServer cmServer, ReadWriteLock contentLock, int viewId) {
        _cmServer = cmServer;
        _contentLock = contentLock;
        _extId = EXT_ID_PREFIX + viewId;
    }
    
    /**
     * Update the content that helps us keep track of changes to stored policies that need indexing.
     * 
     * @param hasContentNotInChangeList True if there are changes that are not in the change list.
     * @throws CMException
     */
    public void setHasContentNotInChangeList(boolean hasContentNotInChangeList) throws CMException {
        Policy policy = null;
        boolean commitFailed = true;
        
        try {
            _contentLock.writeLock().lock();
            // Commits run as the caller with user id "0"; the finally block always resets the
            // caller to null.
            _cmServer.setCurrentCaller(new Caller(new UserId("0")));
            
            // policy stays null if locking, setting the caller or creating the version throws, so
            // the finally block has nothing to abort.
            policy = createContentVersion();
            policy.getContent().setComponent(COMPONENT_GROUP, COMPONENT_NAME, Boolean.toString(hasContentNotInChangeList));
        
            _cmServer.commitContent(policy);
            commitFailed = false;
        } finally {
            // The write lock is released before any abort, so abortContent runs outside the lock.
            _contentLock.writeLock().unlock();
            if (commitFailed && policy != null) {
                _cmServer.abortContent(policy);
            }
            _cmServer.setCurrentCaller(null);
        }
    }

    /**
     * Create new version of the policy that the indexer uses to keep track of changes to stored policies that
     * need indexing.
     * @return Policy
     * @throws CMException
     */
    private Policy createContentVersion() throws CMException {
        // Reuses the content already bound to this view's external id; otherwise a new "Content"
        // object is created and given that id.
        VersionedContentId oldId = _cmServer.findContentIdByExternalId(new ExternalContentId(_extId));
        if (oldId != null) {
            return _cmServer.createContentVersion(oldId);
        } else {
            Policy policy = _cmServer.createContent(_cmServer.getMajorByName("Content"), null);
            policy.getContent().setExternalId(_extId);
            return policy;
        }
    }
    
    public boolean hasContentNotInChangeList() {
        try {
            _contentLock.readLock().lock();
            
            ContentRead content = _cmServer.getContent(new ExternalContentId(_extId));
            String component = content.getComponent(COMPONENT_GROUP, COMPONENT_NAME);
            
            // Boolean.valueOf gives false for a null component or any text other than "true",
            // ignoring case.
            return Boolean.valueOf(component);
        } catch (ContentOperationFailedException e) {
            // Not created yet or it was removed; assume there is content not in the change list
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        } finally {
            _contentLock.readLock().unlock();
        }
        
        // Reached only when the content cannot be read. The default is true, so the indexer
        // assumes unindexed changes exist.
        return true;
    }
}
