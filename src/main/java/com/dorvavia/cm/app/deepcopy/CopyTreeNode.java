/*
 * Node of the copy graph: one content, its outgoing reference links, and the flags set by purging.
 * A node can be reached by several links, and the graph may contain cycles, so traversals
 * elsewhere guard with visited flags or maps. It also records group/component reference slots to
 * clear on the copy, and the original security parent used to rewire security on the copy.
 */
package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@PublicApi
public class CopyTreeNode {
    private ContentId contentId = null;

    private VersionedContentId versionedContentId = null;

    private List childLinkNodes = null;

    /**
     * visited and deepCopyable both start false. Purging sets visited first, and copying relies on
     * deepCopyable afterwards.
     */
    private boolean visited = false;

    private boolean deepCopyable = false;

    private CopyTreeNode parent = null;

    private ContentId securityParent = null;

    private boolean isRootNode = false;

    /**
     * Group/component pairs that copyContent sets to null on the copied content.
     */
    private List removedReferences = null;

    Map removedGroups;

    /**
     * Both lists start empty, so iterators never return null.
     */
    public CopyTreeNode(ContentId contentId,
            VersionedContentId versionedContentId, CopyTreeNode parent) {
        this.parent = parent;
        this.contentId = contentId;
        this.versionedContentId = versionedContentId;
        childLinkNodes = new LinkedList();
        removedReferences = new LinkedList();
    }

    public void addRemovedReference(String groupName, String componentName) {
        removedReferences
                .add(new RemovedContentReference(groupName, componentName));
    }

    public Iterator getRemovedReferencesIterator() {
        return removedReferences.iterator();
    }

    /**
     * Linear scan with exact string matching on both names. group and name must be non-null since
     * equals is called on them.
     */
    public boolean isRemoved(String group, String name) {
        Iterator removedReferences = getRemovedReferencesIterator();
        while (removedReferences.hasNext()) {
            RemovedContentReference removed = (RemovedContentReference) removedReferences
                    .next();
            if (group.equals(removed.getGroupName())
                    && name.equals(removed.getComponentName())) {
                return true;
            }
        }
        return false;
    }

    public void addChildNode(CopyTreeNode childNode, String groupName,
            String componentName) {
        CopyTreeNodeLink link = new CopyTreeNodeLink(childNode, groupName,
                componentName);
        childLinkNodes.add(link);
    }

    /**
     * Returns the first link whose group and component match exactly, or null if none matches.
     */
    public CopyTreeNodeLink getChildNodeLink(String group, String name) {
        CopyTreeNodeLink link = null;
        Iterator children = childLinksIterator();
        while (children.hasNext()) {
            CopyTreeNodeLink candidate = (CopyTreeNodeLink) children.next();
            if (group.equals(candidate.getGroupName())
                    && name.equals(candidate.getComponentName())) {
                link = candidate;
                break;
            }
        }
        return link;
    }

    public ContentId getContentId() {
        return contentId;
    }

    public VersionedContentId getVersionedContentId() {
        return versionedContentId;
    }

    public Iterator childLinksIterator() {
        return childLinkNodes.iterator();
    }

    public void setDeepCopyable(boolean deepCopyable) {
        this.deepCopyable = deepCopyable;
    }

    public CopyTreeNode getParent() {
        return parent;
    }

    public boolean isDeepCopyable() {
        return deepCopyable;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setSecurityParent(ContentId contentId) {
        securityParent = contentId;
    }

    public ContentId getSecurityParent() {
        return securityParent;
    }

    public void setIsRootNode(boolean isRootNode) {
        this.isRootNode = isRootNode;
    }

    public boolean isRootNode() {
        return isRootNode;
    }

    /**
     * Appends a text outline, one line per node showing contentId and deepCopyable, each ending in
     * CRLF. nodeMap records printed nodes so shared or cyclic nodes appear once.
     */
    public void describe(StringBuffer buffer, int level, Map nodeMap) {
        buffer.append(contentId + "(" + deepCopyable + ")\r\n");
        nodeMap.put(contentId, this);
        Iterator i = childLinksIterator();
        while (i.hasNext()) {
            CopyTreeNodeLink link = (CopyTreeNodeLink) i.next();
            if (nodeMap.containsKey(link.getNode().getContentId())) {
                continue;
            }
            // A child at level 0 gets just " ", and at level 2 gets "-- ". The prefix length
            // therefore shows depth.
            for (int j = 0; j < level; j++) {
                buffer.append("-");
            }
            buffer.append(" ");
            int newLevel = level + 1;
            link.getNode().describe(buffer, newLevel, nodeMap);
        }
    }

    @Override
    public String toString() {
        return "[CopyTreeNode: contentId=" + contentId + ", deepCopyable="
                + deepCopyable + ", children=" + childLinkNodes + "]";
    }
}
