/*
 * Adapts a PathProvider to the ObjectProvider interface, so each fetch call returns the list the
 * wrapped provider's getPath gives.
 */
package com.dorvavia.cm.policy.path;

import com.dorvavia.common.cache.ObjectProvider;

public class ObjectProviderFromPathProvider implements ObjectProvider
{
    private final PathProvider pathProvider;
    
    public ObjectProviderFromPathProvider(PathProvider pathProvider)
    {
        this.pathProvider = pathProvider;
    }

    public Object fetch()
    {
        return pathProvider.getPath();
    }
}
