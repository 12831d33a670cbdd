/*
 * Populates a model domain with the SiteEngine types in a fixed order: optional basic types for
 * content ids, then paired POJO types for each SiteEngine interface, and last the compound
 * ContentReference type and the ContentReference array type built by factories. The order matters
 * because those factories look up types already in the domain by name: the ContentReference type
 * reads the ContentId entry, and the array type reads the ContentReference entry.
 */
package com.dorvavia.siteengine.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.servlet.StatisticsContext;
import com.dorvavia.content.integration.StringConverterContentIdString;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeBasic;
import com.dorvavia.model.ModelTypePojo;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.layout.slot.Slot;
import com.dorvavia.siteengine.model.context.ContextScope;
import com.dorvavia.siteengine.model.context.PageScope;
import com.dorvavia.siteengine.model.context.SiteScope;
import com.dorvavia.siteengine.model.context.SlotScope;
import com.dorvavia.siteengine.model.request.CallScope;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.model.request.ContentPathImpl;
import com.dorvavia.siteengine.model.request.RequestScope;
import com.dorvavia.siteengine.scope.TopModelImpl;
import com.dorvavia.siteengine.scope.content.ContextScopeImpl;
import com.dorvavia.siteengine.scope.content.PageScopeImpl;
import com.dorvavia.siteengine.scope.content.SiteScopeImpl;
import com.dorvavia.siteengine.scope.content.SlotScopeImpl;
import com.dorvavia.siteengine.scope.request.CallScopeImpl;
import com.dorvavia.siteengine.scope.request.RequestScopeImpl;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.Site;

import java.util.ArrayList;
import java.util.List;

/**
 * Add SiteEngine types to a model domain.
 *
 */
public class ModelTypeAdderSiteEngine implements ModelTypeAdder
{
	public void addModelTypes(ModelDomain modelDomain)
	{
	    // The single-argument form always includes the ContentId and VersionedContentId types.
	    addModelTypes(modelDomain, true);
	}

	public void addModelTypes(ModelDomain modelDomain, boolean addIdTypes)
	{
		// With addIdTypes false nothing is registered for the id classes, so the ContentReference
		// factory gets whatever the domain already maps to ContentId.
		if (addIdTypes)
		{
			
            // ContentId & VersionedContentId
            ModelType modelType = createBasicModelType(modelDomain, ContentId.class);
            // Registered before anything else so the factory-built ContentReference type can find
            // it by class name.
            modelDomain.addModelType(modelType);
    
            modelType = createBasicModelType(modelDomain, VersionedContentId.class);
            modelDomain.addModelType(modelType);
		}
        
        
        // Slot
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, Slot.class, Slot.class);
        
        // Page
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, Page.class, Page.class);

        // Site
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, Site.class, Site.class);
        
        // Render request
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, RenderRequest.class, RenderRequest.class);
        
        // StatisticsContext
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, StatisticsContext.class, StatisticsContext.class);

        // CacheInfo
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, CacheInfo.class, CacheInfo.class);

        // ContentPath
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, ContentPath.class, ContentPathImpl.class);

        // SlotScope
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, SlotScope.class, SlotScopeImpl.class);
        
        // PageScope
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, PageScope.class, PageScopeImpl.class);

        // SiteScope
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, SiteScope.class, SiteScopeImpl.class);

        // CallScope
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, CallScope.class, CallScopeImpl.class);
        
        // RequestScope
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, RequestScope.class, RequestScopeImpl.class);
        
        // ContextScope
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, ContextScope.class, ContextScopeImpl.class);
        
        // TopModel
        createAndRegisterPojoPlusInterfaceModelType(modelDomain, TopModel.class, TopModelImpl.class);
        


		// Runs last, since the factory-built types depend on the ContentId type registered above.
		List<ModelTypeFactory> modelTypeFactoryList = getModelTypeFactoryList();
		ModelTypeAdder modelTypeAdderUsingModelFactoryList = getModelTypeAdderUsingModelFactoryList(modelTypeFactoryList);
		modelTypeAdderUsingModelFactoryList.addModelTypes(modelDomain);

	}

    /**
     * Builds a basic type for an id class, passing null as the second constructor argument and a
     * StringConverterContentIdString as converter; used for ContentId and VersionedContentId.
     */
    ModelType createBasicModelType(ModelDomain modelDomain, Class<?> classType)
    {
        return new ModelTypeBasic(
            modelDomain,
            null,
            classType,
            new StringConverterContentIdString());
    }

    public ModelType createPojoModelType(ModelDomain modelDomain, Class<?> pojoInterface, Class<?> pojoClass)
    {
        // ModelTypePojo takes the class before the interface, the reverse of this method's
        // parameter order.
        return new ModelTypePojo(
            modelDomain,
            pojoClass,
            pojoInterface,
            null);
    }

    /**
     * Registers two POJO types per interface, one backed by the implementation class and one by
     * the interface itself. For ContentPath this adds ModelTypePojo(domain, ContentPathImpl,
     * ContentPath, null) and then ModelTypePojo(domain, ContentPath, ContentPath, null); where the
     * interface is passed as its own class, as for Slot, both calls get identical arguments.
     */
    public void createAndRegisterPojoPlusInterfaceModelType(ModelDomain modelDomain, Class<?> pojoInterface, Class<?> pojoClass)
    {
        ModelType pojoModelType = createPojoModelType(modelDomain, pojoInterface, pojoClass);
        modelDomain.addModelType(pojoModelType);

        pojoModelType = createPojoModelType(modelDomain, pojoInterface, pojoInterface);
        modelDomain.addModelType(pojoModelType);
    }

	/**
	 * Creates a List Of ModelTypeFactories which this ModelTypeAdder is using to create ModelTypes. 
	 */
	public List<ModelTypeFactory> getModelTypeFactoryList()
    {
	    // A new list is built on each call, so callers may change the returned list freely.
	    ArrayList<ModelTypeFactory> modelTypeFactoryList = new ArrayList<ModelTypeFactory>();
	    
		// ContentReference must come before ContentList: the ContentList factory looks up the
		// ContentReference type by name when it builds the array type.
		modelTypeFactoryList.add(new ModelTypeFactoryContentReference());
		modelTypeFactoryList.add(new ModelTypeFactoryContentList());
	    return modelTypeFactoryList;
    }
    
    /**
     * Returns a ModelTypeAdder using the ModelTypeFactories in the supplied List. The
     * ModelTypeAdder created by this method does the work in the method addModelTypes().
     *  
     */
    ModelTypeAdder getModelTypeAdderUsingModelFactoryList(
    		List<ModelTypeFactory> modelTypeFactoryList)
    {
	    // The adder keeps the given list, so the list's order is the registration order.
	    return new ModelTypeAdderUsingModelFactory(modelTypeFactoryList);
    }
}
