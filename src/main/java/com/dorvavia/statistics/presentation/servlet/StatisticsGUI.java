/*
 * Client application object that fetches the statistics view configuration once, during
 * construction, from the module registered as ViewConfigurationServer. It then hands out that
 * stored configuration and the statistics manager module on request.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.pear.Application;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.presentation.StatisticsGuiClient;
import com.dorvavia.statistics.server.RemoteViewConfigurationProvider;
import com.dorvavia.statistics.server.ViewConfiguration;

import java.rmi.RemoteException;
import java.util.logging.Logger;

/**
 * Application object for the statistics client
 */
public class StatisticsGUI extends Application implements StatisticsGuiClient {
    protected final static String CLASS = StatisticsGUI.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    private ViewConfiguration _viewConfiguration = null;

    public StatisticsGUI(ConfigRead config, Object dependencies [], String [] names) throws ServiceNotAvailableException {
        super(config, dependencies, names);
        RemoteViewConfigurationProvider provider = (RemoteViewConfigurationProvider) getModule("ViewConfigurationServer");
        try {
            // A RemoteException from the fetch is rethrown as ServiceNotAvailableException, so
            // construction fails instead of completing without a configuration.
            _viewConfiguration = provider.getViewConfiguration();
        } catch (RemoteException e) {
            throw new ServiceNotAvailableException("Can not get view configuration.", e);
        }
    }

    public Manager getManager() throws ServiceNotAvailableException {
        // The manager is looked up by module name on every call rather than stored.
        return (Manager) getModule("StatisticsManagerClient");
    }

    public ViewConfiguration getViewConfiguration() throws ServiceNotAvailableException {
        // Returns the value obtained in the constructor without contacting the provider again.
        return _viewConfiguration;
    }
}
