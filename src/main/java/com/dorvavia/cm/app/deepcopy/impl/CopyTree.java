package com.dorvavia.cm.app.deepcopy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.common.logging.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Only for internal use. The CopyTree represents a tree of CopyTreeNode object.
 * 
 * A CopyTree is an inmemory representation of a tree of Content Entities and 
 * used internally in the deepcopy process.
 * 
 */
public class CopyTree
{
    protected static Logger LOG = LogUtil.getLog();

    /**
     * The root of the tree.
     */
    CopyTreeNode _root;
    
    /** 
     * Map of references in the tree, in order to not have tp recurse the tree
     * multiple time for contents with multiple references. 
     * */
    Map _referenceMap = new HashMap();
    
    public CopyTree() { }
    
    public void setRoot(CopyTreeNode newRoot) {
        _root = newRoot;
    }
    
    public CopyTreeNode getRoot() {
        return _root;
    }
    
    /**
     * Returns the live map, not a copy; the builder fills the tree through this reference.
     */
    public Map getReferenceMap() {
        return _referenceMap;
    }
    
    public CopyTreeNode getTreeNodeForContent(ContentId contentId) {
        // Strips the version to match the unversioned keys stored while building; content outside
        // the tree gives null.
        return (CopyTreeNode) _referenceMap.get(contentId.getContentId());
    }
}
