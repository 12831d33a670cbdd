/*
 * Deep-copies a content and the contents it references, in three stages: build a tree of reference
 * nodes, mark each node copyable or not with a filter, then create copies bottom-up. The copies
 * are rewired so that references and security parents point at other copies where those exist. All
 * stages share the settings object. The copy stage also shares a map from source ContentId to
 * copied Policy, which both prevents duplicate copies and supplies the list of policies to commit.
 * deepCopy commits everything; deepCopyNoCommit leaves committing to the caller.
 */
package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.deepcopy.filter.DeepCopyFilter;
import com.dorvavia.cm.app.deepcopy.impl.ContentDeepCopyUtilImpl;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

@PublicApi
public class ContentDeepCopyUtil {
    private static final String CLASS = ContentDeepCopyUtil.class.getName();

    private static Logger LOG = LogUtil.getLog(ContentDeepCopyUtil.class);

    /**
     * Runs the uncommitted copy, then commits every created policy in one commitContents call, so
     * nothing is committed if the copy stage throws. The returned root policy is among those
     * committed.
     */
    public static Policy deepCopy(
            PolicyCMServer cmServer, VersionedContentId contentId,
            ContentId aContentId, DeepCopySettings settings, ContentId securityRootId)
            throws CMException {
        Object[] result = deepCopyNoCommit(cmServer, contentId, aContentId,
                settings, securityRootId);
        Policy rootPolicy = (Policy) result[0];
        Policy[] allPolicies = (Policy[]) result[1];
        cmServer.commitContents(allPolicies);
        return rootPolicy;
    }

