/*
 * Default callbacks that accept every transition: each hook returns true with no side effects, so
 * a BasicModuleControl built without callbacks sets its status bits on every request.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.service.management.api.ModuleControlStatusTransitionCallbacks;

public class BasicModuleControlStatusTransitionCallbacks implements ModuleControlStatusTransitionCallbacks
{
    public boolean onConnect() throws Exception
    {
        return true;
    }

    public boolean onDisconnect() throws Exception
    {
        return true;
    }

    public boolean onStartServing() throws Exception
    {
        return true;
    }

    public boolean onStopServing() throws Exception
    {
        return true;
    }
}
