/*
 * Builds models for ContentList values: createModel accepts only ContentList objects and hands
 * them, with the domain, to a lazy content list provider wrapped in a
 * ModelListContentListLazyModel.
 */
package com.dorvavia.siteengine.model;

import com.dorvavia.cm.app.policy.ContentListLazyModel;
import com.dorvavia.cm.app.policy.ContentListModel;
import com.dorvavia.cm.app.policy.ContentListProviderListBased;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelFactory;

/**
 * Creates model ContentListModel of a ContentList. The model created have lazy evaluating API calls.
 *
 */
public class ModelFactoryContentList implements ModelFactory
{
    private final PolicyCMServer cmServer;

    public ModelFactoryContentList(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
    }

    public Model createModel(ModelDomain domain, Object object)
    {
    	// Null and any non-ContentList object yield null rather than an exception, so callers can
    	// pass arbitrary values.
    	if (object != null && object instanceof ContentList)
    	{
    		return createModelListFromContentList(domain, object);
    	}
    	else
    	{
    		return null;
    	}    	
    }

	Model  createModelListFromContentList(ModelDomain domain, Object object)
	{
		ContentList contentList = (ContentList)object;
		// The domain must be a PolicyModelDomain; any other ModelDomain makes this cast throw
		// ClassCastException.
		PolicyModelDomain policyModelDomain = (PolicyModelDomain)domain;
		return createContentListLazyModel(contentList, policyModelDomain);

	}

	ContentListModel createContentListLazyModel(ContentList contentList, PolicyModelDomain policyModelDomain)
	{
		// The stored CM server goes to the lazy provider, which the returned model then uses as
		// its element store.
		ContentListProviderListBased contentListLazy = new ContentListLazyModel(contentList, policyModelDomain, cmServer);
		return new ModelListContentListLazyModel(policyModelDomain, contentListLazy);		
	}
}
