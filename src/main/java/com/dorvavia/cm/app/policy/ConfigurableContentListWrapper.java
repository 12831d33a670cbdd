package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.model.InputTemplateCategoryModel;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.policy.ContentListWrapperImpl;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.algo.TarjanStrongConnect;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Wrapper for ContentListWrapper. This version ContentListWrapper can be
 * configured using the inputTemplate.
 */
@PublicApi
public class ConfigurableContentListWrapper extends ContentListWrapperImpl {
    protected static final String CLASS = ConfigurableContentListWrapper.class
            .getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    // The input template used to create a reference meta data policy.
    protected ContentId refMetaDataITId;

    /**
     * Defaults to false when the parameter is absent.
     */
    protected boolean addRefMetaDataAutomatically;

    // bean: a list of the input templates that are allowed in this list. If
    // empty, there are no restrictions.
    protected ContentList allowedInputTemplates;
    /**
     * Consulted only when neither the template structure nor allowedInputTemplates restricts the
     * list.
     */
    protected ContentList disallowedInputTemplates;

    // the ID of the alias that contains the root category that
    // holds the templates that can be added to this list
    protected ContentId allowedInputTemplatesCategoryRootId;

    // allowed input templates from input template categories that is defined in
    // the template structure. The root of this structure
    // is situated under the specified templateRootAlias
    protected ContentId[] allowedITFromStructure;

    /**
     * Name of the content list used for cycle checks. "self" means this list's own name; null
     * turns cycle checks off.
     */
    protected String refuseCyclesGroup;

    protected void initSelf() throws CMException {
        refMetaDataITId = getWrapperDefinition().getIdParameter(
                "referenceMetaDataInputTemplate");
        addRefMetaDataAutomatically = StringUtil
                .toBool(getWrapperDefinition().getParameter("addReferenceMetaDataAutomatically"), false);

        allowedInputTemplates = getWrapperDefinition().getIdParameterList(
                "allowedInputTemplates");
        disallowedInputTemplates = getWrapperDefinition().getIdParameterList(
                "disallowedInputTemplates");

        allowedInputTemplatesCategoryRootId = getWrapperDefinition()
                .getIdForAliasParameter("templateRootAlias");

        refuseCyclesGroup = getWrapperDefinition().getParameter("refuseCyclesGroup");
        
        // templateRootAlias takes precedence; templateRoot is only the fallback.
        if (allowedInputTemplatesCategoryRootId == null) {
            allowedInputTemplatesCategoryRootId = getWrapperDefinition().getIdParameter(
                    "templateRoot");
        }
        
        // -1 when maxSize is missing, which leaves the size unset. 0 is still applied. Only
        // writable lists get a limit, and failures are logged at FINE so init carries on.
        int maxSize = com.dorvavia.util.StringUtil.toInt(getWrapperDefinition().getParameter("maxSize"), -1);

        if (maxSize >= 0 && !contentList.isReadOnly()) {
            try {
            	setMaxSize(maxSize);
            } catch (CMRuntimeException e) {
                logger.log(Level.FINE, "Unable to set max size on content list " +
                		contentList.getContentListStorageGroup(), e);
            } catch (CMException e) {
                logger.log(Level.FINE, "Unable to set max size on content list " +
                		contentList.getContentListStorageGroup(), e);
            }
        }
        
    }

    /**
     * Get the allowed input templates, from the defined category structure. If the current content list,
     * does not have allowed input templates defined and no allowed input templates category root has been defined, return null
     * @return ContentId[] the input templates that are allowed to be added the list. If null,
     * there are no restrictions
     * @throws CMException
     */
    public ContentId[] getAllowedInputTemplatesFromTemplateStructure() throws CMException {
        // A found array is cached. With no root id the result stays null and is not cached, so a
        // new model is built on each call.
        if (allowedITFromStructure == null) {
            InputTemplateCategoryModel m = new InputTemplateCategoryModel(getWrapperDefinition().getPolicyCMServer());
            // the alias representing the root of this input template category list is defined
            if (allowedInputTemplatesCategoryRootId != null) {
                m.setDefiningContentId(allowedInputTemplatesCategoryRootId);
                // get all the input templates that are defined in the category
                allowedITFromStructure = m.getInputTemplateIds();
            }
        }
        return allowedITFromStructure;
    }

    /**
     * Get a list of those input templates that are allowed in this set.
     */
    public ContentListRead getAllowedInputTemplates() {
        return allowedInputTemplates;
    }

    /**
     * Get a list of those input templates that are not allowed to be added to
     * this set.
     */
    public ContentListRead getDisallowedInputTemplates() {
        return disallowedInputTemplates;
    }

    public String getRefuseCyclesGroup() {
        if ("self".equals(refuseCyclesGroup)) {
            return wrapperDefinition.getContentListName();
        } else {
            return refuseCyclesGroup;
        }
    }

    /**
     * referredId is ignored; every referred content gets the same template.
     */
    public ContentId getReferenceMetaDataInputTemplateId(ContentId referredId) {
        return refMetaDataITId;
    }

    public boolean isAddReferenceMetaDataAutomatically(ContentId referredId) {
        return addRefMetaDataAutomatically;
    }

    /**
     * Both casts need referenceMetaData to implement ReferenceMetaData, otherwise
     * ClassCastException.
     */
    @Override
    public void populateReferenceMetaDataFromContent(
            ContentRead referredContent, Policy referenceMetaData) throws CMException {
        ((ReferenceMetaData) referenceMetaData).setName(referredContent.getName());
        ((ReferenceMetaData) referenceMetaData).setReferredContentId(referredContent
            .getContentId().getContentId());
    }

