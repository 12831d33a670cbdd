/*
 * Builds the list of template categories a user may create content in, and the input templates
 * listed under each category. getCategories reads the content list of a defining content object,
 * or of the global templates root when none is given. It keeps entries whose input template is the
 * template category template, turns each into a category object from its component values, and
 * drops those that fail a CREATE and WRITE check for the category's major. Major numbers and the
 * two looked-up ids are static, so they are resolved once and shared by every instance, while
 * filtered lists are kept in a per-instance timeout cache. One of the init methods must run before
 * any lookup, since it sets the majors the filters compare against.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.DefaultContentInfoBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.TimeoutCache;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Model for the categories of InputTemplates (Content Templates).
 */
public class InputTemplateCategoryModel extends CMModel {
	private static String CLASS = InputTemplateCategoryModel.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

	private static final String TEMPLATE_CATEGORY_TEMPLATE_EXTERNAL_ID = "p.TemplateCategory";
	private static final String GLOBAL_TEMPLATES_ROOT_EXTERNAL_ID = "p.GlobalTemplates";
	
    /**
     * Resolved on first use by getTemplateCategoryTemplateId and then kept for the life of the
     * class, shared by all instances.
     */
    private static ContentId templateCategoryTemplateId = null;
    
    /**
     * -1 means not yet resolved; initInternal looks up only the majors still at -1.
     */
    private static int inputTemplateMajor = -1;    
    private static int refMetaDataMajor = -1;
    
    private static ContentId globalTemplatesRootId = null;
    
    /**
     * Where permission checks are made instead of on the current user's principal; hasPermission
     * decides which check uses it when.
     */
    private ContentId securityParentId;
    private boolean useSecurityParentForCreateCheck = false;
    
    /**
     * Keyed by defining content id and holding already filtered lists, so a cached list reflects
     * the security parent, flag and user in force when it was computed.
     */
    private TimeoutCache categoryCache = new TimeoutCache();

	public void init(PolicyCMServer cmServer) {
		this.cmServer = cmServer;

    	// The caller captured here is the user that all later permission checks are made for.
    	userId = cmServer.getCurrentCaller().getUserId();
    			
		addContentInfoBuilder(new DefaultContentInfoBuilder());
		
        initInternal();
	}
    
	public void init(OrchidContext oc) {
		super.init(oc);
		initInternal();
	}

    private void initInternal() {
    	// A failed lookup is only logged and leaves the major at -1; the next init call tries
    	// again.
    	try {
    		if(inputTemplateMajor == -1) {
    			inputTemplateMajor = cmServer.getMajorByName("InputTemplate");
    		}
	
    		if(refMetaDataMajor == -1) {
    			refMetaDataMajor = cmServer.getMajorByName("ReferenceMetaData");
    		}
    	} catch (CMException e) {
    		logger.logp(Level.SEVERE, CLASS, "init", "Could not initialize major", e);
    	}
    }		
	
    public void setSecurityParentId(ContentId securityParentId)
    {
        this.securityParentId = securityParentId;
    }
    
    public void setUseSecurityParentForCreateCheck(boolean useSecurityParentForCreateCheck)
    {
        this.useSecurityParentForCreateCheck  = useSecurityParentForCreateCheck;
    }
    
    /**
     * Get the template categories the current user may use.
     * @param definingContent Get categories from this content object. If null, get the globally defined categories.
     */

    public List<TemplateCategory> getCategories(ContentId definingContent) throws CMException
    {
        // A null argument means the globally defined categories, found through the external id of
        // the global templates root.
        if(definingContent == null)
        {
            definingContent = getGlobalTemplatesRootId();
        }
        List<TemplateCategory> categories = (List<TemplateCategory>) categoryCache.get(definingContent);
        // On a miss, or once the entry has expired, the list is built from the repository and
        // stored under the resolved id, so a null argument and the root's own id share one cache
        // entry.
        if(categories == null)
        {
            categories = getCategoriesInternal(definingContent);
            categoryCache.put(definingContent, categories);
        }
        return categories;
    }

