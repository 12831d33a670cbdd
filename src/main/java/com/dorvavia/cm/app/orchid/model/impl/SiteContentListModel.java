/*
 * Lists the content ids referenced by one named content list of a configured global site content.
 * init fills in the default content id and list name only when they are still null, so values set
 * before init are kept and setters called after init override them. getContentIds reads the
 * content through cmServer on every call and returns null when the content system throws.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.collections.ContentListReadIterator;
import com.dorvavia.orchid.context.OrchidContext;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A module that finds all sites listed in a content list
 * of the global site content.
 */
public class SiteContentListModel extends ContentListModelBase
{
    private static String CLASS = SiteContentListModel.class.getName(); 
    private static Logger logger = Logger.getLogger(CLASS); 
    
    protected ContentId globalSiteContentId;
    protected String siteContentListName;
    
    @Override
    public void init(OrchidContext oc)
    {
        super.init(oc);
        
        // This tests for null so that a value injected by setGlobalSiteContent before init
        // survives it.
        if (globalSiteContentId == null)
        {
            globalSiteContentId = new ExternalContentId("p.GlobalSiteDepartment");
        }
        if (siteContentListName == null)
        {
            siteContentListName = "dorvavia.Department";
        }
    }
    
    public void setGlobalSiteContent(ContentId globalSiteContent)
    {
        globalSiteContentId = globalSiteContent;
    }
    
    public void setSiteContentListName(String siteContentListName)
    {
        this.siteContentListName = siteContentListName;
    }

    public ContentId[] getContentIds()
    {
        try
        {
            ContentRead globalSiteContent = cmServer.getContent(globalSiteContentId);
            ContentListRead siteList = globalSiteContent.getContentList(siteContentListName);
            ContentListReadIterator siteListIterator = new ContentListReadIterator(siteList);
    
            // Pre-sizing to the list size avoids regrowth, since each reference adds exactly one
            // id.
            ArrayList siteIds = new ArrayList(siteList.size());
            while (siteListIterator.hasNext())
            {
                ContentReference cr = siteListIterator.next();
                // Only the referred content id is kept from each reference.
                siteIds.add(cr.getReferredContentId());
            }
            
            // The target array has the same length as the collected list, so toArray fills and
            // returns that array in list order.
            return (ContentId[]) siteIds.toArray(new ContentId[siteList.size()]);
        }
        catch (CMException cme)
        {
            // Callers must treat null as failure, which is distinct from an empty array for an
            // empty list.
            logger.logp(Level.WARNING, CLASS, "getContentIds", "Could not traverse site content list", cme);
            return null;
        }
    }
}
