package com.dorvavia.cm.webservice.atompublishing;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.collections.iterator.impl.ContentPolicyIterator;
import com.dorvavia.cm.collections.iterator.impl.IteratorReadableContent;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory component to create a {@link Workspace} from a {@link ContentListRead}.
 */
public class WorkspaceFromContentListFactoryImpl
    implements WorkspaceFromContentListFactory
{
    CollectionFromContentFactory _collectionFromContentFactory;
    PolicyCMServer _cmServer;
    
    /**
     * Defaults to false, so unreadable contents are filtered out unless the setter turns this off.
     */
    private boolean ignorePermissions;

    // Class of policies that this should allow.
    private final Class policyClassToAllow;
    
    /**
     * policyClassToAllow is handed to ContentPolicyIterator for every workspace built.
     */
    public WorkspaceFromContentListFactoryImpl(
            CollectionFromContentFactory collectionFromContentFactory,
            PolicyCMServer cmServer, 
            Class policyClassToAllow)
    {
        _collectionFromContentFactory = collectionFromContentFactory;
        _cmServer = cmServer;
        this.policyClassToAllow = policyClassToAllow;
    }

    @Override
    public Workspace createWorkspace(String workspaceTitle,
                                     ContentListRead contentList,
                                     HttpServletRequest request)
        throws CMException
    {
        WorkspaceImpl workspace = new WorkspaceImpl(workspaceTitle);

        // Create an iterator which will go over all the content list items.
        // Resolve these to policies.
        Iterator<ContentRead> contents =
            new ContentPolicyIterator(contentList.getListIterator(), _cmServer, policyClassToAllow);

        // Unless permissions are ignored, only allow contents over which
        // this role has the read permission.
        if(!ignorePermissions) {
            // The read check wraps the policy iterator, so it sees only what that iterator yields.
            contents = new IteratorReadableContent(contents);
        }
        
        // Collections follow list order; a CMException from any entry aborts the whole workspace.
        while (contents.hasNext()) {
            ContentRead content = contents.next();
            
            Collection collection =
                _collectionFromContentFactory.createCollection(content, request);
    
            workspace.addCollection(collection);
        }

        return workspace;
    }

    /**
     * Applies to every later createWorkspace call on this instance.
     */
    public void setIgnorePermissions(boolean ignorePermissions) {
        this.ignorePermissions = ignorePermissions;
    }
}
