/*
 * Builds ready-made fetchers that walk upward from a policy and return the pages or sites around
 * it. Each method picks a parent-finding strategy, passes it to a TreeTraverser inside an
 * anonymous TreeNodeFetcher, and overrides createNodeCollector to choose which visited policies
 * end up in the result. The single-parent variant follows only the single-parent chain. The other
 * two combine associated-site lookups with that chain and differ only in their collector.
 */
package com.dorvavia.siteengine.tree;

import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.tree.impl.TreeNodeFetcher;
import com.dorvavia.cm.policy.tree.impl.TreeTraverser;
import com.dorvavia.cm.policy.tree.impl.collector.NodeCollector;
import com.dorvavia.cm.policy.tree.impl.traversestrategy.ParentsFetcherSingleParent;
import com.dorvavia.cm.policy.tree.impl.traversestrategy.PolicyFetcherCombined;
import com.dorvavia.cm.policy.tree.impl.traversestrategy.SingleParentFetcher;
import com.dorvavia.siteengine.tree.impl.collector.NodeCollectorFirstSite;
import com.dorvavia.siteengine.tree.impl.collector.NodeCollectorUniquePages;
import com.dorvavia.siteengine.tree.impl.traversestrategy.ParentsFetcherAssociatedSites;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class PolicyFetcherFactory
{
    public PolicyFetcher createFetcherForSingleParentChains(PolicyCMServer cmServer) {
        com.dorvavia.cm.policy.tree.PolicyFetcher nodesFetcher =
            new ParentsFetcherSingleParent(
                new SingleParentFetcher(cmServer));

        // NodeCollectorUniquePages keeps each Page it visits. It also keeps a SiteRoot, on which
        // its visit returns false.
        return new TreeNodeFetcher(new TreeTraverser(
                nodesFetcher)) {
            @Override
            protected NodeCollector createNodeCollector() {
                return new NodeCollectorUniquePages();
            }
        };
    }

    public PolicyFetcher createFetcherForAllParents(PolicyCMServer cmServer) {
        // The strategy built here is the same as in createFetcherForAssociatedSites; only the
        // collector chosen below differs.
        com.dorvavia.cm.policy.tree.PolicyFetcher nodesFetcher =
            new PolicyFetcherCombined(
                new ParentsFetcherAssociatedSites(cmServer),
                new ParentsFetcherSingleParent(
                    new SingleParentFetcher(
                        cmServer)));

        return new TreeNodeFetcher(new TreeTraverser(
                nodesFetcher)) {
            @Override
            protected NodeCollector createNodeCollector() {
                return new NodeCollectorUniquePages();
            }
        };
    }

    public PolicyFetcher createFetcherForAssociatedSites(PolicyCMServer cmServer) {
        com.dorvavia.cm.policy.tree.PolicyFetcher fetcher = new PolicyFetcherCombined(
                new ParentsFetcherAssociatedSites(cmServer),
                new ParentsFetcherSingleParent(
                    new SingleParentFetcher(cmServer)));
        
        // NodeCollectorFirstSite keeps only Site policies and returns false on each one, so pages
        // met on the way are visited but never collected.
        return new TreeNodeFetcher(new TreeTraverser(fetcher)) {

            @Override
            protected NodeCollector createNodeCollector() {
                return new NodeCollectorFirstSite();
            }
        };
    }
}
