/*
 * Declares a single factory method that returns a RequestHandler.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.webservice.requesthandler.RequestHandler;

public interface RequestHandlerFactory {

    public RequestHandler createHandler();
}
