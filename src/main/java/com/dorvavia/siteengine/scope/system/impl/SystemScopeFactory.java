/*
 * Builds the SystemScope for one controller context, the entry point of system-scope lookups.
 */
package com.dorvavia.siteengine.scope.system.impl;

import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.scope.system.SystemScope;

public interface SystemScopeFactory {
    SystemScope createSystemScope(ControllerContext con);
}
