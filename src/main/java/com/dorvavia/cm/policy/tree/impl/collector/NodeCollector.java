package com.dorvavia.cm.policy.tree.impl.collector;

import com.dorvavia.cm.policy.Policy;

import java.util.Set;

/**
 *  Node collector interface defining the contract for implementations that are able 
 *  to register visited nodes from the TreeTraverser and store them. 
 */
public interface NodeCollector extends NodeVisitor
{
    /**
     * @return the collected policies of the PolicyFetcherMulti that uses this NodeCollector
     */
    Set<Policy> getCollectedNodes();
}
