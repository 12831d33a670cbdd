/*
 * Walks a parent chain from a starting content id by asking a ParentFetcher for each parent in
 * turn. It throws IllegalArgumentException if an id appears a second time on the current path. One
 * fetcher reads the security parent from the content info; the other reads a named reference in
 * the group "dorvavia.Parent". The entry methods first put the child's id on the chain and then
 * walk from the proposed parent. Because processChain is an instance field, calls on the same
 * detector share it.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Utility class for internal use for loop detection.
 *
 */
public class ParentLoopDetector 
{
    ReadOnlyCMServer readOnlyCMServer;
    /**
     * The set holds the path now being walked; its insertion order makes the error message list
     * the chain in the order it was visited.
     */
    Set<ContentId> processChain;
    
    public ParentLoopDetector(ReadOnlyCMServer readOnlyCMServer) {
        this.readOnlyCMServer = readOnlyCMServer;      
        processChain = new LinkedHashSet<ContentId>();
    }
    
    public void detectSecurityParentLoop(ContentId contentId, ContentId securityParentId) 
        throws CMException 
    {
        // Seeding the set with the child catches a proposed parent whose chain leads back to it.
        // For example, giving A the security parent B when B's parent is A: the chain is {A}, B is
        // added, its parent A is found in the set, and the call throws.
        addContentIdInProcessChain(contentId.getContentId());        
        detectLoop(securityParentId, new SecurityParentFetcher(readOnlyCMServer)); 
    }

    /**
     * Walks the parents found through the reference refName in group "dorvavia.Parent" instead of
     * security parents.
     */
    public void detectParentLoop(ContentId contentId, ContentId parentId, String refName) 
        throws CMException 
    {
        addContentIdInProcessChain(contentId.getContentId());        
        detectLoop(parentId, new ContentRefParentFetcher(readOnlyCMServer, refName));
    }

    void detectLoop(ContentId currentContentId, ParentFetcher parentFetcher) 
        throws CMException 
    {
        if (currentContentId == null) {
            return;
        }
             
        // Reduces the id to its getContentId() form, the same form the entry methods store, so the
        // set lookup compares like with like.
        ContentId contentId = currentContentId.getContentId();
        
        if (containsInProcessChain(contentId)) {
            throw new IllegalArgumentException("A security parent loop has "
                    + "been detected. " + contentId + " already in process "
                    + "chain: " + processChain);
        }
        
        addContentIdInProcessChain(contentId);
        
        try {
            // A fetcher returns null when there is no parent, and the recursive call then returns
            // at once.
            ContentId securityParentContentId = parentFetcher.getParent(contentId);
                        
            detectLoop(securityParentContentId, parentFetcher);
        } catch (EJBFinderException e) {
            // Parent is not found
        }            

        // Removing the id after the recursive call returns keeps only the current path in the set.
        removeContentIdInProcessChain(contentId);
    }

    boolean containsInProcessChain(ContentId currentContentId) {
        return processChain.contains(currentContentId);
    }

    void addContentIdInProcessChain(ContentId currentContentId) {
        processChain.add(currentContentId);
    }

    void removeContentIdInProcessChain(ContentId currentContentId) {
        processChain.remove(currentContentId);
    }
    
    /**
     * Supplies the next parent for an id; returning null ends the walk.
     */
    interface ParentFetcher {
        
        public ContentId getParent (ContentId contentId) 
            throws CMException;
    }
 
    class SecurityParentFetcher implements ParentFetcher {
        
        private final ReadOnlyCMServer cmServer;
        
        public SecurityParentFetcher (ReadOnlyCMServer cmServer) {
            this.cmServer = cmServer;
        }
        
        @Override
        public ContentId getParent (ContentId contentId) throws CMException {
            // Loads only the content info, which holds the security parent id.
            ContentInfo contentInfo = cmServer.getContentInfo(contentId);
            ContentId securityParentId = contentInfo.getSecurityParentId();
            return securityParentId;
        }
    }
    
    class ContentRefParentFetcher implements ParentFetcher {
        private final String refName;
        private final ReadOnlyCMServer cmServer;
        
        public ContentRefParentFetcher(ReadOnlyCMServer cmServer, String refName) {
            this.cmServer = cmServer;
            this.refName = refName;            
        }
        
        @Override
        public ContentId getParent(ContentId contentId)
            throws CMException 
        {
            // Loads the full content, because the parent is a content reference rather than a
            // content info field.
            ContentRead content = cmServer.getContent(contentId);
            return content.getContentReference("dorvavia.Parent", refName);
        }        
    }
}
