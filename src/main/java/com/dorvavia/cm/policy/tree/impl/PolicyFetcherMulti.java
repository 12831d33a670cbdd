package com.dorvavia.cm.policy.tree.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.tree.PolicyFetcher;

import java.util.Collection;
import java.util.Set;

/**
 * PolicyFetcher interface that handles fetching multiple Policy-objects
 * from a given Collection of Policy-objects.
 * <p>For example: Fetching of the Leaf nodes from a Tree of Policy-Objects.
 */
public interface PolicyFetcherMulti extends PolicyFetcher
{
    /**
     * Fetches multiple Policy-objects from the given Collection of Policy-objects
     * and their underlying relationships.
     * 
     * @param policies - Policy-objects to fetch the related Policy-objects from.
     * 
     * @return Set with the Policy-objects extracted from the Policy-objects in the given Collection instance.
     */
    Set<Policy> fetch(Collection<Policy> policies) throws CMException;
}
