/*
 * Heartbeat filter whose application lookup falls back to
 * ApplicationFactory.getNewStyleApplication when the inherited lookup for the servlet context
 * returns null.
 */
package com.dorvavia.pear.management.servlet;

import com.dorvavia.application.Application;
import com.dorvavia.application.servlet.ApplicationHeartbeatFilter;
import com.dorvavia.pear.ApplicationFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class ModuleContainerReconnectFilter extends
        ApplicationHeartbeatFilter {

    @Override
    protected Application getApplication(ServletContext sc)
            throws ServletException {
        // A non-null result from the parent lookup is used as is; the factory is consulted only
        // when it is null.
        Application application = super.getApplication(sc);
        
        if (application == null) {
            application = ApplicationFactory.getNewStyleApplication();
        }
        return application;
    }
        

}