    @SuppressWarnings("unchecked")
    public boolean isAddAllowed(ContentId contentId) throws CMException {
        // Compared ignoring version, so no version of the owning content can be added to its own
        // list.
        boolean inSelf = wrapperDefinition.getPolicy().getCMServer().synonymousIdsIgnoreVersion(contentId, wrapperDefinition.getPolicy().getContentId());

        if (inSelf) {
            return false;
        }
        
        ContentRead contentToAdd = getContentIfExists(contentId);
        if (contentToAdd == null) {
            return false;
        }
        
        if (refuseCyclesGroup != null) {
            if (detectCycle(wrapperDefinition.getPolicy(), getRefuseCyclesGroup(), contentToAdd.getContentId())) {
                return false;
            }
        }            
        
        // no restriction on input templates? return true. 
        if (((allowedInputTemplates != null) && (allowedInputTemplates.size() != 0)) ||
                ((disallowedInputTemplates != null) && (disallowedInputTemplates.size() != 0)) ||
                ((getAllowedInputTemplatesFromTemplateStructure() != null) && (getAllowedInputTemplatesFromTemplateStructure().length != 0)) ) {
            ContentId inputTemplateId = contentToAdd.getInputTemplateId();
            
            // The structure list wins: when it is non-empty, the allowed and disallowed lists are
            // never looked at.
            if ((getAllowedInputTemplatesFromTemplateStructure() != null) && (allowedITFromStructure.length > 0)) {
                for (int i=0; i < allowedITFromStructure.length; i++) {
                    // If one of the input templates defined in the structure equals the one of the content to add, return true
                    if (inputTemplateId.equalsIgnoreVersion(allowedITFromStructure[i])) {
                        return true;
                    }
                }
                // no equal input template found.
                return false;
            } else if ((allowedInputTemplates != null) && (allowedInputTemplates.size() > 0)) {
                for (int i = 0; i < allowedInputTemplates.size(); i++) {
                    ContentReference ref = allowedInputTemplates.getEntry(i);
                        
                    // If one of the input templates in the list matches the one for the new
                    // object, test ok.    
                    if (inputTemplateId.equalsIgnoreVersion(ref.getReferredContentId())) {
                        return true;
                    }   
                }
                
                // It didn't match anything in the list, fail the test
                return false;
            } else { 
                // check the disallowed input templates list                
                if ((disallowedInputTemplates != null) && (disallowedInputTemplates.size() > 0)) {
                    for (int i=0; i<disallowedInputTemplates.size(); i++) {
                        ContentReference ref = disallowedInputTemplates.getEntry(i);
        
                        if (inputTemplateId.equalsIgnoreVersion(ref.getReferredContentId())) {
                            return false; // addition not allowed
                        }    
                    }   
                    return true; // not in the list, allowed. 
                } else {                
                    // no allowed list or disallowed list found in content list declaration.
                    // no input template related restriction in bean list 
                    return true;
                }
                
            }
        } else {
            return true; // no restriction on the list, and no lists defined.
        }
    }
    
    /**
     * Returns null for content that does not exist instead of throwing.
     */
    private ContentRead getContentIfExists(ContentId contentId)
        throws CMException
    {
        ContentRead contentToAdd = null;
        
        if (PolicyCMServerVersionUtil.contentExists(getWrapperDefinition().getPolicyCMServer(), contentId)) {
            contentToAdd = PolicyCMServerVersionUtil.getContent(getWrapperDefinition().getPolicyCMServer(),
                                                                contentId);
        }
        
        return contentToAdd;
    }
    
    /**
     * Breadth-first walk through the group list of each reachable content, starting at the content
     * to add. Finding the content to add or the list's owner again means the addition would close
     * a loop. visited holds version-less ids so each content is expanded once; missing content and
     * content without the group are skipped.
     */
    private boolean detectCycle(Policy policy,
                               String group,
                               ContentId contentId) throws CMException {
        Set<ContentId> visited = new HashSet<ContentId>();
        
        List<ContentId> queue = new LinkedList<ContentId>();
            
        ContentId addTo = policy.getContentId().getContentId();
        
        queue.add(contentId);            
        
        visited.add(contentId.getContentId());
        
        while (!queue.isEmpty()) {
            ContentRead node = getContentIfExists(queue.remove(0));
            
            if (node == null) {
                continue;
            }
                
                ContentList list;
                
                list = node.getContentList(group);
                
                if (list == null) {
                    continue;
                }
                
                for (ContentReference cr : ContentListUtil.iterable(list)) {
                    if (cr.getReferredContentId() == null) {
                        continue;
                    }
                    
                    ContentId child = cr.getReferredContentId();
                    
                    if (contentId.equals(child) || addTo.equals(child)) {
                        LogUtil.getLog().info("Cycle detected when trying to add " + contentId + " to " + 
                                              policy.getContentId());
                        
                        return true;
                    } else if (!visited.contains(child.getContentId())) {
                        visited.add(child.getContentId());
                        queue.add(child);
                    }
                }
        }
        
        return false;
    }
    
    /**
     * Finds strongly connected components reachable from the owner, as given by
     * PotentialConnections. Returns the first one with more than one member that contains addId,
     * or null. Single-member components are not counted as cycles.
     */
    public Set<ContentId> detectCycle(Policy policy, ContentId addId) throws CMException {
        if (getRefuseCyclesGroup() != null) {
            TarjanStrongConnect<ContentId> connect = new TarjanStrongConnect<ContentId>();
            
            PotentialConnections connections = new PotentialConnections(policy, addId, getRefuseCyclesGroup());
            
            List<Set<ContentId>> circles = connect.stronglyConnected(Arrays.asList(policy.getContentId().getContentId()), connections);
                        
            for (Set<ContentId> circle : circles) {
                if (circle.size() > 1 && circle.contains(addId)) {
                    return circle;
                }
            }
        }
         
        return null;
    }
}
