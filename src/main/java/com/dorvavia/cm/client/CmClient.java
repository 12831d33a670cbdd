package com.dorvavia.cm.client;

import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.model.manager.ModelManager;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;

/**
 * The main CM client interface. It combines repository access with the application component
 * lifecycle.
 */
@PublicApi
public interface CmClient extends ContentRepositoryClient,
    ApplicationComponent
{

    /**
     * Returns an object that can be used to invoke the policy CM server API.
     * Use the {@link #getContentRepository() ContentRepository} if possible.
     */
    PolicyCMServer getPolicyCMServer() throws ApplicationNotRunningException;

    /**
     * Returns an object that can be used to invoke the CMServer API.
     * Use the {@link #getContentRepository() ContentRepository} if possible.
     */
    CMServer getCMServer() throws ApplicationNotRunningException; 

    /**
     * Returns the content repository of this client.
     */
    @Override
    ContentRepository getContentRepository() throws ApplicationNotRunningException;

    /**
     * Returns an object that allows you to use the POJO API.
     */
    PojoManager getPojoManager() throws ApplicationNotRunningException;

    /**
     * Prefer the POJO API via {@link #getPojoManager()}.
     */
    ModelManager getModelManager() throws ApplicationNotRunningException;

    /**
     * Prefer the POJO API via {@link #getPojoManager()}.
     */
    PolicyModelDomain getPolicyModelDomain()
        throws ApplicationNotRunningException;

    /**
     * Returns the user server used by this client.
     */
    UserServer getUserServer() throws ApplicationNotRunningException;
}
