/*
 * Builds a content management client and registers its components with an application. The choice
 * depends on connection properties: HTTP service clients behind a facade, with an optional
 * adapting layer for one external system, or else a single EJB client. Each component is
 * constructed and wired before any is registered. Components are added so that each one comes
 * before the components that refer to it, with the facade last.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.cm.adapter.AdaptingContentRepositorySettings;
import com.dorvavia.cm.adapter.ContentRepositoryAdapting;
import com.dorvavia.cm.adapter.ws.AdapterConfiguration;
import com.dorvavia.cm.adapter.ws.ContentAdapterWebServiceClient;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class HttpCmClientHelper
{
    /**
     * Private, so the class is used only through its static factory methods.
     */
    private HttpCmClientHelper()
    {
    }
    
    /**
     * Registers both service clients before the facade that uses them. The facade is returned.
     */
    public static CmClientBase createAndAddToApplication(
        Application application)
    throws IllegalArgumentException, IllegalApplicationStateException
    {
        HttpContentRepositoryClient contentRepositoryClient = 
            new HttpContentRepositoryClient();
        UserServiceClient userServiceClient = new HttpUserServiceClient();
        
        CmClientFacade cmClient = new CmClientFacade();
        // The facade is wired before registration, so it already holds both clients when the
        // application first sees it.
        cmClient.setContentRepositoryClient(contentRepositoryClient);
        cmClient.setUserServiceClient(userServiceClient);
        
        application.addApplicationComponent(contentRepositoryClient);
        application.addApplicationComponent(userServiceClient);
        application.addApplicationComponent(cmClient);
        
        return cmClient;
    }
    
    /**
     * As above, with the majors of the adapted external system (cm.adaptedMajor) read through its web
     * service client (cm.adapter) and all other majors from the hub.
     */
    private static CmClientBase createAndAddToApplication(Application application, AdapterConfiguration adapter,
        AdaptingContentRepositorySettings adaptedMajor)
    throws IllegalArgumentException, IllegalApplicationStateException
    {
        HttpContentRepositoryClient contentRepositoryClient = new HttpContentRepositoryClient();
        ContentAdapterWebServiceClient adapterClient = new ContentAdapterWebServiceClient();
        adapterClient.setConfiguration(adapter);
        AdaptingRepositoryClientSettings settings = new AdaptingRepositoryClientSettings();
        // The adapted major's settings and the web service client are bound together here into the
        // repository that serves that major.
        settings.setRepository(new ContentRepositoryAdapting(adaptedMajor, adapterClient));
        AdaptingContentRepositoryClient adaptingClient = new AdaptingContentRepositoryClient();
        adaptingClient.setAdaptingRepositorySettings(settings);
        // The same hub client instance becomes the adapting client's main client and, below, the
        // delegating client's first target, so both layers share one HTTP connection pool.
        adaptingClient.useMainContentRepositoryClient(contentRepositoryClient);
        DelegatingContentRepositoryClient delegatingClient =
            new DelegatingContentRepositoryClient(contentRepositoryClient, adaptingClient);
        UserServiceClient userServiceClient = new HttpUserServiceClient();

        CmClientFacade cmClient = new CmClientFacade();
        // The facade gets the delegating client, not the hub client, so every content call goes
        // through the choice between hub and adapter.
        cmClient.setContentRepositoryClient(delegatingClient);
        cmClient.setUserServiceClient(userServiceClient);

        // Registration order is hub client, adapting client, delegating client, user client, then
        // facade, matching the order in which they depend on each other.
        application.addApplicationComponent(contentRepositoryClient);
        application.addApplicationComponent(adaptingClient);
        application.addApplicationComponent(delegatingClient);
        application.addApplicationComponent(userServiceClient);
        application.addApplicationComponent(cmClient);

        return cmClient;
    }

    public static CmClientBase createAndAddToApplication(
        Application application, ConnectionProperties connectionProperties)
    throws IllegalArgumentException, ConnectionPropertiesConfigurationException,
    IllegalApplicationStateException 
    {
        // An httpEnvironment bean under module "cm" selects the HTTP clients; otherwise an EJB
        // client is created. In the HTTP branch the properties are not applied here.
        if (connectionProperties.getBean("cm", "httpEnvironment", HttpEnvironment.class) != null) {
            // The adaptedMajor bean is read only when an adapter bean is present; without an
            // adapter, the plain two-client setup is used.
            AdapterConfiguration adapter = connectionProperties.getBean("cm", "adapter", AdapterConfiguration.class);
            if (adapter == null) {
                return createAndAddToApplication(application);
            }
            return createAndAddToApplication(application, adapter,
                connectionProperties.getBean("cm", "adaptedMajor", AdaptingContentRepositorySettings.class));
        }
        
        // This branch registers one component, which is both the client and the return value.
        EjbCmClient cmClient = new EjbCmClient();
        
        application.addApplicationComponent(cmClient);
        
        return cmClient;
    }
        
    
}
