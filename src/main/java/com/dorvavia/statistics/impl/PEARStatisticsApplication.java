/*
 * Ties the statistics modules into a PEAR application. The constructor scans the module array once
 * and picks out the message server, server manager, servlet views and view configuration server by
 * type. start runs the parent start and then binds the view configuration server. isRunning
 * reports on the manager and message server found in that scan.
 */
package com.dorvavia.statistics.impl;

import com.dorvavia.pear.PEARApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.message.impl.MessageServerImpl;
import com.dorvavia.statistics.presentation.servlet.ServletViews;
import com.dorvavia.statistics.server.ServerManager;
import com.dorvavia.statistics.server.ViewConfigurationServer;
import com.dorvavia.util.ConfigurationException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PEARStatisticsApplication extends PEARApplication
	implements PEARStatisticsApplicationMBean
{
    protected static final String CLASS =
        PEARStatisticsApplication.class.getName();
    protected static final Logger logger =
        Logger.getLogger(CLASS);

    MessageServerImpl messageServer;
    ServerManager manager;
    ServletViews servletViews;
    ViewConfigurationServer _viewConfigurationServer;
    
    
    public PEARStatisticsApplication(ConfigRead config,
                                     Object[] modules,
                                     String[] names)
    	throws ConfigurationException
    {
        super(config, modules, names);

        for (int moduleIdx = 0; moduleIdx < modules.length; moduleIdx++) {
            Object module = modules[moduleIdx];
            PEARStatisticsApplication.logger.logp(Level.FINE, CLASS,
                    "StatisticsApplication", "Checking module",
                    new Object[] { module });
            // Modules of none of these types are skipped. When two modules share a type, the later
            // one wins. A module matching several types is kept only under the first test that
            // matches.
            if (module instanceof MessageServerImpl)
                this.messageServer = (MessageServerImpl) module;
            else if (module instanceof ServerManager)
                this.manager = (ServerManager) module;
            else if (module instanceof ServletViews)
                this.servletViews = (ServletViews) module;
            else if (module instanceof ViewConfigurationServer)
            	_viewConfigurationServer = (ViewConfigurationServer) module;
        }
    }

    @Override
    public void start() throws Exception
    {
        // The parent starts first, so the bind happens only after a normal start. An exception
        // from super.start skips the bind.
        super.start();
        
        // This stays null when no module had that type, and then nothing is bound.
        if (_viewConfigurationServer != null)
        {
        	_viewConfigurationServer.bind();
        }
    }
    
    
    @Override
    public void stop()
    {
        super.stop();
    }

    @Override
	public boolean isRunning()
	{
		// The null tests come first so that the calls after them cannot throw. The result is false
		// unless both modules were found and each reports running.
		return this.manager != null
			   && this.messageServer != null
			   && this.manager.isRunning()
			   && this.messageServer.isRunning();
	}

}
