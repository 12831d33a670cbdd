package com.dorvavia.dependency;

import java.util.Map;

/**
 * Basic dependency injector interface.
 */
public interface DependencyInjector
{
    /**
     * Injects the specified dependencies to the component.
     * 
     * @param component target component
     * @param dependency dependencies to inject to the component
     */
    public void inject(Object component, Map dependency);
}
