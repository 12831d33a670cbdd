/*
 * Reports connection and serving state by delegating both checks to a ServiceControl, so each
 * answer is live rather than a snapshot.
 */
package com.dorvavia.siteengine.scope.system.impl;

import com.dorvavia.management.ServiceControl;
import com.dorvavia.siteengine.scope.system.ServiceStatus;

public class ServiceStatusImpl implements ServiceStatus {

    /**
     * Every call reads through this control, so a null control fails on the first query.
     */
    public final ServiceControl control;

    public ServiceStatusImpl(ServiceControl control) {
        this.control = control;
    }

    public boolean isConnected() {
        return control.isConnected();
    }

    public boolean isServing() {
        return control.isServing();
    }
}
