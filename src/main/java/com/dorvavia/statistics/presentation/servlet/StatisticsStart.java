/*
 * Servlet context listener that builds the statistics application when the web application starts
 * and tears it down when it stops. On start it reads the "cmPresent" init parameter and creates an
 * application. When that flag is set, it registers a CM client and a status reporter. It then
 * registers a statistics client and an RMI GUI client, applies the connection properties,
 * initializes everything, and publishes the GUI client and the application in the servlet context.
 * On stop it clears those context entries before destroying the application, which is held in a
 * field shared by both callbacks.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationStatusReporter;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.LegacyDaemonThreadsStopper;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.client.CmClientBase;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.statistics.client.StatisticsClient;
import com.dorvavia.statistics.presentation.RmiStatisticsGuiClient;
import com.dorvavia.statistics.presentation.StatisticsGuiClientUtil;
import com.dorvavia.statistics.support.ContentSupport;
import com.dorvavia.statistics.support.ContentSupportFactory;
import com.dorvavia.statistics.support.impl.CmClientContentSupport;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class StatisticsStart implements ServletContextListener {
	protected static final Logger LOG = LogUtil.getLog();
	
	private Application _application;
	private ContentSupport _contentSupport;


	public void contextInitialized(ServletContextEvent sce) {
	    try {
	        ServletContext sc = sce.getServletContext();

	        // This one flag decides whether the CM client, the status reporter and the content
	        // support are wired in; both later checks read it, so they stay consistent.
	        boolean cmPresent = StringUtil.toBool(sc.getInitParameter("cmPresent"), true);
	        
	        LOG.config("cmPresent = '" + cmPresent + "'");

	        _application = new StandardApplication(ApplicationServletUtil.getApplicationName(sc));

	        _application.setManagedBeanRegistry(ApplicationServletUtil.getManagedBeanRegistry());

	        ConnectionProperties connectionProperties = 
	            ApplicationServletUtil.getConnectionProperties(sc);

	        // Stays null when cmPresent is false, and is only dereferenced inside the second
	        // cmPresent block.
	        CmClientBase cmClient = null;
	        
	        if (cmPresent) {
	        	cmClient =
	        		HttpCmClientHelper.createAndAddToApplication(_application, connectionProperties);
	        	_application.addApplicationComponent(cmClient);
	        	_application.addApplicationComponent(new ApplicationStatusReporter(cmClient));
	        } 

	        StatisticsClient statisticsClient = new StatisticsClient();
	        _application.addApplicationComponent(statisticsClient);
	        
	        RmiStatisticsGuiClient rmiStatisticsClient = new RmiStatisticsGuiClient();
	        _application.addApplicationComponent(rmiStatisticsClient);

	        // Properties are applied only after all components have been added, so the components
	        // registered above are present when the application reads its settings.
	        _application.readConnectionProperties(connectionProperties);
	        _application.init();
	        
	        // Content support is built after init() from the CM client's policy server and is
	        // installed in the shared ContentSupportFactory instance.
	        if (cmPresent) {
		        _contentSupport = new CmClientContentSupport(cmClient.getPolicyCMServer());
		        ContentSupportFactory.getInstance().setContentSupport(_contentSupport);
	        }

	        // The GUI client and the application are stored in the context last, so these entries
	        // are never set if an earlier step throws.
	        StatisticsGuiClientUtil.setClient(sc, rmiStatisticsClient);

	        ApplicationServletUtil.setApplication(sc, _application);
	    } catch (IllegalApplicationStateException e) {
	        throw new RuntimeException("This is a programming error, should not happend.", e);
	    } catch (ConnectionPropertiesException e) {
	        LOG.log(Level.SEVERE, "Could not get, read or apply connection properties.", e);
	    }
	}

	public void contextDestroyed(ServletContextEvent sce) {
		ServletContext sc = sce.getServletContext();

	    // The context entries are cleared before destroy(), so lookups through the servlet context
	    // stop returning the application before it is torn down.
	    StatisticsGuiClientUtil.setClient(sc, null);
	    
	    ApplicationServletUtil.setApplication(sc, null);

		_application.destroy();

	    LegacyDaemonThreadsStopper.stopStaticDaemons();
	}
	
}
