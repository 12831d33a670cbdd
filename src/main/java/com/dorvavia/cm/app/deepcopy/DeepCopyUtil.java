/*
 * Depth-first searches of a copy graph for a node by ContentId. isInTree answers yes or no;
 * getNodeFromTree returns the node or null. Each call uses the passed map as its visited set, so
 * callers pass a fresh map per search, as copyContent does.
 */
package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.Map;

@PublicApi
public class DeepCopyUtil {
    public static boolean isInTree(CopyTreeNode currentNode,
            ContentId targetId, Map referenceMap) {
        if (currentNode.getContentId().equals(targetId)) {
            return true;
        }
        // The current node is marked before its children are searched, so a cycle back to it is
        // skipped instead of recursing forever.
        referenceMap.put(currentNode.getContentId(), currentNode);
        Iterator i = currentNode.childLinksIterator();
        while (i.hasNext()) {
            CopyTreeNodeLink link = (CopyTreeNodeLink) i.next();
            // Already-visited nodes are skipped. The search still stops at the first match in
            // child order.
            if (referenceMap.get(link.getNode().getContentId()) != null) {
                continue;
            }
            boolean found = isInTree(link.getNode(), targetId, referenceMap);
            if (found) {
                return true;
            }
        }
        return false;
    }

    public static CopyTreeNode getNodeFromTree(CopyTreeNode currentNode,
            ContentId targetId, Map referenceMap) {
        if (currentNode.getContentId().equals(targetId)) {
            return currentNode;
        }
        referenceMap.put(currentNode.getContentId(), currentNode);
        Iterator i = currentNode.childLinksIterator();
        while (i.hasNext()) {
            CopyTreeNodeLink link = (CopyTreeNodeLink) i.next();
            if (referenceMap.get(link.getNode().getContentId()) != null) {
                continue;
            }
            CopyTreeNode foundNode = getNodeFromTree(link.getNode(), targetId,
                    referenceMap);
            if (foundNode != null) {
                return foundNode;
            }
        }
        return null;
    }
}
