/*
 * Manages the text-mining client over the web application's lifetime. On startup it reads the
 * connection properties from the servlet context and sets the client up there, and on shutdown it
 * removes it. Each callback creates a new TextMiningClientInContext helper, so the client lives in
 * the servlet context and not in this listener.
 */
package com.dorvavia.metadata.service;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.textmining.TextMiningClientInContext;

import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public final class MetadataContextListener implements ServletContextListener {


    @Override
    public void contextInitialized(ServletContextEvent sce) {
        try {
            ServletContext sc = sce.getServletContext();

            ConnectionProperties connectionProperties = ApplicationServletUtil.getConnectionProperties(sc);
            TextMiningClientInContext textMiningClientInContext = new TextMiningClientInContext();
            textMiningClientInContext.setupClientInContext(sc, connectionProperties);
        } catch (Exception e) {
            // Logging and then rethrowing makes context startup fail, instead of leaving the
            // service running without a text-mining client.
            LogUtil.getLog().log(Level.SEVERE, "Could not initiate Textmining", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        // Uses the same servlet context that contextInitialized stored the client in.
        TextMiningClientInContext textMiningClientInContext = new TextMiningClientInContext();
        textMiningClientInContext.removeClientFromContext(servletContextEvent.getServletContext());
    }
}
