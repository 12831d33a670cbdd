/*
 * Default CM client that builds its implementation as CmClientFacadeInternal, by default under
 * module "cm" and component "client", and lets callers plug in the user service and content
 * repository clients it relies on.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.IllegalApplicationStateException;

public class CmClientFacade extends CmClientBase
{

    public CmClientFacade()
    {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    public CmClientFacade(String moduleName, String componentName)
    {
        _impl = new CmClientFacadeInternal(moduleName, componentName);
    }

    /**
     * The cast relies on _impl still being the object built in the constructor.
     */
    public void setUserServiceClient(UserServiceClient userServiceClient)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        ((CmClientFacadeInternal) _impl)
                .setUserServiceClient(userServiceClient);
    }

    public void setContentRepositoryClient(ContentRepositoryClient repositoryClient)
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        ((CmClientFacadeInternal) _impl)
            .setContentRepositoryClient(repositoryClient);
    }
}
