/*
 * Front servlet that sets up a per-servlet finder and the site engine application at init, then
 * hands each request to RequestHandler with caching turned off. init runs the parent init first
 * and then fetches the finder. It gives the finder its application and servlet config handlers and
 * only then calls readConfig, which reads through those handlers. setupSiteEngineApplication
 * creates or reuses the shared site engine application and installs a page controller dependency
 * injector. Each service call binds SiteEngine to that application again before handling the
 * request.
 */
package com.dorvavia.gui.orchid.session.impl;

import com.dorvavia.application.Application;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.lifecycle.impl.RequestHandler;
import com.dorvavia.orchid.lifecycle.impl.RequestHandlerServlet;
import com.dorvavia.orchid.util.impl.ApplicationConfigHandlerImpl;
import com.dorvavia.orchid.util.impl.ServletConfigHandler;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.siteengine.dispatcher.SiteEngine;
import com.dorvavia.siteengine.dispatcher.SiteEngineApplication;
import com.dorvavia.siteengine.dispatcher.SiteEngineApplicationImpl;
import com.dorvavia.siteengine.structure.PageController;
import com.dorvavia.siteengine.structure.PageControllerDependencyInjector;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class DorvaviaOrchidServlet extends RequestHandlerServlet {
    private static String CLASS = DorvaviaOrchidServlet.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    private DorvaviaOrchidFinder orchidFinder;

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);

        orchidFinder = DorvaviaOrchidFinder.getFinder(servletConfig);
        orchidFinder.setApplicationConfigHandler(new ApplicationConfigHandlerImpl(
                servletConfig));
        orchidFinder.setServletConfigHandler(new ServletConfigHandler(servletConfig));        
        // Must follow the two setters above, since readConfig reads previewDispatcherURL through
        // the application config handler.
        orchidFinder.readConfig();
        
        setupSiteEngineApplication();
    }

    private void setupSiteEngineApplication() throws ServletException {

        CmClient cmClient = null;
        Application application = null;

        try {
            cmClient = InternalApplicationUtil.getCmClient(getServletContext());
            application = InternalApplicationUtil.getApplication(getServletContext());
        } catch (ApplicationException e) {
            // A missing CM client or application stops servlet initialization instead of leaving
            // the servlet half configured.
            throw new ServletException("Failed to get a PolicyCMServer.", e);
        }

        // Creates the application if none exists for this context; the request path later reads it
        // back through getSiteEngineApplication.
        SiteEngineApplicationImpl.getOrCreateSiteEngineApplication(application, cmClient, getServletContext());
        // The preview renders with this application's policies: the page controllers that the GUI builds first
        // need their renderer too (as SiteEngineDispatcherServlet sets it up).
        PageController.setDependencyInjector(new PageControllerDependencyInjector(cmClient.getPolicyCMServer()));
    }

    @Override
    public void service(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {
        // SiteEngine.setApplication is static, so the application is set again on every request
        // before any page code runs.
        initSiteEngineApplication();
        try {
            
            // Using no-cache by default in orchid
            
            HttpServletResponse response = (HttpServletResponse) res;
            response.setHeader("Cache-Control", "no-cache");
            // A date header of 0 is the epoch, so the response counts as already expired.
            response.setDateHeader("Expires", 0);
            response.setHeader("Pragma", "no-cache");
            RequestHandler.handleRequest(orchidFinder, req, res);
        } catch (OrchidException e) {
            logger.logp(Level.SEVERE, CLASS, "service",
                    "Exception while processing request", e);

            // Once the response is committed, a new exception can no longer change what the client
            // gets, so the error is only logged; otherwise the container reports it as a servlet
            // error.
            if (!res.isCommitted()) {
                throw new ServletException(e);
            }
        }
    }

    private void initSiteEngineApplication() {
        SiteEngineApplication siteEngineApplication = SiteEngineApplicationImpl.getSiteEngineApplication(getServletContext());
        SiteEngine.setApplication(siteEngineApplication);
    }
}
