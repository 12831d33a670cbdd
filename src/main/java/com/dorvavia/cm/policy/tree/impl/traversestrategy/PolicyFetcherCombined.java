/*
 * Merges the results of several PolicyFetchers into one set, for example children and parents, so
 * a single traversal can follow both kinds of link.
 */
package com.dorvavia.cm.policy.tree.impl.traversestrategy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.tree.PolicyFetcher;

import java.util.HashSet;
import java.util.Set;

public class PolicyFetcherCombined implements PolicyFetcher
{
    private final PolicyFetcher[] fetchers;

    public PolicyFetcherCombined(PolicyFetcher ... fetchers)
    {
        this.fetchers = fetchers;
    }

    public Set<Policy> fetch(Policy policy) throws CMException
    {
        // Duplicates across fetchers collapse; with no fetchers the set is empty.
        Set<Policy> parents = new HashSet<Policy>();
        
        for (PolicyFetcher fetcher : fetchers) {
            parents.addAll(fetcher.fetch(policy));
        }
        
        return parents;
    }    
}
