/*
 * Works out which input templates may be offered for a given major. An explicit array set for that
 * major wins outright; otherwise, with no defining content, every input template whose major
 * component names the major is used. With a defining content object, that global set is used
 * unless the content or its input template turns it off, and then include and exclude lists are
 * applied, template first and content last, so the content has the final say. Each computed array
 * is cached per major on the instance.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.DefaultContentInfoBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentIdFinder;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.MultipleContentListAware;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.context.OrchidContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ContentListModel that can get all input templates from the root 
 * or just the ones included/excluded by a sub-set of input templates.
 */
public class InputTemplateListModel extends ContentListModelBase
{
    private static Logger LOG = LogUtil.getLog();
    
    /**
     * When null, only the global templates for the major are offered.
     */
    private ContentId definingContentId = null;
    /**
     * Major used by getContentIds; hasInputTemplates can ask about any other major.
     */
    private int major = 1;
    
    /**
     * Computed arrays per major, reused on later calls; no method here removes entries.
     */
    private Map<Integer, ContentId[]> majorCache = new HashMap<Integer, ContentId[]>();   
    /**
     * Explicit arrays per major; these bypass both the computation and the cache.
     */
    private Map<Integer, ContentId[]> explicitInputTemplates = new HashMap<Integer, ContentId[]>();
    private ContentIdFinder _contentIdFinder;

    public void init(OrchidContext oc) {
        super.init(oc);
        // finds all input templates: input template major, all-templates list, list permission
        _contentIdFinder = new ContentIdFinder(cmServer, 
                                               2, 
                                               -8, 
                                               14);        
    }

    public void setDefiningContentId(ContentId id)
    {
        definingContentId = id;
    }
    
    public void setMajor(int major)
    {
        this.major = major;
    }
    
    /**
     * Force the template datamodel to use these templates only.
     */
    public void setExplicitInputTemplates(int major, ContentId inputTemplates[]) {
    	explicitInputTemplates.put(major, inputTemplates);
    }

    /**
     * 
     * @param major
     * @return true if there are input templates for the given major
     */
    public boolean hasInputTemplates(int major) {
        // A null result, which also follows a repository error, counts as having no templates.
        ContentId contentIds[] = getContentIdsInternal(major);
        if (contentIds != null && contentIds.length > 0) {
            return true; 
        }
        return false;
    }

    public ContentId[] getContentIds() { 
        return getContentIdsInternal(major);
    }
    
    private ContentId[] getContentIdsInternal(int forMajor)
    {
        try
        {        	
        	ContentId explicitIds[] = explicitInputTemplates.get(forMajor);
        	if (explicitIds != null) {
        		return explicitIds;
        	}
        	
            ContentId[] cachedIds = getCachedIds(forMajor);
            if(cachedIds != null)
            {
                return cachedIds;
            }
            
            Set<ContentId> idSet = new HashSet<ContentId>();

            MajorInfo majorInfo = cmServer.getMajorInfo(forMajor);     
            if(definingContentId == null)
            {
                idSet.addAll(getTopInputTemplates(majorInfo.getName()));
            }
            else
            {
                ContentRead definingContent = cmServer.getContent(definingContentId);
                if(definingContent != null)
                {
                    ContentId definingTemplateId = definingContent.getInputTemplateId();
                    InputTemplate definingTemplate = (InputTemplate)cmServer.getContent(definingTemplateId);

                    //1. Check if we should use global templates

                    boolean excludeGlobalTemplates1 = isGlobalTemplatesExcludedForMajor(definingContent, forMajor);
                    boolean excludeGlobalTemplates2 = isGlobalTemplatesExcludedForMajor(definingTemplate, forMajor);
                    

                    // Either the content or its input template can turn off the global templates
                    // for this major; both must leave them on for them to be added.
                    if (!excludeGlobalTemplates1 && !excludeGlobalTemplates2) {
                        idSet.addAll(getTopInputTemplates(majorInfo.getName()));
                    }
                    
                    //2. Process included and excluded templates from the defining content		
                            
                    //2.1 default precedence:
                    //included templates from the definingTemplate
                    ContentList templatesIds = getIncludedTemplateIds(definingTemplate, forMajor);
                    // Example: global set {A, B}; the template includes C and excludes B, giving
                    // {A, C}; the content then includes B and excludes C, giving {A, B}, so a
                    // later step can undo an earlier one.
                    includeTemplatesFromList(idSet, templatesIds);

                    //2.2 default precedence:
                    //excluded templates from the definingTemplate
                    templatesIds = getExcludedTemplateIds(definingTemplate, forMajor);
                    excludeTemplatesFromList(idSet, templatesIds);
                            
                    //2.3 increased precedence:
                    //included templates from the defining content
                    templatesIds = getIncludedTemplateIds(definingContent, forMajor);
                    includeTemplatesFromList(idSet, templatesIds);

                    //2.4 increased precedence:
                    //excluded templates from the defining content
                    templatesIds = getExcludedTemplateIds(definingContent, forMajor);
                    excludeTemplatesFromList(idSet, templatesIds);
                }
            }

            // Only a successful computation is cached; on a CMException the method logs and
            // returns null without caching, so the next call computes again.
            ContentId[] ids = makeCleanContentId(idSet.toArray(new ContentId[0]));
            cacheIds(forMajor, ids);
            return ids;
        }
        catch(CMException e)
        {
            LOG.log(Level.WARNING, "Could not get input template data", e);
        }
        return null;
    }	
	
