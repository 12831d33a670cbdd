/*
 * Client component that hands its names, settings, main-client wiring, lifecycle calls,
 * content-repository access and heartbeats to one AdaptingContentRepositoryClientInternal created
 * in the constructor. getServiceControl returns that same internal object, so service control and
 * the delegated calls act on shared state. readConnectionProperties does not touch the internal
 * object. The main client and the adapting settings must be supplied before init, because the
 * internal component accepts them only while it is still in its new state.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.NeedHeartbeat;
import com.dorvavia.service.cm.api.server.ContentRepository;

public class AdaptingContentRepositoryClient implements ContentRepositoryClient, NeedHeartbeat {
    public static final String DEFAULT_MODULE_NAME = "cm";
    public static final String DEFAULT_COMPONENT_NAME = "adaptingContentRepository";
    /**
     * Gives "cm_adaptingContentRepository" for the default names; the instance getters report the
     * names passed to the constructor, which may differ.
     */
    public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_" + DEFAULT_COMPONENT_NAME;

    /**
     * Holds all state and lifecycle; created once per client and never replaced.
     */
    private final AdaptingContentRepositoryClientInternal _internal;

    /**
     * Uses the module "cm" and the component "adaptingContentRepository".
     */
    public AdaptingContentRepositoryClient() {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    public AdaptingContentRepositoryClient(String moduleName, String componentName) {
        _internal = new AdaptingContentRepositoryClientInternal(moduleName, componentName);
    }

    @Override
    public String getModuleName() {
        return _internal.getModuleName();
    }

    @Override
    public String getComponentName() {
        return _internal.getComponentName();
    }

    @Override
    public String getCompoundName() {
        return _internal.getCompoundName();
    }

    public void useMainContentRepositoryClient(ContentRepositoryClient mainRepositoryClient)
            throws IllegalApplicationStateException {
        _internal.useMainContentRepositoryClient(mainRepositoryClient);
    }

    public AdaptingRepositoryClientSettings getAdaptingRepositorySettings() {
        return _internal.getAdaptingRepositorySettings();
    }

    public void setAdaptingRepositorySettings(AdaptingRepositoryClientSettings adaptingRepositorySettings)
            throws IllegalApplicationStateException, IllegalArgumentException {
        _internal.setAdaptingRepositorySettings(adaptingRepositorySettings);
    }

    @Override
    public void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException, ConnectionPropertiesConfigurationException {
    }

    @Override
    public ContentRepository getContentRepository() {
        return _internal.getContentRepository();
    }

    @Override
    public boolean init(Application application)
            throws IllegalArgumentException, InitFailedException {
        return _internal.init(application);
    }

    @Override
    public boolean destroy() {
        return _internal.destroy();
    }

    @Override
    public ApplicationComponentControl getServiceControl() {
        // Returns the delegate itself rather than a wrapper, so stopping or starting service
        // through it changes what getContentRepository and heartbeat see.
        return _internal;
    }

    @Override
    public void heartbeat(long time) {
        // The delegate drops the call when it is disconnected or when its previous heartbeat task
        // has not finished yet.
        _internal.heartbeat(time);
    }
}
