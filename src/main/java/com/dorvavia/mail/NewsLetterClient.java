/*
 * Wraps a single RmiNewsLetterClientImpl and passes nearly every call straight to it, so the
 * component's names, RMI environment and connection all live in that delegate. The application
 * supplies an RMI environment, or connection properties to read one from, and then calls init;
 * after that, getNewsLetterServer and getAddressProviderConfigs reach the remote server. destroy
 * ends the component's life. setRmiEnvironment and readConnectionProperties declare
 * IllegalApplicationStateException, so the delegate can refuse them in some states. Beyond
 * forwarding, the wrapper only checks in init that the application holds this very instance.
 */
package com.dorvavia.mail;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.mail.gui.AddressProviderConfig;
import com.dorvavia.mail.impl.RmiNewsLetterClientImpl;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An ApplicationComponent giving access to the newsletter server over RMI. Add it to the
 * application; the RMI registry comes from the module's rmiEnvironment in the connection properties.
 */
@PublicApi
public final class NewsLetterClient implements ApplicationComponent
{
    public static final String DEFAULT_MODULE_NAME = "newsletter";

    public static final String DEFAULT_COMPONENT_NAME = "rmiClient";

    /**
     * The delegate that holds all state; the constructors create it and nothing replaces it later.
     */
    private final RmiNewsLetterClientImpl _impl;

    public NewsLetterClient()
    {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    /**
     * The delegate checks the module and component names, and its IllegalArgumentException passes
     * through to the caller.
     */
    public NewsLetterClient(String moduleName, String componentName)
        throws IllegalArgumentException
    {
        _impl = new RmiNewsLetterClientImpl(moduleName, componentName);
    }

    public void setRmiEnvironment(RmiEnvironment rmiEnvironment)
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setRmiEnvironment(rmiEnvironment);
    }

    public RmiEnvironment getRmiEnvironment()
    {
        return _impl.getRmiEnvironment();
    }

    /**
     * The newsletter server; calls fail with RemoteException while it can't be reached.
     */
    public NewsLetterServer getNewsLetterServer()
    {
        return _impl.getNewsLetterServer();
    }

    public AddressProviderConfig[] getAddressProviderConfigs()
        throws ServiceNotAvailableException
    {
        return _impl.getAddressProviderConfigs();
    }

    /**
     * Uses the compound name, so messages that print this component, such as the one in init,
     * identify it by that name.
     */
    public String toString()
    {
        return getCompoundName();
    }

    public void readConnectionProperties(ConnectionProperties connectionProperties)
        throws IllegalApplicationStateException, ConnectionPropertiesConfigurationException
    {
        _impl.readConnectionProperties(connectionProperties);
    }

    public boolean init(Application application)
        throws IllegalArgumentException, InitFailedException
    {
        // The compound-name lookup compares identity, so the application is refused if it maps the
        // name to nothing, to another object, or even to an equal but distinct NewsLetterClient.
        if (application == null) {
            throw new IllegalArgumentException("Null application not allowed.");
        } else if (application.getApplicationComponent(getCompoundName()) != this) {
            throw new IllegalArgumentException("Application does not contain this ApplicationComponent ('"
                                               + this + "').");
        }

        return _impl.init(application);
    }

    public boolean destroy()
    {
        return _impl.destroy();
    }

    public String getComponentName()
    {
        return _impl.getComponentName();
    }

    public String getCompoundName()
    {
        return _impl.getCompoundName();
    }

    public String getModuleName()
    {
        return _impl.getModuleName();
    }

    /**
     * Returns the delegate itself, so any control applied through this object acts directly on the
     * RMI client's state.
     */
    public ApplicationComponentControl getServiceControl()
    {
        return _impl;
    }
}
