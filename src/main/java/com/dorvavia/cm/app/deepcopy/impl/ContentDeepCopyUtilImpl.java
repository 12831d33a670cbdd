package com.dorvavia.cm.app.deepcopy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.cm.app.deepcopy.DeepCopySettings;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;

import java.util.Map;
import java.util.logging.Logger;

/** 
 * Content deep copy utility methods for copying resources using the cm client API.
 * For internal use.
 */
public class ContentDeepCopyUtilImpl 
{
	protected static Logger LOG = LogUtil.getLog();


    /**
     * Build the component tree by recursively reading the references of every component in the tree.
     * <p/>
     * The first time you call this function, set rootNode to null. On subsequent calls
     * the rootNode is the original call parameter - the root component of the tree.
     */
    public static CopyTreeNode buildCopyTree(CopyTreeNode rootNode,
                                       CopyTreeNode parentNode,
                                       PolicyCMServer cmServer,
                                       VersionedContentId versionedContentId,
                                       ContentId contentId,
                                       Map referenceMap,
                                       DeepCopySettings settings)
    throws CMException
    {
    	// Don't aquire more than maxCopyTreeSize nodes in the tree
        if (referenceMap.size() >= settings.getMaxCopyTreeSize()) {
            // Checked before adding, so the map never exceeds the limit; with a limit of 100, the
            // 101st distinct content aborts the whole build with an exception instead of returning
            // a partial tree.
            throw new CMException("Max copy tree size reached, deep copy aborted!");
        }

        CopyTreeNode thisNode = new CopyTreeNode(contentId,
                                                 versionedContentId,
                                                 parentNode);
        // Registered before following references, so a reference back to this content finds the
        // node in the map and cycles do not recurse forever. Keys are unversioned content ids, the
        // same form used for lookups below.
        referenceMap.put(contentId,
                         thisNode);

        Policy policy = cmServer.getPolicy(contentId);
        ContentRead content = policy.getContent();
        thisNode.setSecurityParent( content.getSecurityParentId() );

        String[] contentReferencesGroupNames = content.getContentReferenceGroupNames();

        // get all content references from all metadata groups for this content
        for (int i=0; i < contentReferencesGroupNames.length; i++) {
            String[] contentReferenceNames = content.getContentReferenceNames(contentReferencesGroupNames[i]);

            for (int j = 0; j < contentReferenceNames.length; j++) {
                ContentId reference = content.getContentReference(contentReferencesGroupNames[i], contentReferenceNames[j]);

                // A non-copyable target never becomes a child node; it is either kept as a plain
                // reference or recorded as removed.
                if (!settings.getFilter().typeIsCopyable(cmServer, reference)) {
                    if (settings.getFilter().isAlwaysKeepReference(cmServer, reference) || settings.getAllowContentReferences()) {
                        // Here we don't care... since it is a special case 
                        // Never remove these.
                    } else {
                        // The client wishes to break references by filtering the content id.
                        thisNode.addRemovedReference(contentReferencesGroupNames[i], contentReferenceNames[j]);
                    }
                    continue;
                }

                CopyTreeNode childNode = null;
                // A target referenced several times is built once and then reused, so its parent
                // node is the first referrer reached.
                if ((childNode = (CopyTreeNode)referenceMap.get(reference.getContentId())) == null) {
                    // The versioned id stored in the child node comes from the content as read
                    // here.
                    ContentRead refContent = cmServer.getContent(reference.getContentId());
                    childNode = buildCopyTree(rootNode, thisNode, cmServer,
                                              refContent.getContentId(),
                                              reference.getContentId(),
                                              referenceMap,
                                              settings);
                }

                thisNode.addChildNode(childNode, contentReferencesGroupNames[i], contentReferenceNames[j]);
            }
        }

        return thisNode;
    }
    
}
