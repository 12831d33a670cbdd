package com.dorvavia.siteengine.selector;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.structure.Site;
import com.dorvavia.siteengine.structure.SiteRoot;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Use this class to return all items by parsing all parent sites
 * to look for a given contentList. This is a common operation for
 * searching up through the CM tree for information that is defined on a higher
 * level. A common use of this class is to implement a global layout selection screen.
 *
 * The following parameters can be set in the selection screen:
 *
 * 1. contentListName
 * 2. globalItemsDepartment (ContentId)
 *
 * @see SelectableFieldPolicy
 *
 */
public class AggregatedFieldSelector extends FieldSelectorInputTemplate {

    /**
     * Parameters are read before super.init because super.init calls initFields, which needs them.
     */
    private static Logger LOG;

    private String contentListName = null;

    private ContentId globalItemsDepartmentContentId = null;

    static {
        LOG = LogUtil.getLog();
    }

    public AggregatedFieldSelector() {
        super();
    }

    public void init(Policy policy, Content[] contents) throws CMException {
        contentListName = PolicyUtil.getParameter("contentListName", policy);
        globalItemsDepartmentContentId = PolicyUtil.getIdParameter("globalItemsDepartment", policy);
        super.init(policy, contents);
    }

    /**
     * Parent-site items go in before global items, and the first key in the map is the default
     * selection. A later item with a key already present replaces the value but keeps its earlier
     * position in the LinkedHashMap.
     */
    protected void initFields(Policy policy) throws CMException {
        fieldMap = new LinkedHashMap();

        if (contentListName != null) {
            getParentItems(PolicyUtil.getTopPolicy(policy), fieldMap, new HashMap(), contentListName);
        }

        if (globalItemsDepartmentContentId != null) {
            getGlobalItems(fieldMap, globalItemsDepartmentContentId);
        }
    }

    /**
     * Gets all policies by checking all policies referenced from
     * the GlobalItemsDepartment. The policies are put into the given
     * map where the key is the content id string and the value is the policy.
     */
    protected void getGlobalItems(Map layoutsMap, ContentId globalItemsDepartmentContentId) throws CMException {
        // Only the department's default content list is read. Each referred id is resolved to a
        // policy.
        ContentRead itemsDepartment = policy.getCMServer().getContent(globalItemsDepartmentContentId);
        ContentList list = itemsDepartment.getContentList();
        for (ListIterator<ContentReference> i = list.getListIterator(); i.hasNext();) {
            ContentReference ref = i.next();
            ContentId contentId = ref.getReferredContentId();
            Policy policy = this.policy.getCMServer().getPolicy(contentId);
            layoutsMap.put(contentId.getContentId().getContentIdString(), policy);
        }
    }

    /**
     * Recursively traverses upwards through the security parents looking
     * for the requested contentList on each site. The referenced policies
     * are put into itemsMap keyed by their content id string; referenceMap
     * keeps track of already visited contents.
     */
    protected void getParentItems(Policy currentPolicy, Map itemsMap, Map referenceMap, String contentListName)
            throws CMException {
        // referenceMap is used only as a visited set (its values are null). It stops the walk on a
        // cycle in the security parent chain. The walk also stops at the SiteRoot, which
        // contributes nothing.
        if (referenceMap.containsKey(currentPolicy.getContentId().getContentId()) || currentPolicy instanceof SiteRoot) {
            return;
        }

        referenceMap.put(currentPolicy.getContentId().getContentId(), null);

        // Only Site contents add items. Other contents are passed through on the way up, so the
        // nearest site's items are inserted first.
        if (currentPolicy instanceof Site) {
            ContentList list = currentPolicy.getContent().getContentList(contentListName);
            for (ListIterator<ContentReference> i = list.getListIterator(); i.hasNext();) {
                ContentReference ref = i.next();
                ContentId contentId = ref.getReferredContentId();
                Policy policy = currentPolicy.getCMServer().getPolicy(contentId);
                itemsMap.put(contentId.getContentId().getContentIdString(), policy);
            }
        }

        ContentId securityParent = currentPolicy.getContent().getSecurityParentId();
        if (securityParent != null) {   
            PolicyCMServer cmServer = currentPolicy.getCMServer();
            Policy securityParentPolicy = null;
       
            // If the referenced version cannot be fetched, the latest version is tried. If both
            // fail, the walk ends here and the items gathered so far are kept.
            try { // Try using current version of parent
                securityParentPolicy = cmServer.getPolicy(securityParent);
            } catch (ContentOperationFailedException e) {
                try { // Try using latest version.
                    securityParentPolicy = cmServer.getPolicy(securityParent.getLatestVersionId());
                } catch (ContentOperationFailedException e2) {
                    LOG.log(Level.INFO, "Unable to get fields from " + securityParent); 
                }
            }
            
            if (securityParentPolicy != null) {
                getParentItems(securityParentPolicy, itemsMap, referenceMap, contentListName);
            }
        }
    }

}
