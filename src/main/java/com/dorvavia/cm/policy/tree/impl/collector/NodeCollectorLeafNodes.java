/*
 * Collects only policies with no outgoing links and tells the traverser to continue from all
 * others.
 */
package com.dorvavia.cm.policy.tree.impl.collector;

import com.dorvavia.cm.policy.Policy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The Visitor that collects all leaf nodes of the content tree.
 */
public class NodeCollectorLeafNodes implements NodeCollector
{
    /**
     * Unordered HashSet, so a leaf reached by several paths is kept once.
     */
    private Set<Policy> collectedNodes = new HashSet<Policy>();
    
    public Set<Policy> getCollectedNodes()
    {
        return collectedNodes;
    }

    public boolean visit(Policy policy, Policy referrer, Collection<Policy> outgoingLinks)
    {
        if (outgoingLinks.size() == 0)
        {
            collectedNodes.add(policy);
            // Returning false stops descent, though a leaf has no links to follow anyway.
            return false;
        }
        
        return true;
    }
}
