/*
 * Builds a SystemScope by asking the model factory for a name-to-status map for the context and
 * wrapping that map.
 */
package com.dorvavia.siteengine.scope.system.impl;

import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.scope.system.SystemScope;

public class SystemScopeFactoryImpl implements SystemScopeFactory {

    ServiceStatusModelFactory serviceStatusModelFactory;

    public SystemScopeFactoryImpl(ServiceStatusModelFactory serviceStatusModelFactory) {
        this.serviceStatusModelFactory = serviceStatusModelFactory;
    }

    public SystemScope createSystemScope(ControllerContext con) {

        // A new model is built on each call, so every scope holds its own map and does not share
        // it with other scopes.
        SystemScope systemScope = new SystemScopeImpl(serviceStatusModelFactory
                .createServiceStatusModel(con));
        return systemScope;
    }

}
