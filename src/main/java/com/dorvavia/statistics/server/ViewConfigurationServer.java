/*
 * RMI-exported object that serves a view configuration fixed at construction. The constructor
 * exports it on the default RMI port and scans the module array for a ServletViews and an
 * RMIRegistry. bind() then registers it in that registry under the name
 * "viewConfigurationProvider".
 */
package com.dorvavia.statistics.server;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.RMIRegistry;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.presentation.servlet.ServletViews;
import com.dorvavia.util.ConfigurationException;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

public class ViewConfigurationServer extends UnicastRemoteObject implements RemoteViewConfigurationProvider {

    private final static Logger LOG = LogUtil.getLog();
    
    public static String REMOTE_NAME = "viewConfigurationProvider";

    private final ViewConfiguration _viewConfiguration;
    private final RMIRegistry _rmiRegistry;
    
    public ViewConfigurationServer(ConfigRead config, Object[] modules) 
    throws ConfigurationException, RemoteException {
        super(ApplicationFactory.getDefaultRMIPort());

        RMIRegistry reg = null;
        ServletViews views = null;

        // When several modules match a type, the last one wins; if no module matches, the field
        // stays null, so the configuration may wrap null views.
        for (int i = 0; i < modules.length; i++) {
            Object module = modules[i];
            if (module instanceof ServletViews) {
                views = (ServletViews) module;
            } else if (module instanceof RMIRegistry) {
                reg = (RMIRegistry) module;
            } 
        }

        _viewConfiguration = new ViewConfiguration(views);
        _rmiRegistry = reg;
    }
    
    public ViewConfiguration getViewConfiguration() throws RemoteException {
        return _viewConfiguration;
    }

    /**
     * Requires an RMIRegistry among the constructor's modules, because otherwise _rmiRegistry is
     * null here.
     */
    public void bind() {
        _rmiRegistry.bind(REMOTE_NAME, this);
    }

}
