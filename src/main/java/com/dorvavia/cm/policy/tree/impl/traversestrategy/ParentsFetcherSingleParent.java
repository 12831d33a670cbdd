/*
 * Adapts SingleParentFetcher to the PolicyFetcher interface, returning a set holding at most the
 * one parent so TreeTraverser can climb upward. An empty set, which ends the climb, is returned
 * when there is no parent or when the parent's class is the stop class or a subtype of it.
 */
package com.dorvavia.cm.policy.tree.impl.traversestrategy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.tree.PolicyFetcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ParentsFetcherSingleParent implements PolicyFetcher
{
    private final SingleParentFetcher singleParentFetcher;
    private final Class stopClass;

    public ParentsFetcherSingleParent(
            SingleParentFetcher singleParentFetcher)
    {
        // Unless some policy class implements NeverStop, this constructor climbs until a policy
        // has no parent.
        this(singleParentFetcher, NeverStop.class);
    }
    
    public ParentsFetcherSingleParent(
            SingleParentFetcher singleParentFetcher, Class stopClass)
    {
        this.singleParentFetcher = singleParentFetcher;
        this.stopClass = stopClass;
    }

    public Set<Policy> fetch(Policy policy) throws CMException
    {
        Policy parentPolicy =
            singleParentFetcher.getParentPolicy(policy);
        
        if (parentPolicy != null && 
            !stopClass.isAssignableFrom(parentPolicy.getClass()))
        {
            Set<Policy> parents = new HashSet<Policy>();
            parents.add(parentPolicy);
            return Collections.unmodifiableSet(parents);
        }
        else
        {
            return Collections.EMPTY_SET;
        }
    }    
    
    @SuppressWarnings("unused")
    protected interface NeverStop {}
}
