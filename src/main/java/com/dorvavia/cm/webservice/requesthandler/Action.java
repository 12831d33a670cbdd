package com.dorvavia.cm.webservice.requesthandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Does something and returns a response given a path and query string.
 * Throws exception if anything goes wrong.
 */
public interface Action
{
    /**
     * path is the part left over by earlier steps. Coming from RequestHandler, queryString is
     * never null.
     */
    void perform(String path, String queryString, HttpServletRequest servletRequest, HttpServletResponse servletResponse, ActionContext actionContext) throws Exception;
}
