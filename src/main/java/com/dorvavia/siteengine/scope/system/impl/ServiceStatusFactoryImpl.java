/*
 * Builds a ServiceStatusImpl from the ServiceControl of the given application component.
 */
package com.dorvavia.siteengine.scope.system.impl;

import com.dorvavia.application.ApplicationComponent;

public class ServiceStatusFactoryImpl implements ServiceStatusFactory {
    public ServiceStatusImpl createServiceStatus(ApplicationComponent ac) {
        // Each call wraps the component's control in a new object.
        return new ServiceStatusImpl(ac.getServiceControl());
    }
}
