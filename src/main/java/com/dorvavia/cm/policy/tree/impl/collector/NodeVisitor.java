package com.dorvavia.cm.policy.tree.impl.collector;

import com.dorvavia.cm.policy.Policy;

import java.util.Collection;

/**
 *  NodeVisitor that visits the traversed nodes depth first and handles the logic of 
 *  how to handle these. 
 */
public interface NodeVisitor
{
    /**
     * Visits the Policy object and performs some logic on this. The parameter
     * referrer is the Policy through which the visited policy was reached.
     * 
     * @param policy The Policy to visit
     * @param referrer The referrer that introduced the Policy to visit
     * @param outgoingLinks The out going links of the Policy to visit
     * @return true if the tree should be traversed further, else false
     */
    boolean visit(Policy policy, Policy referrer, Collection<Policy> outgoingLinks);
}
