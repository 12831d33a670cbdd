package com.dorvavia.cm.app.deepcopy.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * The main interface for implementing filters to Deep Copy. These filters are used to
 * select how the deep copy tree will look like.
 * <p>
 * Common filters that one might want to implement in a
 * <code>DeepCopyFilter</code> instance is which types (for example).
 */
@PublicApi
public interface DeepCopyFilter {
    /**
     * Is called for every reference to check if it should be included
     * in the copy or not.
     * <p>
     * If this method returns false, the reference is removed unless
     * isAlwaysKeepReference returns true or the settings allow content
     * references.
     * 
     * @param cmServer CM5 server that the source content resides on.
     * @param contentId The content id of the reference to check.
     * @return True if the content id is to be part of the copy, otherwise false.
     */
    boolean typeIsCopyable(PolicyCMServer cmServer, ContentId contentId);

    /**
     * Is called for each resource specifically.
     * 
     * @param cmServer CM5 server that the source content resides on.
     * @param rootNode The root node of the tree (topmost node in the tree).
     * The returned object should not be changed.
     * @param currentNode A node representing the resource that is to be deceided on
     * whether or not it should be copied. There is no guarantee that this node is part of the 
     * <code>rootNode</code> tree. The returned object should not be changed.
     * @param referenceMap A map of all resources indexed by the content id. If a node
     * is part of the tree starting at <code>rootNode</code> then it can be found in this
     * map. The returned object should not be changed.
     * @return True if the node is to be copied, otherwise false.
     */
    boolean resourceIsCopyable(PolicyCMServer cmServer, CopyTreeNode rootNode,
            CopyTreeNode currentNode, Map referenceMap);

    /**
     * Is called in the method <code>typeIsCopyable</code> to check if this is a always
     * keep reference or not. It is used by the implementations in multiple classes.
     * 
     * @param cmServer CM5 server that the source content resides on.
     * @param contentId The content id of the reference to check.
     * @return True if the reference must always be kept, otherwise false.
     */
    boolean isAlwaysKeepReference(PolicyCMServer cmServer, ContentId contentId);
}
