/*
 * Defines the servlet exception that DispatcherServlet.throwNotFoundException throws when
 * hideServletExceptions is false; when that flag is true, the servlet sends a 404 error response
 * instead of throwing.
 */
package com.dorvavia.cm.servlet.dispatcher;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.ServletException;

/**
 * Thrown to show that the requested content could not be found.
 */
@PublicApi
public class NotFoundServletException extends ServletException {

    public NotFoundServletException() {
        super();
    }

    public NotFoundServletException(String message) {
        super(message);
    }

    public NotFoundServletException(Throwable throwable) {
        super(throwable);
    }

    public NotFoundServletException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
