/*
 * Lets a caller register a PreCommit callback that runs once, after the base preCommit, and is
 * then cleared so a later commit does not invoke it again.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.app.policy.impl.PreCommit;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;

public class WebAliasCreatorPolicy extends PolicyImplBase
{
    private PreCommit preCommit;

    public void preCommit(PreCommit callback)
    {
        this.preCommit = callback;
    }
    
    @Override
    public void preCommit() throws CMException
    {
        super.preCommit();
        
        if (this.preCommit != null)
        {
            preCommit.preCommit(this);
        
            preCommit = null;
        }
    }
}