    /**
     * The flag lives in a component named with the major appended, e.g. "excludeGlobalTemplates2"
     * for major 2, and holds only for a value Boolean parses as true, that is "true" in any letter
     * case; a missing component means not excluded.
     */
    private boolean isGlobalTemplatesExcludedForMajor(ContentRead content, int major) throws CMException {
        String excludeGlobalString = content.getComponent("dorvavia.Client", 
                                                                  "excludeGlobalTemplates" + major);
		
        return excludeGlobalString != null && new Boolean(excludeGlobalString);
    }
    
    /**
     * List names follow the same pattern, e.g. "includeTemplates2" and "excludeTemplates2" for
     * major 2.
     */
    private ContentList getIncludedTemplateIds(MultipleContentListAware content, int major) throws CMException {
        return content.getContentList("includeTemplates" + major);
    }
    
    private ContentList getExcludedTemplateIds(MultipleContentListAware content, int major) throws CMException {
        return content.getContentList("excludeTemplates" + major);
    }
    
    /**
     * Adds each referred id wrapped as a ContentId, so the set holds at most one entry per equal
     * id.
     */
    private void includeTemplatesFromList(Set<ContentId> idSet, ContentList templateIds) throws CMException {
        
    	int size = templateIds.size();
    	
    	for(int i = 0; i < size; i++)
    	{
    		idSet.add(new ContentId(templateIds.getEntry(i).getReferredContentId()));
    	}
    }
    
    /**
     * Removing an id that is not in the set has no effect.
     */
    private void excludeTemplatesFromList(Set<ContentId> idSet, ContentList templateIds) throws CMException {
        
    	int size = templateIds.size();
    	
    	for(int i = 0; i < size; i ++)
    	{
            idSet.remove(new ContentId(templateIds.getEntry(i).getReferredContentId()));
    	}
    }    
    
    
    protected ContentInfoBuilder createContentInfoBuilder() {
    	return new DefaultContentInfoBuilder();
        
    }
    
    private void cacheIds(int major, ContentId[] ids)
    {
        majorCache.put(major, ids);
    }
    
    private ContentId[] getCachedIds(int major)
    {
        return majorCache.get(major);
    }	
    
    /**
     * Reads every content id the finder returns and keeps those whose "major" component in
     * dorvavia.Client equals the major's name; a template that cannot be read is logged and
     * skipped instead of failing the whole list.
     */
    private List<ContentId> getTopInputTemplates(String majorName) throws CMException
    {
        ReadOnlyCMServer cmServer = getCMServer();
        VersionedContentId[] allInputTemplates = _contentIdFinder.findContents();
        List<ContentId> topInputTemplates = new ArrayList<ContentId>();
        
        for (ContentId inputTemplateId : allInputTemplates) {
        	try {
        		ContentRead content = cmServer.getContent(inputTemplateId);
        		
        		if (majorName.equals(content.getComponent("dorvavia.Client",
        				"major"))) {
        		
        			topInputTemplates.add(new ContentId(inputTemplateId));
        		}
        	} catch (CMException cme) {
        		LOG.log(Level.WARNING, "Unable to read input template content", cme);
        	}
        }
        
        return topInputTemplates;
    }
}
