/*
 * Builds PolicyFetcherMulti instances that walk policies depth first through TreeTraverser,
 * pairing a strategy for finding linked policies with a collector that picks which visited
 * policies are returned. The leaf fetcher follows content-list children and keeps only policies
 * that have none; the parent fetcher climbs single parents up to a stop class and keeps every
 * policy visited.
 */
package com.dorvavia.cm.policy.tree;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.tree.impl.PolicyFetcherMulti;
import com.dorvavia.cm.policy.tree.impl.TreeNodeFetcher;
import com.dorvavia.cm.policy.tree.impl.TreeTraverser;
import com.dorvavia.cm.policy.tree.impl.collector.NodeCollector;
import com.dorvavia.cm.policy.tree.impl.collector.NodeCollectorAll;
import com.dorvavia.cm.policy.tree.impl.collector.NodeCollectorLeafNodes;
import com.dorvavia.cm.policy.tree.impl.traversestrategy.ChildrenFetcher;
import com.dorvavia.cm.policy.tree.impl.traversestrategy.ParentsFetcherSingleParent;
import com.dorvavia.cm.policy.tree.impl.traversestrategy.SingleParentFetcher;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class TreeNodeFetcherFactory
{
    public PolicyFetcherMulti createFetcherForLeafNodes(final PolicyCMServer cmServer)
    {
        return new TreeNodeFetcher (new TreeTraverser(new ChildrenFetcher()))
        {
            protected NodeCollector createNodeCollector()
            {
                return new NodeCollectorLeafNodes();
            }
        };
    }
    
    
    public PolicyFetcherMulti createFetcherForParentNodes(final PolicyCMServer cmServer, 
            final Class stopClass)
    {
        // The stopClass ancestor and those above it are not returned, since
        // ParentsFetcherSingleParent yields no parent there.
        return new TreeNodeFetcher (new TreeTraverser(new ParentsFetcherSingleParent(
                new SingleParentFetcher(cmServer), stopClass)))
        {
            protected NodeCollector createNodeCollector()
            {
                // Keeps every visited node, so the result includes the starting policies as well
                // as their ancestors.
                return new NodeCollectorAll();
            }
        };
    }
}
