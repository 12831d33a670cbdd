package com.dorvavia.pear;

import com.dorvavia.application.servlet.ApplicationNameNotFoundException;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * To make it easier for clients to reference their apps while making the
 * migration to te new application configuration api put the application models
 * in the legacy application in the pear application registry, so they can be
 * obtained and their config is available in the regular way.
 *
 * Add this context listener in your web.xml all legacy applications that you
 * want to access in this application.
 */

@PublicApi
public class LegacyCompatibilityServletContextListener implements
    ServletContextListener {
    /**
     * Nothing is torn down when the context is destroyed.
     */
    public void contextDestroyed(ServletContextEvent contextEvent) {
    }

    /**
     * Webapp startup fails with a RuntimeException if the application name or the application is
     * missing from the servlet context, or if the legacy application cannot be built.
     */
    public void contextInitialized(ServletContextEvent contextEvent) {
        try {
            ServletContext sc = contextEvent.getServletContext();

            String applicationName =
                ApplicationServletUtil.getApplicationName(sc);

            com.dorvavia.application.Application application =
                ApplicationServletUtil.getApplication(sc);

            if (application == null) {
                throw new RuntimeException("Application not found, "
                                           + "expected a com.dorvavia.application.Application to be set"
                                           + "in the servlet context with the name '" + applicationName
                                           + "'.");
            }

            // The result is not kept here; per the class comment it is reached later through the
            // pear application registry.
            LegacyApplicationFactory.createApplication(application);
        } catch (ApplicationNameNotFoundException e) {
            throw new RuntimeException("Application name not found", e);
        } catch (ConfigReadException e) {
            throw new RuntimeException(
                "Failed to create legacy application.", e);
        }
    }
}