    /**
     * Returns an array of two elements: the copied root policy and an array
     * of all copied (uncommitted) policies.
     */
    public static Object[] deepCopyNoCommit(
            PolicyCMServer cmServer, VersionedContentId contentId,
            ContentId aContentId, DeepCopySettings settings, ContentId securityRootId)
            throws CMException {
        // Scratch map handed to tree building and purging; it is separate from the copy-stage map
        // created below.
        Map copyTreeReferenceMap = new HashMap();
        CopyTreeNode copyTree = buildCopyTree(null, null, cmServer, contentId,
                aContentId, copyTreeReferenceMap, settings);
        // The root is marked copyable and visited before purging, because purgeCopyTree skips
        // visited nodes and only ever judges children, so the root is never tested against the
        // filter.
        copyTree.setIsRootNode(true);
        copyTree.setDeepCopyable(true);
        copyTree.setVisited(true);
        purgeCopyTree(cmServer, copyTree, copyTree, copyTreeReferenceMap,
                settings.getFilter());

        // Keyed by source ContentId, valued by the copied Policy. copyContent fills it, and it
        // ends up holding one entry per created copy, including the root.
        Map referenceMap = new HashMap();
        Policy copy = copyContent(cmServer, referenceMap, settings, copyTree,
                copyTree, securityRootId);
        // The array order follows HashMap key iteration, not tree order. Callers should find the
        // root in result[0] rather than in this array.
        Policy[] ids = new Policy[referenceMap.keySet().size()];
        int index = 0;
        Iterator i = referenceMap.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            ids[index++] = (Policy) referenceMap.get(key);
        }
        return new Object[] { copy, ids };
    }

    /**
     * Package-level hook that delegates tree construction entirely to the implementation class.
     */
    static CopyTreeNode buildCopyTree(CopyTreeNode rootNode,
            CopyTreeNode parentNode, PolicyCMServer cmServer,
            VersionedContentId contentId, ContentId aContentId,
            Map referenceMap, DeepCopySettings settings) throws CMException {

        return ContentDeepCopyUtilImpl.buildCopyTree(rootNode, parentNode,
                cmServer, contentId, aContentId, referenceMap, settings);
    }

    /**
     * Depth-first pass that fixes deepCopyable on each node reachable from currentNode. It
     * descends only into children the filter accepts, so anything reachable solely through a
     * rejected node stays unvisited and keeps deepCopyable false. The filter is dereferenced for
     * every unvisited child, so a null filter fails once such a child exists.
     */
    public static void purgeCopyTree(PolicyCMServer cmServer,
            CopyTreeNode rootNode, CopyTreeNode currentNode, Map referenceMap,
            DeepCopyFilter filter) {
        LOG.entering(CLASS, "purgeCopyTree");
        try {
            Iterator i = currentNode.childLinksIterator();
            while (i.hasNext()) {
                CopyTreeNodeLink link = (CopyTreeNodeLink) i.next();
                // A node shared by several parents is judged only on the first link that reaches
                // it. This also stops recursion around cycles.
                if (link.getNode().isVisited()) {
                    continue;
                }
                if (filter.resourceIsCopyable(cmServer, rootNode,
                        link.getNode(), referenceMap)) {
                    LOG.finest("Resource " + link.getNode().getContentId()
                            + " is copyable, descending");
                    link.getNode().setDeepCopyable(true);
                    link.getNode().setVisited(true);
                    purgeCopyTree(cmServer, rootNode, link.getNode(),
                            referenceMap, filter);
                } else {
                    LOG.finest("Resource " + link.getNode().getContentId()
                            + " is not copyable");
                    link.getNode().setDeepCopyable(false);
                    link.getNode().setVisited(true);
                }
            }
        } finally {
            LOG.exiting(CLASS, "purgeCopyTree");
        }
    }

    /**
     * Creates a copy of the node's versioned content and then resolves each child link. The
     * outcome is a reference to another copy, the original reference, or null, depending on
     * deepCopyable and allowContentReferences. Recursion follows copyable children and, where
     * needed, the security parent.
     */
    private static Policy copyContent(PolicyCMServer cmServer,
            Map referenceMap, DeepCopySettings settings, CopyTreeNode copyTree,
            CopyTreeNode rootNode, ContentId securityRootId) throws CMException {
        Policy copiedPolicy = cmServer.createContentCopy(copyTree
                .getVersionedContentId());
        Content copiedContent = copiedPolicy.getContent();

        // References the tree builder recorded as removed are nulled on the copy before any child
        // handling.
        Iterator i = copyTree.getRemovedReferencesIterator();
        while (i.hasNext()) {
            RemovedContentReference removed = (RemovedContentReference) i.next();
            copiedContent.setContentReference(removed.getGroupName(), removed
                    .getComponentName(), null);
        }

        // Registering the copy before visiting children means a cycle back to this node finds it
        // in the map and reuses it instead of recursing forever.
        referenceMap.put(copyTree.getContentId(), copiedPolicy);

        Iterator childIterator = copyTree.childLinksIterator();
        while (childIterator.hasNext()) {
            CopyTreeNodeLink childNodeLink = (CopyTreeNodeLink) childIterator
                    .next();
            // For a non-copyable child, the copy keeps pointing at the original content unless
            // references to uncopied content are disallowed, in which case that group/component
            // slot is cleared.
            if (!childNodeLink.getNode().isDeepCopyable()) {
                if (!settings.getAllowContentReferences()) {
                    copiedContent.setContentReference(childNodeLink
                            .getGroupName(), childNodeLink.getComponentName(),
                            null);
                }
                continue;
            }

            // A node reached through several links is copied once; later links reuse the mapped
            // copy.
            Policy childPolicy = null;
            if ((childPolicy = (Policy) referenceMap.get(childNodeLink.getNode()
                    .getContentId())) == null) {
                childPolicy = copyContent(cmServer, referenceMap, settings,
                        childNodeLink.getNode(), rootNode, securityRootId);
            }
            copiedContent.setContentReference(childNodeLink.getGroupName(),
                    childNodeLink.getComponentName(), childPolicy
                            .getContentId().getContentId());
        }
        ContentId securityParentId = null;
        // Only the root takes the caller's security root and gets "Copy of " prepended to its
        // name, e.g. "Home" becomes "Copy of Home".
        if (copyTree.isRootNode()) {
            securityParentId = securityRootId;
            copiedContent.setName("Copy of " + copiedContent.getName());
        } else if (DeepCopyUtil.isInTree(rootNode, copyTree.getSecurityParent(),
                new HashMap())) {
            // If the security parent was already copied, the copy inherits the parent's copy. For
            // example, child B of A whose security parent is A finds A's copy, because A was
            // registered before its children.
            if (referenceMap.get(copyTree.getSecurityParent()) != null) {
                securityParentId = ((Policy) referenceMap.get(copyTree
                        .getSecurityParent())).getContentId().getContentId();
            } else {
                // The security parent is in the tree but not yet copied. It is copied now if
                // copyable, and that call registers it so it is not copied twice. Otherwise the
                // original parent is kept.
                CopyTreeNode parentNode = DeepCopyUtil.getNodeFromTree(rootNode,
                        copyTree.getSecurityParent(), new HashMap());
                if (parentNode.isDeepCopyable()) {
                    Policy childPolicy = copyContent(cmServer, referenceMap,
                            settings, parentNode, rootNode, securityRootId);
                    securityParentId = childPolicy.getContentId()
                            .getContentId();
                } else {
                    securityParentId = copyTree.getSecurityParent();
                }
            }
        } else {
            securityParentId = copyTree.getSecurityParent();
        }
        copiedContent.setSecurityParentId(securityParentId);

        return copiedPolicy;
    }

}
