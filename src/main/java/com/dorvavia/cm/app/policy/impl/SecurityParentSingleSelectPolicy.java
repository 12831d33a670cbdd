package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.ContentSingleSelectPolicy;
import com.dorvavia.cm.client.CMException;

/**
 * Single select policy for choosing the security parent of a content.
 * 
 * The selected content ID is not stored on the component, instead it is
 * stored as the security parent of the content.
 * 
 * @pma.componentDescription Stores the selected reference as the security
 *                           parent of the content.
 */
public class SecurityParentSingleSelectPolicy
        extends ContentSingleSelectPolicy
{
    private ContentId securityParentId = null;

    @Override
    public void initSelf()
    {
        super.initSelf();
        // Cleared on every init so getReference reports the content's stored security parent until
        // setReference is called.
        securityParentId = null;
    }

    @Override
    public void preCommitSelf() throws CMException
    {
        super.preCommitSelf();
        // Without a selection the existing security parent is left unchanged.
        if (securityParentId != null)
        {
            getContent().setSecurityParentId(securityParentId);
        }
    }

    @Override
    public void setReference(ContentId reference) throws CMException
    {
        // The resolved ID is kept in memory and reaches the content only in preCommitSelf.
        securityParentId = getResolvedContentId(reference);
    }

    @Override
    public ContentId getReference() throws CMException
    {
        if(securityParentId != null)
        {
            return securityParentId;
        }
        return getContent().getSecurityParentId();
    }
}
