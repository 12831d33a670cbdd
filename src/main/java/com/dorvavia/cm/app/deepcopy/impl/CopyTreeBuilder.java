package com.dorvavia.cm.app.deepcopy.impl;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.deepcopy.ContentDeepCopyUtil;
import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.cm.app.deepcopy.DeepCopySettings;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Only for internal use. The <code>CopyTreeBuilder</code> builds a 
 * <code>CopyTree</code> using a given <code>DeepCopySettings</code> filter.
 * 
 * A CopyTreeBuilder is used to build a CopyTree given a DeepCopySetting-object.
 * @see CopyTree
 *
 */
public class CopyTreeBuilder 
{
	protected static Logger LOG = LogUtil.getLog();

	public CopyTreeBuilder() { }

    /**
     * Builds a CopyTree for the specified content and return it.
     * 
     * @param server
     * @param rootId
     * @param settings
     *
     * @return the built CopyTree
     * 
     * @throws CMException
     */
    public CopyTree buildTree(PolicyCMServer server, VersionedContentId rootId, DeepCopySettings settings) 
    throws CMException
    {
        CopyTree tree = new CopyTree();
        // The tree's own map is filled directly while building; passing null as root and parent
        // marks the first call.
        Map referenceMap = tree.getReferenceMap();

        // Recursively check all references and add them as child nodes    	
    	CopyTreeNode root = ContentDeepCopyUtilImpl.buildCopyTree(
        		null,
                null,
                server, 
                rootId, 
                rootId.getContentId(), 
                referenceMap,
                settings
            );

    	// Root flags are set only after the whole tree is built, and the root is marked copyable
    	// regardless of what the filter would say.
    	root.setIsRootNode(true);
    	root.setDeepCopyable(true); // Root is always deep copyable
    	root.setVisited(true); 

    	tree.setRoot(root);

        return tree;    	
    }

    /**
     * Filter the given copy tree based on the setting filter.
     *  
     * @throws CMException 
     */
    public void filterTree(PolicyCMServer server, CopyTree tree, DeepCopySettings settings) throws CMException 
    {
        // The root is passed as both tree root and starting node; this relies on the reference map
        // filled by buildTree for the same tree.
        ContentDeepCopyUtil.purgeCopyTree(server, tree.getRoot(), 
        		tree.getRoot(), 
                tree.getReferenceMap(), 
                settings.getFilter()
        );    	
    }
}
