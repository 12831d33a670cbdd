package com.dorvavia.pear;

import com.dorvavia.application.LegacyDaemonThreadsStopper;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This ServletContextListener will create and destroy an Application
 * whenever a servlet context is created and destroyed.
 * 
 * This context listener can be installed in web.xml of the web application
 * that should run the Application.
 */
@PublicApi
public class PEARServletContextListener implements ServletContextListener
{
    protected static final String CLASS = PEARServletContextListener.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);    

    /**
     * Set by contextInitialized. If it is null, contextDestroyed skips all stopping.
     */
    protected Application application;

    public void contextInitialized(ServletContextEvent sce) {
        ServletContext servletContext = sce.getServletContext();

        application = ServletApplicationFactory.createApplication(servletContext);
    }
    
    public void contextDestroyed(ServletContextEvent sce)
    {
        logger.info("Destroying application " + application);
        if (application != null) {
            // ServletContextListenerMulticaster is in the community module,
            // so it may be missing. If it is not found we continue with
            // stopping the application.
            try {
                // The multicaster is destroyed before the application is stopped, so the listeners
                // it notifies still run against a started application.
                destroyServletContextListenerMulticaster(sce);
            } catch (ClassNotFoundException cnfe) {
                logger.fine("Class 'ServletContextListenerMulticaster' not found, " +
                        "this can happen if the community module is not installed");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to invoke ServletContextListenerMulticaster", e);
            }
            
            try {
                // A failure here is only logged, so the legacy daemon threads are still stopped
                // afterwards.
                ApplicationFactory.stop();
            } catch (Exception e) {
                logger.logp(Level.SEVERE, CLASS, "contextDestroyed", "Could not stop application " + e,
                        e);
            }
            
            // stop legacy static daemon threads
            LegacyDaemonThreadsStopper.stopStaticDaemons();
        }
    }

    /**
     * Invokes contextDestroyed on a ServletContextListenerMulticaster loaded
     * through the context class loader of the current thread.
     */
    private void destroyServletContextListenerMulticaster(ServletContextEvent sce)
            throws Exception
    {
        // Loaded through the context class loader, not this class's loader. If the class is absent
        // this throws ClassNotFoundException, which the caller logs at FINE.
        Class contextListenerClass =
            Class.forName("com.dorvavia.community.util.ServletContextListenerMulticaster",
                    true,
                    Thread.currentThread().getContextClassLoader());
        
        Method contextDestroyedMethod =
            contextListenerClass.getMethod("contextDestroyed",
                    ServletContextEvent.class);
        
        // A new instance is created on each call, which needs a public no-argument constructor.
        // Exceptions from the invoked method arrive wrapped in InvocationTargetException.
        Object contextListenerInstance =
            contextListenerClass.newInstance();
        
        contextDestroyedMethod.invoke(contextListenerInstance, sce);
    }
}
