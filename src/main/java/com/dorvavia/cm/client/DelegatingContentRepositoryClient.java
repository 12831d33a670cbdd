/*
 * Presents a main content repository client plus any number of delegate clients as one
 * ContentRepositoryClient. Naming, init, destroy and repository lookup are forwarded to a
 * DelegatingContentRepositoryClientInternal, which also serves as the service control. Connection
 * properties are ignored, so the component is set up only through its constructor.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.service.cm.api.server.ContentRepository;

public class DelegatingContentRepositoryClient implements ContentRepositoryClient {
    public static final String DEFAULT_MODULE_NAME = "cm";
    public static final String DEFAULT_COMPONENT_NAME = "delegatingContentRepository";
    /**
     * With the defaults this is "cm_delegatingContentRepository".
     */
    public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_"
            + DEFAULT_COMPONENT_NAME;

    private final DelegatingContentRepositoryClientInternal _internal;

    /**
     * The delegates may be empty, which gives a repository built from the main client alone. A
     * null array is rejected by the internal component's constructor.
     */
    public DelegatingContentRepositoryClient(ContentRepositoryClient mainRepository,
            ContentRepositoryClient... delegates) {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME, mainRepository, delegates);
    }

    public DelegatingContentRepositoryClient(String moduleName, String componentName,
            ContentRepositoryClient mainRepository, ContentRepositoryClient... delegates) {
        _internal = new DelegatingContentRepositoryClientInternal(moduleName,
                componentName, mainRepository, delegates);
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

    @Override
    public void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException {
        // no need to do anything
    }

    /**
     * Returns the repository the internal component built during init, behind that component's
     * state checks.
     */
    @Override
    public ContentRepository getContentRepository() {
        return _internal.getContentRepository();
    }

    @Override
    public boolean init(Application application) throws IllegalArgumentException,
            InitFailedException {
        return _internal.init(application);
    }

    @Override
    public boolean destroy() {
        return _internal.destroy();
    }

    /**
     * Returns the same object that getContentRepository and init use, so lifecycle calls through
     * this control act on that shared state.
     */
    @Override
    public ApplicationComponentControl getServiceControl() {
        return _internal;
    }
}
