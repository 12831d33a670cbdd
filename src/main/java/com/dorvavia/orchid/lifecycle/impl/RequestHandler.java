/*
 * Runs each request through a fixed sequence of phases: reconstitute session, reconstitute tree,
 * apply request values, handle widget events, handle flow events, update widgets and render. Each
 * phase returns a GOTO code. A later phase runs only if that code is GOTO_NEXT or names it, so
 * phases can be skipped forward but never repeated. The handleRequest overloads get an
 * OrchidFinder from a servlet or JSP configuration, make a context from it, and release that
 * context once the chain ends.
 */
package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.OrchidFinder;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.OrchidFinderBase;
import com.dorvavia.orchid.context.impl.OrchidFinderImpl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.PageContext;

public class RequestHandler
{
    protected static final String CLASS = RequestHandler.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * GOTO_EXIT, and any code that no check in handleRequest tests, ends the phase chain at that
     * point.
     */
    public static int GOTO_NEXT = 0;

    public static int GOTO_EXIT = 1;

    public static int GOTO_RENDER = 2;

    public static int GOTO_RECONSTITUTE_SESSION = 3;

    public static int GOTO_RECONSTITUTE_TREE = 4;

    public static final int GOTO_SETUP_AJAX_EVENTS = 31;
    
    public static int GOTO_APPLY_REQUEST_VALUES = 5;

    public static int GOTO_HANDLE_WIDGET_EVENTS = 6;

    public static int GOTO_HANDLE_APPLICATION_EVENTS = 8;

    public static int GOTO_HANDLE_FLOW_EVENTS = 9;

    public static int GOTO_UPDATE_WIDGETS = 10;

    public static boolean handleRequest(OrchidFinder finder, ServletRequest request,
            ServletResponse response) throws OrchidException, IOException
    {
        // The context is released in the finally block whether the chain returns normally or
        // throws.
        OrchidContext orchidContext = ((OrchidFinderBase)finder).makeOrchidContext(request, response);

        try
        {
            boolean result = handleRequest(orchidContext);
            return result;
        }
        finally
        {
            ((OrchidContextImpl) orchidContext).release();
        }
    }

    public static boolean handleRequest(PageContext pageContext) throws OrchidException,
            IOException
    {
        // A JSP page reuses its servlet's configuration to find the same finder a servlet request
        // would get.
        ServletConfig servletConfig = pageContext.getServletConfig();
        
        OrchidFinder finder = createOrchidFinder(servletConfig);
        
        return handleRequest(finder, pageContext.getRequest(), pageContext.getResponse());
    }

    public static boolean handleRequest(ServletConfig servletConfig, ServletRequest request,
            ServletResponse response) throws OrchidException, IOException
    {
        OrchidFinder finder = createOrchidFinder(servletConfig);
        return handleRequest(finder, request, response);
    }

    public static boolean handleRequest(OrchidContext orchidContext) throws OrchidException,
            IOException
    {
        logger.entering(CLASS, "handleRequest");

        try
        {
			try {
				// The encoding must be set before any phase reads parameters, since the servlet
				// API ignores it afterwards; a failure is only logged and the request continues
				// with the container's encoding.
				orchidContext.getDevice().getRequest().setCharacterEncoding("UTF-8");
			} catch (Exception e) {
				logger.logp(Level.WARNING, CLASS, "handleRequest", "Could not set character encoding UTF-8 in request  - it might be already committed?");
			}
			
            if (logger.isLoggable(Level.FINEST))
            {
                ((OrchidContextImpl) orchidContext).printRequestValues();
            }
    		// result is never changed, so a normal return is always true; failures surface as
    		// exceptions.
    		boolean result = true;
            // Starting at GOTO_NEXT means the session phase always runs. Example: if the tree
            // phase returns GOTO_UPDATE_WIDGETS (10), the apply, widget event and flow checks
            // fail, update widgets runs and returns GOTO_NEXT, and render runs; GOTO_RENDER (2)
            // skips update as well.
            int nextState = GOTO_NEXT;
            if (nextState == GOTO_NEXT || nextState == GOTO_RECONSTITUTE_SESSION)
            {
                nextState = ReconstituteSessionPhase.execute(orchidContext);
            }

            if (nextState == GOTO_NEXT || nextState == GOTO_RECONSTITUTE_TREE)
            {
                nextState = ReconstituteTreePhase.execute(orchidContext);
            }
            
            if (nextState == GOTO_NEXT || nextState == GOTO_APPLY_REQUEST_VALUES)
            {
                nextState = ApplyRequestValuesPhase.execute(orchidContext);
            }

            if (nextState == GOTO_NEXT || nextState == GOTO_HANDLE_WIDGET_EVENTS)
            {
                nextState = HandleWidgetEventsPhase.execute(orchidContext);
            }

            if (nextState == GOTO_NEXT || nextState == GOTO_HANDLE_FLOW_EVENTS)
            {
                nextState = HandleFlowEventsPhase.execute(orchidContext);
            }

            if (nextState == GOTO_NEXT || nextState == GOTO_UPDATE_WIDGETS)
            {
                nextState = UpdateWidgetsPhase.execute(orchidContext);
            }

            if (nextState == GOTO_NEXT || nextState == GOTO_RENDER)
            {
                nextState = RenderResponsePhase.execute(orchidContext);
            }

            return result;
        }
        finally
        {
            logger.exiting(CLASS, "handleRequest");
        }
    }

    // Find this configured Orchid factory
    public static OrchidFinder createOrchidFinder(ServletConfig servletConfig)
    {
        return OrchidFinderImpl.getFinder(servletConfig);
    }
}
