/*
 * Sets up and tears down an application that uses the gui modules, from a servlet context
 * listener's event. setUp initializes the application through LegacyApplicationFactory and
 * constructs a UserFactory from the servlet context and the given CM client. It then installs a
 * PollManager in PollServer: the poll client's own manager, or an inert one when no client is
 * given. tearDown runs only for a non-null application. It first tries to deliver contextDestroyed
 * to a ServletContextListenerMulticaster loaded by reflection, then destroys the application and
 * stops static daemon threads.
 */
package com.dorvavia.cm.app.servlet.impl;

import com.dorvavia.application.Application;
import com.dorvavia.application.LegacyDaemonThreadsStopper;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.LegacyApplicationFactory;
import com.dorvavia.poll.PollServer;
import com.dorvavia.poll.client.PollClient;
import com.dorvavia.poll.client.PollManager;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.jsp.ServletUserFactorySettings;
import com.dorvavia.user.server.jsp.UserFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

public class GuiApplicationUtil
{
    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Set up an {@link Application} that is using the gui modules.
     */
    public static void setUp(Application application, CmClient userFactoryCmClient, PollClient pollClient, ServletContextEvent sce)
    {
        ServletContext servletContext = sce.getServletContext();

        LegacyApplicationFactory.createApplication(application);
        // The new UserFactory is not assigned here, so any effect comes from its constructor.
        new UserFactory(new ServletUserFactorySettings(servletContext), userFactoryCmClient);

        if (pollClient != null) {
            PollServer.setPollManager(pollClient.getPollManager());
        } else {
            // Without a poll client, votes are ignored and all counts are zero
            PollServer.setPollManager(new PollManager() {
                @Override
                public boolean vote(String pollPolicyId, String pollName, String option) {
                    return false;
                }

                @Override
                public boolean vote(String pollPolicyId, Map votes) {
                    return false;
                }

                @Override
                public Map getVotes(String pollPolicyId, String pollName,
                        String[] userSegments, Caller caller)
                {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    // Each requested segment maps to a count of 0, e.g. {"a", "b"} gives {a=0,
                    // b=0}; duplicate segments collapse to one key, and null segments give an
                    // empty map.
                    if (userSegments != null) {
                        for (String userSegment : userSegments) {
                            result.put(userSegment, 0);
                        }
                    }
                    return result;
                }

                @Override
                public int getVotes(String pollPolicyId, String pollName,
                        String userSegment, Caller caller) {
                    return 0;
                }
            } );
        }
    }
    
    public static void tearDown(Application application, ServletContextEvent sce)
    {
        // This is logged even for a null application, which then skips all teardown.
        LOG.info("Destroying application " + application);
        if (application != null) {
            try {
                // Both catches only log, so a missing or failing multicaster never prevents
                // application.destroy() and the daemon stop below.
                destroyServletContextListenerMulticaster(sce);
            } catch (ClassNotFoundException cnfe) {
                LOG.fine("Class 'ServletContextListenerMulticaster' not found, this can happen if the community module is not installed");
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to invoke ServletContextListenerMulticaster", e);
            }

            application.destroy();
            LegacyDaemonThreadsStopper.stopStaticDaemons();
        }        
    }
    
    private static void destroyServletContextListenerMulticaster(ServletContextEvent sce)
        throws Exception
    {
        // The class is loaded and initialized through the thread's context class loader, so it is
        // found in the web application's class path rather than this class's loader.
        Class<?> contextListenerClass = Class
            .forName("com.dorvavia.community.util.ServletContextListenerMulticaster",
                    true, Thread.currentThread().getContextClassLoader());
        Method contextDestroyedMethod = contextListenerClass.getMethod("contextDestroyed",
                ServletContextEvent.class);
        // A fresh instance is created through the public no-arg constructor and is not any
        // registered listener. A failure inside contextDestroyed arrives wrapped from invoke and
        // is handled by the generic catch in tearDown.
        Object contextListenerInstance = contextListenerClass.newInstance();
        contextDestroyedMethod.invoke(contextListenerInstance, sce);    
    }
}
