package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelFactory;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.manager.ModelProvider;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The SiteEngine specific interface to the DorvaviaApplication which should
 * be used across SiteEngine code.
 */
@PublicApi
public interface SiteEngineApplication
{
    /**
     * Exposes only the model services; the servlet context kept by the implementation is not part
     * of this interface.
     */
    public ModelDomain getModelDomain();

    public ModelStoreFactory getModelStoreFactory();

    public ModelFactory getModelFactory();

    public ModelProvider getModelProvider();
}
