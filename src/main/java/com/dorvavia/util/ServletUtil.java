package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * Utility functions for servlets.
 */
@PublicApi
public class ServletUtil
{
    protected static final String CLASS = ServletUtil.class.getName();   
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Throws <code>ServletException</code>. If the <code>exception</code>
     * is already a <code>ServletException</code>, it's re-thrown.
     * If it's not a <code>ServletException</code>, the <code>exception</code>
     * is converted to a <code>ServletException</code> and then it's thrown.
     * 
     * @param exception
     *      The exception to convert to a <code>ServletException</code>.
     *      
     * @throws ServletException
     *      Throws the <code>exception</code> or a <code>ServletException</code>
     *      with the <code>exception</code> wrapped inside it.
     */
    public static void throwServletException(Exception exception) 
    	throws ServletException
    {
        ServletException toThrow;    
        
        if (exception instanceof ServletException) 
        {
            toThrow = (ServletException) exception;
        }
        else
        {
            toThrow = new ServletException(exception);
        }
        
        throw toThrow;
	}
}
