/*
 * Builds the ServiceStatus that reports on one application component.
 */
package com.dorvavia.siteengine.scope.system.impl;

import com.dorvavia.application.ApplicationComponent;

public interface ServiceStatusFactory {
    ServiceStatusImpl createServiceStatus(ApplicationComponent ac);
}
