package com.dorvavia.siteengine.tree.impl.collector;

import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.tree.impl.collector.NodeCollector;
import com.dorvavia.siteengine.structure.Site;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects Site policies in the order they are reached, and drops duplicates.
 */
public class NodeCollectorFirstSite implements NodeCollector {

    private final Set<Policy> collectedSites = new LinkedHashSet<Policy>();

    @Override
    public boolean visit(Policy policy, Policy referingPolicy, Collection<Policy> referencesPolicies) {
        // Returns false on a Site so the walk goes no further past it. Every other policy returns
        // true.
        if (policy instanceof Site) {
            collectedSites.add(policy);
            
            /* 
             * This is used to fetch site before applying page policies so
             * we can quit early, we dont need to fetch any further.
             */
            return false; 
        } else {
            return true;
        }
    }

    @Override
    public Set<Policy> getCollectedNodes() {
        return collectedSites;
    }
}
