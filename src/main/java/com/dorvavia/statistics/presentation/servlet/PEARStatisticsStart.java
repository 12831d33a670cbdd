/*
 * Starts the statistics application when the servlet context initializes. It first runs the parent
 * listener's initialization, then casts the created application to StatisticsGUI. It registers
 * that GUI's "ContentSupport" module with the ContentSupportFactory singleton and hands the GUI to
 * StatisticsGuiClientUtil for this servlet context. Any exception, including a failed cast, is
 * logged at WARNING and not rethrown, so the listener returns normally.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.PEARServletContextListener;
import com.dorvavia.statistics.presentation.StatisticsGuiClientUtil;
import com.dorvavia.statistics.support.ContentSupport;
import com.dorvavia.statistics.support.ContentSupportFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;

public class PEARStatisticsStart extends PEARServletContextListener {

    protected static final Logger LOG = Logger.getLogger(CLASS);
    
    public void contextInitialized(ServletContextEvent sce) {
    	try {
    		super.contextInitialized(sce);
    		
    		// This has to come after super.contextInitialized, because the application is fetched
    		// from ApplicationFactory here.
    		StatisticsGUI gui = (StatisticsGUI)ApplicationFactory.getApplication();
    		ContentSupport contentSupport = (ContentSupport)gui.getModule("ContentSupport");
            ContentSupportFactory.getInstance().setContentSupport(contentSupport);

    		StatisticsGuiClientUtil.setClient(sce.getServletContext(), gui);
    		
    		LOG.config("Statistics application started");
    	} catch (Exception e) {
    		LOG.log(Level.WARNING, "Could not initialize application: " + e.getMessage(), e);
    	}
    }
}
