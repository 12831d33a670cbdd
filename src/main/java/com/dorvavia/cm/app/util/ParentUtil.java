package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentProvider;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.db.ReferringTo;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Utility methods for easily accessing dorvavia.Parent stuff.
 * 
 */
@PublicApi
public class ParentUtil
{
    private ParentUtil()
    {
        
    }
    
    /**
     * Gets the parent ID of a content.
     */
    public static ContentId getParentId(ContentId contentId, String parentType, ContentProvider provider)
        throws CMException
    {
        // Resolves through getContent, so an id with version -2 or -8 that does not exist falls
        // back to its latest version before the parent reference is read.
        ContentRead read = PolicyCMServerVersionUtil.getContent(provider, contentId);
        
        return getParentId(read, parentType);
    }

    /**
     * Sets the parent on a content
     */
    public static void setParentId(Content content, String parentType, ContentId parentId)
        throws CMException
    {
        content.setContentReference("dorvavia.Parent", parentType, parentId);
    }
    
    public static ContentId getParentId(ContentRead parent, String parentType)throws CMException{
        // Reads the "dorvavia.Parent" reference named by parentType; getChildrenExpr and
        // getChildrenIds match the same reference.
        return parent.getContentReference("dorvavia.Parent", parentType);
    }
    
    public static SearchExpression getChildrenExpr(ContentId parentId, String parentType) {
        // Matches contents whose "dorvavia.Parent" reference of this type points at parentId.
        SearchExpression expr =  new ReferringTo("dorvavia.Parent", parentType , parentId);
        return expr;
    }
    
    public static ContentId[] getChildrenIds(ContentId parentId, String parentType, PolicyCMServer cmServer) throws CMException {
        return cmServer.getReferringContentIds(parentId, -2, "dorvavia.Parent", parentType);
    }
}
