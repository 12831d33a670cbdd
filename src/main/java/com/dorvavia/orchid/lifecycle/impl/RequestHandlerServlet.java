/*
 * Servlet entry point that overrides service, so requests of every HTTP method go through
 * RequestHandler with this servlet's configuration. An OrchidException is logged and not rethrown,
 * so the container sees a normal return, while an IOException still propagates.
 */
package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.OrchidException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class RequestHandlerServlet
    extends HttpServlet
{
    private static String CLASS = RequestHandlerServlet.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    public void service(ServletRequest req, ServletResponse res)
            throws ServletException, IOException
    {
        try
        {
            RequestHandler.handleRequest(getServletConfig(), req, res);
        }
        catch (OrchidException e)
        {
            logger.logp(Level.SEVERE, CLASS, "service", "Exception while processing request", e);
        }
    }
}
