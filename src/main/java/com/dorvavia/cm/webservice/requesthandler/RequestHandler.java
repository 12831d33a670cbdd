/*
 * Entry point for one servlet request. It runs the root Action on the path info and query string
 * with a fresh ActionContextImpl, and passes any Exception from the chain to the ExceptionHandler.
 */
package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.webservice.exceptionhandler.ExceptionHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestHandler
{
    private final Action action;

    private final ExceptionHandler exeptionHandler;

    public RequestHandler(Action action, ExceptionHandler exeptionHandler)
    {
        this.action = action;
        this.exeptionHandler = exeptionHandler;
    }

    public void handleRequest(HttpServletRequest request,
            HttpServletResponse response)
    {
        String path = request.getPathInfo();

        String queryString = request.getQueryString();

        // A missing query string becomes empty so that actions need not check for null; the path
        // info is passed as is and can be null.
        if (queryString == null)
        {
            queryString = "";
        }

        try
        {
            action.perform(path, queryString, request, response, new ActionContextImpl());
        }
        catch (Exception e)
        {
            exeptionHandler.handleException(e, request, response);
        }
    }
}
