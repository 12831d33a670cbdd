/*
 * Contract for writing an error status, message and exception into a servlet response.
 */
package com.dorvavia.cm.webservice;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface ResponseErrorHandler {

    void handleError(HttpServletResponse response, 
            final int statusCode, final String message,
            final Exception ex) throws IOException;
}
