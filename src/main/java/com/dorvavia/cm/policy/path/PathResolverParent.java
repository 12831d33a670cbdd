/*
 * Builds the chain of ancestor ids for a piece of content by walking upward through parent
 * references. Each step asks the ContentIdFetcher for the parent id and the ObjectResolver for
 * that content, then prepends its id, so the result runs from the topmost ancestor down to the
 * direct parent. The walk ends at content with no parent id, or at the first ancestor that is an
 * instance of the stop class, which is left out.
 */
package com.dorvavia.cm.policy.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.ContentIdFetcher;
import com.dorvavia.cm.policy.ObjectResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathResolverParent implements PathResolver
{
    private final ObjectResolver objectResolver;
    private final ContentIdFetcher parentIdFetcher;
    /**
     * Ancestors of this type end the walk and are excluded from the path.
     */
    private final Class stopClass;

    public PathResolverParent(ObjectResolver objectResolver, ContentIdFetcher parentIdFetcher)
    {
        // NeverStop is a private interface nothing here implements, so this constructor walks
        // until a parent id is missing.
        this(objectResolver, parentIdFetcher, NeverStop.class);
    }
    
    public PathResolverParent(ObjectResolver objectResolver, 
            ContentIdFetcher parentIdFetcher, Class stopClass)
    {
        this.objectResolver = objectResolver;
        this.parentIdFetcher = parentIdFetcher;
        this.stopClass = stopClass;
    }

    private Content getParentContent(Content content)
    {
        // Stays null when there is no parent id, which ends the loop in getContentPath.
        Content parentContent = null;
        ContentId parentContentId = parentIdFetcher.getContentId(content);
        
        if (parentContentId != null)
        {
            parentContent = (Content) objectResolver.get(parentContentId);
        }
        
        return parentContent;
    }
    
    public List<ContentId> getContentPath(ContentId contentId)
    {
        Content content = (Content) objectResolver.get(contentId);
        return getContentPath(content);
    }
    
    public List<ContentId> getContentPath(Content content)
    {        
        final ArrayList<ContentId> parentList = new ArrayList<ContentId>();
        
        Content parentContent = getParentContent(content);
        
        while(parentContent != null && !(stopClass.isInstance(parentContent)))
        {
            ContentId contentId = parentContent.getContentId().getContentId();
            
            // Inserting at index 0 keeps top-down order: for C under B under A, the list grows
            // from [B] to [A, B]; C itself is not added.
            parentList.add(0, contentId);
            
            parentContent = getParentContent(parentContent);                        
        }
        
        return Collections.unmodifiableList(parentList);
    }
    
    @SuppressWarnings("unused")
    private interface NeverStop {}
}
