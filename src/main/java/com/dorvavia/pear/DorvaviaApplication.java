/*
 * Gives typed access to the named modules of an Application: each getter looks up a module by one
 * of the name constants and casts it to the expected type, so a module of another type gives
 * ClassCastException. The CM client getter prefers a module named RealCmClient and falls back to a
 * CmClientProvider registered as CmClient. The policy server, event dispatcher and CM client
 * getters throw ConfigReadException when no suitable name is registered. The CM module container
 * is reached through the top container, which must be a PEARModuleContainerContainer.
 */
package com.dorvavia.pear;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.event.EventDispatcher;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.impl.PEARModuleContainerContainer;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;

/**
 * Implementation of a DorvaviaClient, i.e. an application that allows
 * remote interaction with a running Dorvavia CM server. It allows login
 * of users (UserServer), reading and modification of content (PolicyCMServer
 * and EventDispatcher).
 */
@PublicApi
public class DorvaviaApplication
    extends Application
    implements CMApplication 
{
    public static final String CMCLIENT = "CmClient";

    public static final String USERSERVER = "UserServer";

    public static final String POLICYCMSERVER = "PolicyCMServer";

    public static final String EVENTDISPATCHER = "EventDispatcher";

    public static final String REALCMCLIENT = "RealCmClient";

    public static final String TOPMODULECONTAINER = "PEARModuleContainerContainer";

    public static final String CM_PACKAGE = "cm";

    public DorvaviaApplication() 
    {
    }


    public DorvaviaApplication(ConfigRead config, Object[] modules,
                               String[] names)
    {
        super(config, modules, names);
    }

    public void start() throws Exception {
        logger.info("Starting");

        super.start();
    }


    /**
     * Unlike the other service getters, this one does not check getModuleNames first, so an absent
     * UserServer module is left to getModule.
     */
    public UserServer getUserServer() {
        return (UserServer) getModule(USERSERVER);
    }

    public ModuleContainer getTopModuleContainer() {
        return (ModuleContainer) getModule(TOPMODULECONTAINER);
    }

    public ModuleContainer getCMModuleContainer() {
        PEARModuleContainerContainer pmcc = 
            (PEARModuleContainerContainer) getTopModuleContainer();

        // Picks the container registered for the cm package from the top container.
        return pmcc.getContainerByPackage(CM_PACKAGE);
    }

    public PolicyCMServer getPolicyCMServer() {
        String name = POLICYCMSERVER;

        if (getModuleNames().contains(name)) {
            return (PolicyCMServer) getModule(name);
        }
        else {
            throw new ConfigReadException("No " + name + " available");
        }
    }
    
    public CmClient getCmClient() {
        // first try the real CmClient.
        String name = REALCMCLIENT;

        if (getModuleNames().contains(name)) {
            return (CmClient) getModule(name);
        }
        else {
            // otherwise use the provider
            name = CMCLIENT;

            if (getModuleNames().contains(name)) {
                return ((CmClientProvider) getModule(name)).getCmClient();
            }
            else {
                // When neither module exists the message names CmClient, because name was
                // reassigned before the fallback check.
                throw new ConfigReadException("No " + name + " available");
            }
        }
    }

    public EventDispatcher getEventDispatcher() {
        String name = EVENTDISPATCHER;

        if (getModuleNames().contains(name)) {
            return (EventDispatcher) getModule(name);
        }
        else {
            throw new ConfigReadException("No " + name + " available");
        }
    }

    /**
     * Reports running whether or not start has been called.
     */
    public boolean isRunning() {
        return true;
    }
}
