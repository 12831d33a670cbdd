/*
 * Returns the policies referenced by a policy's content list, serving as the children step of a
 * tree walk.
 */
package com.dorvavia.cm.policy.tree.impl.traversestrategy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.tree.PolicyFetcher;

import java.util.HashSet;
import java.util.Set;

public class ChildrenFetcher implements PolicyFetcher
{
    public Set<Policy> fetch(Policy policy) throws CMException
    {
        // The cast requires the policy to implement ContentListAware; any other policy throws
        // ClassCastException.
        ContentList contentList = ((ContentListAware) policy).getContentList();
        
        // A HashSet, so entries referring to the same policy collapse to one and content-list
        // order is lost.
        Set<Policy> policies = new HashSet<Policy>();
        
        PolicyCMServer cmServer = policy.getCMServer();

        for (int i = 0; i < contentList.size(); i++)
        {            
            // Each entry is loaded through the policy's own CMServer.
            Policy child = 
                cmServer.getPolicy(contentList.getEntry(i).getReferredContentId());

            policies.add(child);
        }
        
        return policies;
    }
}
