package com.dorvavia.cm.app.deepcopy.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.cm.app.deepcopy.DeepCopyUtil;
import com.dorvavia.cm.app.search.categorization.CategorizationDepartmentPolicy;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.app.search.categorization.dimension.tree.TreeCategory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The LayoutDeepCopyFilter allows you to copy an entire tree
 * of pages structured by the layout template. The layout 
 * implementation also allows (or requires) some content to
 * be filtered out from the copy tree. These templates are:
 * 
 * <ul>
 *  <li>example.StandardArticle (Layout attached as content)</li>
 * </ul>
 * 
 * The type of template being copied may differ depending on the application 
 * used. These are typical templates in the sample web application but
 * more may be added dynamically by using the method 
 * <code>addExcludedInputTemplate(String)</code>.
 * 
 */
@PublicApi
public class LayoutDeepCopyFilter extends DefaultDeepCopyFilter {

    private static Logger LOG = LogUtil.getLog(LayoutDeepCopyFilter.class);

    /**
     * Entries are compared by exact string equality with the input template's external id.
     */
    private Set excludedInputTemplates = new HashSet();

    /**
     * Starts with one excluded template; addExcludedInputTemplate extends the set, and repeated
     * names collapse into one entry.
     */
    public LayoutDeepCopyFilter() {
        // Default for standard web application.
        excludedInputTemplates.add("example.StandardArticle");
    }

    /**
     * The default implementation removes all copies of any V6 input and
     * output tempaltes. If any of the templates can't be read from the
     * server the reference is kept.
     */
    @Override
    public boolean typeIsCopyable(PolicyCMServer cmServer, ContentId referenceId) {

        // The super call dispatches to this class's isAlwaysKeepReference, so UserData and
        // categorization content are also not copied here, besides V6 templates.
        if (!super.typeIsCopyable(cmServer, referenceId)) {
            return false;
        }

        // Special filtering for standard web application. For the layouts
        // this application (normally) use there is a reference to a policy
        // instead of content so it is in the deep copy tree. These must be
        // excluded, otherwise the article gets included as well. This is
        // handled by the following:
        try {
            // One more server read for every reference that passed the first check.
            Policy policy = cmServer.getPolicy(referenceId);
            String policyItExternalContentId = policy.getInputTemplate().getExternalId().getExternalId();
            for (Iterator iterator = excludedInputTemplates.iterator(); iterator.hasNext();) {
                String itId = (String) iterator.next();
                if (policyItExternalContentId.equals(itId)) {
                    LOG.info("Content (" + referenceId + ") filtered out by category type...");
                    return false;
                }
            }
        } catch (CMException cme) {
            LOG.log(Level.WARNING, "Could not retrive information about input template from cm server. Keeping as reference... (" + referenceId + ").", cme);
            // A failed lookup makes the target non-copyable; whether the reference survives then
            // depends on isAlwaysKeepReference or the allow-content-references setting.
            return false;
        }

        return true;
    }

    /**
     * Any server failure in these checks answers true, including inside
     * isCategorizationConfigurationContent and the superclass check.
     */
    @Override
    public boolean isAlwaysKeepReference(PolicyCMServer cmServer, ContentId referenceId) {
        try {
            int userDataMajor = cmServer.getMajorByName("UserData");
            if (referenceId.getMajor() == userDataMajor) {
                return true;
            }
        } catch (CMException cme) {
            LOG.log(Level.WARNING, "Could not retrive information about template majors from cm server. Keeping as reference... (" + referenceId + ").", cme);
            return true;
        }

        if (isCategorizationConfigurationContent(cmServer, referenceId)) {
            return true;
        }

        return super.isAlwaysKeepReference(cmServer, referenceId);
    }

    /**
     * If a metadata is pointing to a non-copyable resource, drop it.
     */
    @Override
    public boolean resourceIsCopyable(PolicyCMServer cmServer, CopyTreeNode rootNode,
            CopyTreeNode currentNode, Map referenceMap) {
        
        // All three conditions must hold; evaluation stops at the first failure, which skips the
        // later policy lookups.
        boolean result = canBeTracedToRoot(rootNode, currentNode.getSecurityParent(), referenceMap)
                && !isRefMetadataAndPointingToNonCopyableResource(cmServer, rootNode, currentNode, referenceMap)
                && !isCategorizationConfigurationContent(cmServer, currentNode.getContentId());

        return result;
    }

    /**
     * An unreadable policy answers true, so that node is dropped from the copy.
     */
    private boolean isRefMetadataAndPointingToNonCopyableResource(PolicyCMServer cmServer,
            CopyTreeNode rootNode, CopyTreeNode currentNode, Map referenceMap) {
        
        try {        
            Policy policy = cmServer.getPolicy(currentNode.getContentId());
            if (!(policy instanceof ReferenceMetaData)) {
                return false;
            }
            
            ContentId referredContentId = ((ReferenceMetaData) policy).getReferredContentId();
            if (referredContentId == null) {
                return false;
            }
            
            // A metadata node survives only if the content it refers to is the root or chains up
            // to it through security parents inside the tree.
            return !canBeTracedToRoot(rootNode, referredContentId, referenceMap);
        } catch (CMException e) {
            LOG.warning("Error checking policy of " + currentNode.getContentId());
            return true;
        }
    }

    /**
     * Follows security parents until the root (true) or an id outside the tree (false). Assumes
     * the map holds a node for every id isInTree accepts.
     */
    private boolean canBeTracedToRoot(CopyTreeNode rootNode,
            ContentId securityParent, Map referenceMap) {
        
        if (rootNode.getContentId().equals(securityParent)) {
            return true;
        }
        
        // A fresh map per step, so nothing from earlier steps is passed to isInTree.
        Map treeMap = new HashMap();
        
        if (DeepCopyUtil.isInTree(rootNode, securityParent, treeMap) 
                || rootNode.getContentId().equals(securityParent)) {
            return canBeTracedToRoot(rootNode, ((CopyTreeNode)referenceMap.get(securityParent)).getSecurityParent(), referenceMap);
        }
        
        return false;
    }

    public void addExcludedInputTemplate(String inputTemplateName) {
        excludedInputTemplates.add(inputTemplateName);
    }
    
    /**
     * Used both for references and resources: such content is kept as a reference but never
     * copied. A failed lookup also counts as configuration content.
     */
    private boolean isCategorizationConfigurationContent(PolicyCMServer cmServer, ContentId contentId) {    
        Policy policy;
        try {
            policy = cmServer.getPolicy(contentId);
            
            if (policy instanceof CategoryDimension || 
                    policy instanceof CategorizationDepartmentPolicy || 
                    policy instanceof TreeCategory) {
                return true;
            }
            
            return false;
        } catch (CMException e) {
            LOG.warning("Failed to look up content for content id: "+contentId.getContentIdString());
            return true;
        }
        
    }
}
