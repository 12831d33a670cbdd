package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.ParentUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.impl.service2client.ParentLoopDetector;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A parent select field. This policy provides access to parent relations. If 
 * modifying or selecting parents try to use ParentUtil, though.
 * 
 * @see com.dorvavia.cm.app.util.ParentUtil
 */
@PublicApi
public class ParentSelectPolicy 
    extends ContentReferencePolicy 
{
    protected String currentParent;

    public void initSelf() 
    {
    	// The relation name defaults to "insertParentId".
    	currentParent = PolicyUtil.getParameter("parentName", "insertParentId", this);
    }
    
    /**
     * Gets the name of the parent relation that is displayed by this parent select field.
     */
    public String getParentName()
    {
    	return currentParent;
    }

	/**
	 * Sets the parent id. A ParentLoopDetector checks the new parent relation
	 * for loops before it is set.
	 */
    public void setParentId(ContentId parentId) throws CMException 
    {
    	ParentLoopDetector parentLoopDetector = new ParentLoopDetector(getCMServer());

    	// The loop check runs before the write, so if it throws, the relation is left unchanged.
    	parentLoopDetector.detectParentLoop(getContentId(), parentId, currentParent);    	
    	
        ParentUtil.setParentId(getContent(), currentParent, getResolvedContentId(parentId));
    }
    
    public ContentId getParentId() throws CMException 
    {
        return ParentUtil.getParentId(getContent(), currentParent);
    }
    

    @Override
    public void setReference(ContentId reference_) throws CMException 
    {
        // The reference is the parent relation named by currentParent.
        setParentId(reference_);
    }
    
    @Override
    public ContentId getReference() throws CMException 
    {
        return getParentId();
    }
    
}
