package com.dorvavia.cm.policy.tree.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.tree.PolicyFetcher;
import com.dorvavia.cm.policy.tree.impl.collector.NodeVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * TreeTraverser is a traversal strategy, and guarantees a depth first search traversal.
 */
public class TreeTraverser
{
    private final PolicyFetcher policyFetcher;
    
    public TreeTraverser(PolicyFetcher policyFetcher)
    {
        this.policyFetcher = policyFetcher;
    }
    
    /**
     * Traverse the tree and passes the traversed nodes to the node visitor.
     * 
     * @param top the Policy to start traversing from
     */
    public void traverseTree(Policy top, NodeVisitor nodeVisitor) throws CMException
    {
        // Each start policy gets its own empty ancestor set, so separate traversals share nothing.
        traverseTreeDepthFirst(top, nodeVisitor, null, new HashSet<String>());
    }
    
    /**
     * Recursively iterates through a tree-structure of Policy objects, calling
     * itself recursively for all its children, and passing each node to the NodeVisitor.  
     * 
     * @param policy the top Policy to traverse the children
     * @param referrer the parent of the policy, and the referrer of the children (if any).
     * @param ancestors set of ancestor content id strings up the tree
     * @param visitor collector and check visitor for the treevisitor to override the behaviour
     * @throws CMException
     */
    private void traverseTreeDepthFirst(Policy policy, NodeVisitor visitor, Policy referrer, Set<String> ancestors)
            throws CMException
    {
        if (policy == null)
        {
            return;
        }
        
        // Only ancestors on the current path count. A node reached through two parents is visited
        // twice, while meeting an ancestor again (a cycle) is skipped.
        boolean alreadyVisited = hasAlreadyVisited(policy, ancestors);
        
        if (!alreadyVisited)
        {
            addAsVisited(policy, ancestors);
            // Links are fetched before the visit so the visitor can decide from them; a leaf, for
            // example, has none.
            Collection<Policy> linkedNodes = policyFetcher.fetch(policy);

            // visit current node
            boolean shouldContinue = visitor.visit(policy, referrer, linkedNodes);
            if (!shouldContinue)         {
                return;
            }

            // traverse further out
            for (Policy node : linkedNodes)
            {
                // Each child gets its own copy, so siblings never mark each other as visited.
                traverseTreeDepthFirst(node, visitor, policy, new HashSet<String>(ancestors));
            }
        }
        else
        {
            // A cycle has been detected in the content tree
            // the current policy is already part of the reference path
            // simply ignore and prevent tree to be stuck in an infinite loop  
        }
    }
    
    /**
     * Compares by content id string, so two policies with the same id string count as one node.
     */
    boolean hasAlreadyVisited(Policy policy, Set<String> ancestors)
    {
        return ancestors.contains(policy.getContentId().getContentId().getContentIdString());
    }

    private void addAsVisited(Policy policy, Set ancestors)
    {
        ancestors.add(policy.getContentId().getContentId().getContentIdString());
    }
}
