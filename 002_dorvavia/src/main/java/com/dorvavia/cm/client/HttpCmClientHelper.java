package com.dorvavia.cm.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class HttpCmClientHelper
{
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
        cmClient.setContentRepositoryClient(contentRepositoryClient);
        cmClient.setUserServiceClient(userServiceClient);
        
        application.addApplicationComponent(contentRepositoryClient);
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
            return createAndAddToApplication(application);
        }
        
        EjbCmClient cmClient = new EjbCmClient();
        
        application.addApplicationComponent(cmClient);
        
        return cmClient;
    }
        
    
}
