package com.dorvavia.siteengine.tree.impl.collector;

import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.tree.impl.collector.NodeCollector;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.SiteRoot;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects pages to the end of a parent chain, or page parent chain
 * in case they have multiple IMPGROUP parent.
 */
public class NodeCollectorUniquePages implements NodeCollector
{
    /**
     * Insertion-ordered set, so a page reached through two parents is stored once, at its first
     * position.
     */
    private final Set<Policy> collectedNodes = new LinkedHashSet<Policy>();

    @Override
    public Set<Policy> getCollectedNodes() {
        // This is the live set, not a copy, so later visits still change it.
        return collectedNodes;
    }

    @Override
    public boolean visit(Policy policy, Policy referingPolicy, Collection<Policy> referencesPolicies)
    {
        // Stop at a site root so the traversal does not continue above it.
        if (isSiteRoot(policy)) {
            collectedNodes.add(policy);
            return false;
        }
        else if (isPage(policy)){
            collectedNodes.add(policy);
        }
        
        return true;
    }
    
    private boolean isPage(Policy policy) {
        return (policy instanceof Page);
    }
    
    private boolean isSiteRoot(Policy policy) {
        return (policy instanceof SiteRoot);
    }
}
