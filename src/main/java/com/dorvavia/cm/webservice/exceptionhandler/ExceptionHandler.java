/*
 * Contract for turning an exception raised while serving a request into an HTTP response.
 */
package com.dorvavia.cm.webservice.exceptionhandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ExceptionHandler {
    public void handleException(Exception exception, HttpServletRequest request, HttpServletResponse response);
}
