/*
 * Wraps a ServiceUnavailableRemoteException in a ServletException carrying a fixed disconnection
 * message, keeping the remote exception as its cause.
 */
package com.dorvavia.user.server.servlet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.ServiceUnavailableRemoteException;

import javax.servlet.ServletException;

@PublicApi
public class ServiceUnavailableServletException extends ServletException {
    public ServiceUnavailableServletException(
            ServiceUnavailableRemoteException e) {
        super("Currently disconnected from server", e);
    }
}
