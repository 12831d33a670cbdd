/*
 * Collects every visited policy and always lets traversal continue; the LinkedHashSet keeps
 * first-visit order and adds each equal policy only once.
 */
package com.dorvavia.cm.policy.tree.impl.collector;

import com.dorvavia.cm.policy.Policy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class NodeCollectorAll implements NodeCollector
{
    private Set<Policy> collectedNodes = new LinkedHashSet<Policy>();
    
    public Set<Policy> getCollectedNodes()
    {
        return collectedNodes;
    }

    public boolean visit(Policy policy, Policy referrer, Collection<Policy> outgoingLinks)
    {
        collectedNodes.add(policy);
        return true;
    }
}
