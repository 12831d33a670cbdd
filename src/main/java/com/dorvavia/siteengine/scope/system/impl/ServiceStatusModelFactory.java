/*
 * Builds the name-to-ServiceStatus map that a SystemScope serves for one controller context.
 */
package com.dorvavia.siteengine.scope.system.impl;

import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.scope.system.ServiceStatus;

import java.util.Map;

public interface ServiceStatusModelFactory {
    Map<String, ServiceStatus> createServiceStatusModel(ControllerContext con);
}
