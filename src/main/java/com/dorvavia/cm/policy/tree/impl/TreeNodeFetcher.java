package com.dorvavia.cm.policy.tree.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.tree.impl.collector.NodeCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Subclasses only choose the collector; the traversal itself is shared.
 */
public abstract class TreeNodeFetcher implements PolicyFetcherMulti
{
    private final TreeTraverser treeTraverser;
    
    public TreeNodeFetcher(TreeTraverser treeTraverser)
    {
        this.treeTraverser = treeTraverser;
    }
    
    /**
     * @param policy - the policy to start traversing from
     */
    public Set<Policy> fetch(Policy policy) 
            throws CMException 
    {
        // Capacity one, since only a single start policy is wrapped.
        ArrayList<Policy> list = new ArrayList<Policy>(1);
        list.add(policy);
        return fetch(list);
    }

    /**
     * Traverses the tree from each of the given policies depth first and returns
     * the nodes gathered by the collector from {@link #createNodeCollector()}.
     * 
     * @param policies - can not be null
     * @return the collected nodes
     */
    public Set<Policy> fetch(Collection<Policy> policies) throws CMException
    {
        // A fresh collector per call, so earlier calls never leak in, while nodes from all start
        // policies merge into one set.
        NodeCollector nodeCollector = createNodeCollector();
        
        for(Policy policy:policies)
        {
            treeTraverser.traverseTree(policy, nodeCollector);
        }

        return nodeCollector.getCollectedNodes();
    }
    
    /**
     * Creates the collector deciding which nodes are returned; for example
     * NodeCollectorLeafNodes for leaf nodes only, or NodeCollectorAll for
     * both leaf and interior nodes.
     * 
     * @return a new node collector
     */
    protected abstract NodeCollector createNodeCollector();
}
