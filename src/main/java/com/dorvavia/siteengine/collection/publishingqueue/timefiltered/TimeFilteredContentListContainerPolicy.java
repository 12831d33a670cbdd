/*
 * Exposes a content list taken from a named source list of the top policy and filtered by time
 * through a cached service. The result is optionally wrapped with a selected iterator provider.
 * initSelf resolves the source list and creates the service once, and getContentList and isEmpty
 * read through that service on each call. When the source list cannot be obtained, the service
 * stays null, so getContentList returns null and isEmpty reports true.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import com.dorvavia.cm.app.policy.ContentListModelPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.MultipleContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.EmptyAware;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.siteengine.collection.publishingqueue.iterator.ContentListIteratorProvider;
import com.dorvavia.siteengine.collection.publishingqueue.iterator.ContentListUsingIteratorProviderDecorator;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeFilteredContentListContainerPolicy extends ContentListModelPolicy implements EmptyAware
{
    protected static final String CLASS = TimeFilteredContentListContainerPolicy.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    protected String contentListDefinition = "sourcelist";
    boolean usePolicyName = false;
    private CachedTimeFilteredContentListService filteredContentListService;
    private Policy topPolicy;
    
    @Override
    protected void initSelf()
    {
        // Name resolution order: the default "sourcelist", then the policy name when
        // usePolicyNameAsContentListName is true, and finally an explicit contentListName
        // parameter, which overrides both.
        usePolicyName = PolicyUtil.getParameterAsBoolean("usePolicyNameAsContentListName", false, this);

        if (usePolicyName)
        {
            contentListDefinition = getPolicyName();
        }

        contentListDefinition = PolicyUtil.getParameter("contentListName", contentListDefinition, this);

        ContentList sourceContentList;
        try
        {
            // The top policy must be MultipleContentListAware, or this cast fails.
            sourceContentList = ((MultipleContentListAware) PolicyUtil
                    .getTopPolicy(this)).getContentList(contentListDefinition);
            filteredContentListService = new CachedTimeFilteredContentListService(sourceContentList, getCMServer());
        }
        catch (CMException e)
        {
            // The service is left null here, which later makes getContentList return null.
            logger.log(Level.WARNING, "Unable to get source list");
        }
        
    }

    @Override
    public ContentList getContentList() throws CMException
    {
        if (filteredContentListService != null)
        {
            // This policy is passed to the service on every call.
            ContentList contentList = filteredContentListService.getFilteredContentList(this);
            ContentListIteratorProvider listIteratorProvider = getIteratorProvider(contentList);
            // Without a selected iterator provider the filtered list is returned unwrapped.
            if (listIteratorProvider != null)
            {
                return new ContentListUsingIteratorProviderDecorator(contentList, listIteratorProvider);
            }
            return contentList;
        }
        return null;
    }
    
    private ContentListIteratorProvider getIteratorProvider(ContentList contentList)
    {
        try
        {
            // The child at "iterator/selected" is cast to ContentListIteratorProvider; a failure
            // to read it is logged and treated as having no provider.
            ContentListIteratorProvider iteratorProvider = (ContentListIteratorProvider) getChildPolicy("iterator/selected");
            return iteratorProvider;
        } 
        catch (CMException e)
        {
            logger.log(Level.WARNING, "Unable to get selected iterator", e);
            return null;
        }
    }

    @Override
    public void moveData(String policyName) throws CMException
    {
    }

    public static ModelType getModelType(ModelDomain domain)
    {
        return null;
    }

    @Override
    public boolean isEmpty() throws CMException
    {
        ContentList contentList = getContentList();
        if (contentList == null)
        {
            // An unavailable list counts as empty.
            return true;
        }
        return contentList.size() > 0 ? false : true;
    }

}
