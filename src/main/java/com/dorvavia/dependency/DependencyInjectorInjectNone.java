/*
 * Does nothing: inject accepts any component and map and changes neither.
 */
package com.dorvavia.dependency;

import java.util.Map;

public class DependencyInjectorInjectNone implements DependencyInjector
{
    public void inject(Object component, Map dependency)
    {
        // intentionally injects nothing
    }
}
