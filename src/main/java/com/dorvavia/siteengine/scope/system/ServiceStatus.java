package com.dorvavia.siteengine.scope.system;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ServiceStatus {

    /**
     * If we are connected to cm server
     */
    public boolean isConnected();

    /**
     * If the application is serving requests
     */
    public boolean isServing();
}
