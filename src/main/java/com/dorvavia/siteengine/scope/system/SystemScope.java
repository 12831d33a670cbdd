package com.dorvavia.siteengine.scope.system;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * The SystemScope gives access to several services about the system behind the application.
 *
 */
@PublicApi
public interface SystemScope {
    /**
     * Get ServiceStatus for ALL services.
     */
    public Map<String, ServiceStatus> getServiceStatus();

    /**
     * Get ServiceStatus for a particular service.
     */
    public ServiceStatus getServiceStatus(String service);
}
