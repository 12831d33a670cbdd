/*
 * Serves service statuses from the map given at construction, either as a whole or by service
 * name.
 */
package com.dorvavia.siteengine.scope.system.impl;

import com.dorvavia.siteengine.scope.system.ServiceStatus;
import com.dorvavia.siteengine.scope.system.SystemScope;

import java.util.Map;

public class SystemScopeImpl implements SystemScope {
    
    Map<String, ServiceStatus> serviceStatus; 
    
    public SystemScopeImpl(Map<String, ServiceStatus> createServiceStatusModel) {
        serviceStatus = createServiceStatusModel;
    }

    /**
     * Returns the stored map itself, so changes made through it are seen by later lookups on this
     * scope.
     */
    public Map<String, ServiceStatus> getServiceStatus() {
        return serviceStatus;
    }

    /**
     * A name that is not a key in the map gives null.
     */
    public ServiceStatus getServiceStatus(String serviceName) { 
        return serviceStatus.get(serviceName);
    }

}
