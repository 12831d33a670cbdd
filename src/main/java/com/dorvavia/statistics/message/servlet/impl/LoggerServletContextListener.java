/*
 * On servlet context startup, creates an application named from the servlet context. It gives the
 * application the managed bean registry and a UDP log message client component, then reads
 * connection properties and initializes it, and stores it in the context. The connection
 * properties come from a URL when one is found, otherwise from the PEAR servlet-context fallback.
 * On shutdown it removes the application from the context and destroys it. The _application field
 * carries the instance from the first callback to the second.
 */
package com.dorvavia.statistics.message.servlet.impl;

import com.dorvavia.application.Application;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.PEARConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.statistics.message.logging.UDPLogMsgClient;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class LoggerServletContextListener implements ServletContextListener {
    private static Logger LOG = LogUtil.getLog();

    /**
     * Set in contextInitialized and used again in contextDestroyed.
     */
    private Application _application;

    public void contextInitialized(ServletContextEvent sce) {
        ServletContext sc = sce.getServletContext();

        try {
            _application = new StandardApplication(ApplicationServletUtil
                    .getApplicationName(sc));
            _application.setManagedBeanRegistry(ApplicationServletUtil
                    .getManagedBeanRegistry());

            UDPLogMsgClient logMsgClient = new UDPLogMsgClient();
            // The log client is added as a component before connection properties are read and
            // init runs.
            _application.addApplicationComponent(logMsgClient);
            URL connectionPropertiesUrl = ApplicationServletUtil
                    .getConnectionPropertiesUrl(sc, false);
            final ConnectionProperties connectionProperties;
            if (null != connectionPropertiesUrl) {
                connectionProperties = new ConnectionProperties(connectionPropertiesUrl);
            } else {
                LOG.info("Connection properties url not found in servlet context or system property. This is probably a PEAR packed web application.");
                connectionProperties = PEARConnectionProperties.getConnectionProperties(sc);
            }

            _application.readConnectionProperties(connectionProperties);

            // The application is stored in the context only after init returns, so any earlier
            // failure leaves no application there.
            _application.init();
            ApplicationServletUtil.setApplication(sc, _application);
            
        } catch (IllegalApplicationStateException e) {
            // This RuntimeException leaves the try statement directly, because a catch block's
            // exception is not caught by the sibling catches below.
            throw new RuntimeException("This is a programming error, should never happend.", e);
        } catch (ConnectionPropertiesException e) {
            // Connection property and IO failures are only logged. Startup then continues with
            // _application created but neither initialized nor stored in the context.
            LOG.log(Level.SEVERE, "Could not get, read or apply connection properties.", e);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not read connection properties from resource (last fallback).", e);
        } catch (RuntimeException e) {
            // Other unchecked failures are logged and then rethrown, so the container sees the
            // startup error.
            LOG.log(Level.SEVERE, "Failed to start context listener.", e);
            throw e;
        }
    }

    public void contextDestroyed(ServletContextEvent sce) {
        ServletContext sc = sce.getServletContext();

        // Detaches the application from the context before destroying it.
        ApplicationServletUtil.setApplication(sc, null);

        _application.destroy();
    }

}
