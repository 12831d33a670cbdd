package com.dorvavia.cm.app.deepcopy.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.cm.app.deepcopy.DeepCopyUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This filter is used for exporting content: it only includes content
 * that can be traced to the root content through its security parents.
 * 
 */
@PublicApi
public class DefaultExportFilter extends DefaultDeepCopyFilter {
    /** Class name of our selves, passed to logger.*/
    private static final String CLASS = DefaultExportFilter.class.getName();

    /** Logger, named after LayoutDeepCopyFilter.*/
    private static Logger LOG = 	LogUtil.getLog(LayoutDeepCopyFilter.class);
    
    /** The set of input template names (Strings) to be excluded from the deep copy.*/
    private Set excludedInputTemplates = new HashSet();

    
    /**
     * The default implementation removes all copies of any V6 input and
     * output tempaltes. If any of the templates can't be read from the
     * server the reference is kept.
     */
    @Override
    public boolean typeIsCopyable(PolicyCMServer cmServer, ContentId referenceId) {

    	// V6 template references are not copied, nor content of an excluded input template.
    	if (!super.typeIsCopyable(cmServer, referenceId) ) {
    		return false;
    	} else if (!excludedInputTemplates.isEmpty()) {
    		try {
    			Policy policy = cmServer.getPolicy(referenceId);
    			return !excludedInputTemplates.contains(policy.getInputTemplate().getExternalId().getExternalId());
    		} catch (CMException cme) {
    			LOG.log(Level.WARNING, "Could not retrive information about input template from cm server. Keeping as reference... (" + referenceId + ").", cme);
    			return false;
    		}
    	} else {
    		return true;
    	}
    }
    
    /**
     * This filter includes everything that is part of a conex to the root component.
     */
    @Override
    public boolean resourceIsCopyable(PolicyCMServer cmServer, CopyTreeNode rootNode, CopyTreeNode currentNode, Map referenceMap) {

    	// First excluded all content that cannot be traced to the root content
        boolean canBeTracedToRoot = canBeTracedToRoot(rootNode,
            currentNode.getSecurityParent(), referenceMap);

        // Logged at fine level only, since content such as layouts is routinely excluded here.
        if (!canBeTracedToRoot) {
            LOG.fine("Content " + currentNode.getContentId().getContentIdString() + " doesn't have "
                    + rootNode.getContentId().getContentIdString() + " as an ancestor, excluding");
        }

        return canBeTracedToRoot;
    }

    /**
     * Recursively checks if a content can be traced to the root by following
     * its ancestor content ids.
     * <p>
     * The content will typically not match the root content if it is a content
     * like a layout. That kind of content's ancestor lies on a content which
     * is not a member of the tree. The test is performed on sub trees.  
     */
    private boolean canBeTracedToRoot(CopyTreeNode rootNode,
            ContentId contentId, Map referenceMap) {
        
        // The finally block makes sure every entering record gets a matching exiting record, even
        // when an exception is thrown.
        LOG.entering(CLASS, "canBeTracedToRoot", new Object[] {rootNode.getContentId(), contentId});
        try {
            boolean result = false;
              
        	// If we have a content id that is in fact the same as the root
        	// content then we are sure that we can trace it back to the root
            // content using the ancestors.
            if (rootNode.getContentId().equals(contentId)) {
                // Reaching the root ends the recursion successfully.
                result = true;
            } else if (DeepCopyUtil.isInTree(rootNode, contentId, new HashMap())) {
            	// Otherwise, if we know that this content is part of the tree,
                // then we look up its node and continue with its security parent.
                ContentId securityParent = ((CopyTreeNode) referenceMap.get(contentId)).getSecurityParent();
                // Each step moves one security parent up. The map must hold a node for every id
                // isInTree accepts, otherwise the cast value is null and this throws. A cycle of
                // security parents inside the tree would recurse until the stack overflows.
                result = canBeTracedToRoot(rootNode, securityParent, referenceMap);             	
            }
    
            return result;
        	
        } finally {
            LOG.exiting(CLASS, "canBeTracedToRoot");        	
        }
    }

    public void addExcludedInputTemplate(String inputTemplateName) {
        excludedInputTemplates.add(inputTemplateName);
    }
}
