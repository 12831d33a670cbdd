/*
 * Labelled edge of the copy graph: the target node plus the group and component name of the
 * reference slot in the parent content that points to it.
 */
package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class CopyTreeNodeLink {
    private String groupName = null;
    private String componentName = null;
    private CopyTreeNode treeNode = null;

    public CopyTreeNodeLink(CopyTreeNode node, String groupName,
            String componentName) {
        treeNode = node;
        this.groupName = groupName;
        this.componentName = componentName;
    }

    public CopyTreeNode getNode() {
        return treeNode;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getComponentName() {
        return componentName;
    }

    /**
     * Dereferences the target's ContentId, so it requires a non-null node with a non-null id.
     */
    @Override
    public String toString() {
        return "[CopyTreeNodeLink: groupName='" + groupName
                + "', componentName='" + componentName + "', target="
                + treeNode.getContentId().getContentIdString() + "]";
    }
}
