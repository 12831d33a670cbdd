/*
 * Registers, for the ContentList interface, a factory that builds lazy content list models backed
 * by the given policy CM server.
 */
package com.dorvavia.siteengine.model;

import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.model.ModelFactory;
import com.dorvavia.model.ModelFactoryRegistry;

public class ModelFactoryAdderSiteEngine
{
    private final PolicyCMServer cmServer;

    public ModelFactoryAdderSiteEngine(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
    }

    public void registerModelFactories(ModelFactoryRegistry modelFactoryRegistry)
    {
        ModelFactory modelFactoryContentList = getModelFactoryContentList(cmServer);
        modelFactoryRegistry.addModelFactoryByInterface(ContentList.class, modelFactoryContentList);
    }

    /**
     * Package-private hook: registerModelFactories passes the stored server here, so overriding
     * this changes the factory registered for ContentList.
     */
    ModelFactory getModelFactoryContentList(PolicyCMServer cmServer)
    {
        return new ModelFactoryContentList(cmServer);
    }
}
