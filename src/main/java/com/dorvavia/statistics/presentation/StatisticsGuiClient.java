/*
 * Defines what a statistics GUI needs from its backend, a Manager and a ViewConfiguration, and
 * names the servlet-context attribute that stores the client.
 */
package com.dorvavia.statistics.presentation;

import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.server.ViewConfiguration;

public interface StatisticsGuiClient {

    public final static String SERVLET_CONTEXT_ATTRIBUTE = "StatisticsGuiClient";

    /**
     * Either getter may throw ServiceNotAvailableException when the backend cannot be reached.
     */
    public abstract Manager getManager() throws ServiceNotAvailableException;

    public abstract ViewConfiguration getViewConfiguration()
            throws ServiceNotAvailableException;

}