    private List<TemplateCategory> getCategoriesInternal(ContentId definingContent) throws CMException
    {
        
        ContentRead defContent = cmServer.getContent(definingContent);

        ContentList contentList = defContent.getContentList();
        List<TemplateCategory> categoryList = new ArrayList<TemplateCategory>();
        // A defining content with no content list yields an empty list, which is cached like any
        // other result.
        if(contentList != null && contentList.size() > 0)
        {
            for(int i = 0; i < contentList.size(); i++)
            {
                ContentReference cr = contentList.getEntry(i);
                ContentRead categoryContent = cmServer.getContent(cr.getReferredContentId());
                // Entries made from any other input template are skipped; the comparison ignores
                // version, so any version of the category template matches.
                if(categoryContent.getInputTemplateId().equalsIgnoreVersion(getTemplateCategoryTemplateId()))
                {
                    InputTemplateCategory cat = getCategory(categoryContent);
                    // getCategory returns null when the categoryMajor component names no known
                    // major; such a category is left out instead of failing the whole list.
                    if (cat != null) {
                        if (hasPermission(cat, cmServer, securityParentId, userId, 
                                useSecurityParentForCreateCheck)) {
                            categoryList.add(cat);
                        }
                    }
                }
            }
        }
        return categoryList;
    }
    
    /**
     * Checks against the major stored on the category.
     */
    public static boolean hasPermission(TemplateCategory category, 
            PolicyCMServer cmServer, 
            ContentId securityParentId, 
            UserId userId,
            boolean useSecurityParentForCreateCheck) throws CMException
    {
        return hasPermission(category.getCategoryMajor(), cmServer, securityParentId, userId, 
                useSecurityParentForCreateCheck);
    }

    public static boolean hasPermission(int major, 
            PolicyCMServer cmServer, 
            ContentId securityParentId, 
            UserId userId,
            boolean useSecurityParentForCreateCheck) throws CMException
    {
        // The user needs both CREATE and WRITE for the major. CREATE is checked on the security
        // parent only when the flag is set and a parent exists; WRITE is checked on the security
        // parent whenever one exists. Otherwise each check uses the user's principal as an
        // external content id. Example: flag false and parent S set gives CREATE checked on the
        // user's principal and WRITE checked on S.
        String createPermission = PermissionFactory.create("CREATE", major);
        
        boolean create = false;
        
        if (useSecurityParentForCreateCheck && (securityParentId != null)) {
            create = cmServer.checkPermission(securityParentId, createPermission, true);
        } else {
            create = cmServer.checkPermission(new ExternalContentId(userId.getPrincipalIdString()), 
                    createPermission, true);
        }
        
        boolean write = true; 
        
        ContentId whereToCheckWritePermission;
        if(securityParentId != null) {
            whereToCheckWritePermission = securityParentId;
        } else {
            whereToCheckWritePermission = new ExternalContentId(userId.getPrincipalIdString());
        }
        String writePermission = PermissionFactory.create("WRITE", major);
        write = cmServer.checkPermission(whereToCheckWritePermission, writePermission, true);
        
        
        return create && write;
    }

    private ContentId getGlobalTemplatesRootId() throws CMException
    {
        // Looked up by external id the first time it is needed; the static field then serves all
        // instances.
        if(globalTemplatesRootId == null)
		{
            globalTemplatesRootId = cmServer.findContentIdByExternalId(new ExternalContentId(GLOBAL_TEMPLATES_ROOT_EXTERNAL_ID));
        }
        return globalTemplatesRootId;
    }
    
    private ContentId  getTemplateCategoryTemplateId() throws CMException
    {
        if(templateCategoryTemplateId == null)
        {
            templateCategoryTemplateId = cmServer.findContentIdByExternalId(new ExternalContentId(TEMPLATE_CATEGORY_TEMPLATE_EXTERNAL_ID)).getContentId();
        }
        return templateCategoryTemplateId;       
    }
    
