/*
 * Builds the site engine's shared model setup for a servlet context and keeps it there as an
 * attribute. The constructor picks or creates a CM-server-backed model domain, hands it to
 * ModelDescriptionServlet, adds the site engine model types and builds a model factory registry.
 * The same domain object then serves as both model domain and model provider.
 * getOrCreateSiteEngineApplication creates and stores the instance, while getSiteEngineApplication
 * only reads it back.
 */
package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.application.Application;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policymvc.ModelProviderFromContentId;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomain;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomainWrite;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelFactory;
import com.dorvavia.model.ModelFactoryRegistry;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.manager.ModelProvider;
import com.dorvavia.model.servlet.ModelDescriptionServlet;
import com.dorvavia.model.storage.legacy.ModelStoreFactoryCMServer;
import com.dorvavia.siteengine.model.ModelFactoryAdderSiteEngine;
import com.dorvavia.siteengine.model.ModelTypeAdder;
import com.dorvavia.siteengine.model.ModelTypeAdderSiteEngine;

import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class SiteEngineApplicationImpl implements SiteEngineApplication
{
    final static Logger LOG = LogUtil.getLog();

    /**
     * Attribute key under which the instance is kept in the ServletContext. Both static lookups
     * use it.
     */
    final static String APPLICATION_ATTRIBUTE_NAME = "siteEngineApplication";

    private final ModelDomain modelDomain;

    private final ModelStoreFactory modelStoreFactory;

    private final ModelFactory modelFactory;

    private final ModelProvider modelProvider;

    private final ServletContext servletContext;

    public static SiteEngineApplication getOrCreateSiteEngineApplication(Application application,
                                                                         CmClient cmClient,
                                                                         ServletContext ctx)
    {
        SiteEngineApplication siteEngineApplication;
        // Locking on the context makes the check and the store one step, so concurrent first calls
        // for the same context build only one instance.
        synchronized (ctx) {
            Object potentialApplication = ctx.getAttribute(APPLICATION_ATTRIBUTE_NAME);
            // Also false for a missing attribute or an object of another type. In that case a new
            // instance is created and stored over it.
            if (potentialApplication instanceof SiteEngineApplication)
            {
                siteEngineApplication = (SiteEngineApplication) potentialApplication;
            } else {
                siteEngineApplication = new SiteEngineApplicationImpl(application, cmClient, ctx);
                ctx.setAttribute(APPLICATION_ATTRIBUTE_NAME, siteEngineApplication);
            }
        }
        return siteEngineApplication;
    }

    public static SiteEngineApplication getSiteEngineApplication(ServletContext ctx)
    {
        // Returns null until getOrCreateSiteEngineApplication has stored an instance. An attribute
        // of another type makes the cast throw ClassCastException.
        return (SiteEngineApplication) ctx.getAttribute(APPLICATION_ATTRIBUTE_NAME);
    }

    public SiteEngineApplicationImpl(Application application, CmClient cmClient, ServletContext ctx)
    {
        servletContext = ctx;
        PolicyCMServerModelDomain modelDomain;
        PolicyModelDomain policyModelDomain = cmClient.getPolicyModelDomain();
        // Reuses the CM client's domain when it already has the needed type. Otherwise it wraps
        // the policy CM server in a new writable domain.
        if (policyModelDomain instanceof PolicyCMServerModelDomain) {
            modelDomain = (PolicyCMServerModelDomain) policyModelDomain;
        } else {
            modelDomain = new PolicyCMServerModelDomainWrite(cmClient.getPolicyCMServer(), "modelDomain");
        }

        ModelDescriptionServlet.setModelDomain( modelDomain, new ModelProviderFromContentId( modelDomain ));

        ModelTypeAdder siteEngineModelTypesAdder = new ModelTypeAdderSiteEngine();
        siteEngineModelTypesAdder.addModelTypes(modelDomain);

        modelStoreFactory = new ModelStoreFactoryCMServer();
        modelFactory = registerModelFactories(cmClient.getPolicyCMServer());

        this.modelDomain = modelDomain;
        // This assignment compiles only because PolicyCMServerModelDomain is also a ModelProvider,
        // so getModelDomain and getModelProvider return the same object.
        this.modelProvider = modelDomain;
    }

    /**
     * Creates a fresh registry for each instance and lets ModelFactoryAdderSiteEngine fill it,
     * using the policy CM server.
     */
    private ModelFactoryRegistry registerModelFactories(PolicyCMServer policyCMServer)
    {
        ModelFactoryRegistry modelFactoryRegistry = new ModelFactoryRegistry();

        ModelFactoryAdderSiteEngine modelFactoryAdderSiteEngine = new ModelFactoryAdderSiteEngine(policyCMServer);
        modelFactoryAdderSiteEngine.registerModelFactories(modelFactoryRegistry);

        return modelFactoryRegistry;
    }

    public ModelDomain getModelDomain() {
        return modelDomain;
    }

    public ModelStoreFactory getModelStoreFactory() {
        return modelStoreFactory;
    }

    public ModelFactory getModelFactory() {
        return modelFactory;
    }

    public ModelProvider getModelProvider() {
        return modelProvider;
    }

    public ServletContext getServletContext()
    {
        return servletContext;
    }
}