    private InputTemplateCategory getCategory(ContentRead category) throws CMException
    {
        // Both values come from the dorvavia.Client component group; categoryMajor holds a major
        // name, which the server turns into its number.
        String majorStr = category.getComponent("dorvavia.Client", "categoryMajor");
        int major = cmServer.getMajorByName(majorStr);
        if(major < 0) {
            return null;
        }

        String categoryLabel = category.getComponent("dorvavia.Client", "label");
		
        // Template infos are passed as null so InputTemplateCategory loads them on first request.
        InputTemplateCategory cat = new InputTemplateCategory(category.getContentId(), 
                                                              category.getName(), 
                                                              categoryLabel, 
                                                              major, 
                                                              null);
		return cat;
    }
    
    /**
     * Lists the input templates referenced from a category's content list that the caller is
     * allowed to list.
     */
    public List<ContentInfo> getTemplateInfos(ContentId categoryId) throws CMException
    {
        ContentRead category = cmServer.getContent(categoryId);
        
        ContentList contentList = category.getContentList();
        
        List<ContentInfo> templateInfos = new ArrayList<ContentInfo>();
        
        for(int i = 0; contentList != null && i < contentList.size(); i++)
        {
            ContentReference cr = contentList.getEntry(i);
            // Only references to input template content count; any other entries in the list are
            // ignored.
            if(cr.getReferredContentId().getMajor() == inputTemplateMajor)
            {
                boolean doList = false;
                ContentId refMetaDataId = cr.getReferenceMetaDataId();
                if(refMetaDataId != null)
                {
                    // LIST-INPUT-TEMPLATE-CATEGORY is tried first on the reference's metadata,
                    // when it has any, and then on the template itself; either one granting it is
                    // enough.
                    doList = cmServer.checkPermission(refMetaDataId, "LIST-INPUT-TEMPLATE-CATEGORY", true);
                }
                if(!doList)
                {
                    ContentId referredId = cr.getReferredContentId();
                    doList = cmServer.checkPermission(referredId, "LIST-INPUT-TEMPLATE-CATEGORY", true);
                }
                if(doList)
                {
                    ContentInfo contentInfo = getContentInfo(cr.getReferredContentId());
                    // Templates for which no content info can be built are dropped.
                    if(contentInfo != null)
                    {
                        templateInfos.add(contentInfo);
                    }
                }
            }
        }
        return templateInfos;
    }
        
    /**
     * Category backed by a category content object; identity is its content id, so two instances
     * for the same id are equal whatever their name or label.
     */
    private class InputTemplateCategory extends TemplateCategory {
    	
    	private ContentId categoryId;
    	
        InputTemplateCategory(ContentId categoryId, 
                              String categoryName, 
                              String categoryLabel, 
                              int categoryMajor, 
                              List<ContentInfo> templateInfos) {
            
    		super(categoryName, categoryLabel, categoryMajor, templateInfos);
    		this.categoryId = categoryId;
    	}
    	
    	public ContentId getCategoryId() {
    		return categoryId;
    	}
    	
    	public List<ContentInfo> getTemplateInfos() {
    		
    		try {
    			// Loads the template list once per category object; after a failure the warning is
    			// logged, null is returned and the next call tries again.
    			if(templateInfos == null) {
    				templateInfos = InputTemplateCategoryModel.this.getTemplateInfos(categoryId);
    			}
    		} catch (CMException cme) {
    			logger.logp(Level.WARNING, CLASS, "getTemplateInfos", "Can not get template infos", cme);
    		}
    		
    		return templateInfos;
    	}
        
        public String getCategoryIdString() {
        	return categoryId.getContentIdString();
        }
        
    	public int hashCode() {
    		return categoryId.hashCode();
    	}
    	
    	public boolean equals(Object obj) {
    		if(obj instanceof InputTemplateCategory) {
    			return categoryId.equals(((InputTemplateCategory)obj).categoryId);
    		} else {
    			return false;
    		}
    	}    	
    }
}
