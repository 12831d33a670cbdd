/*
 * Registers computed values for the client name and client secret keys when the module
 * initializes, and both keys share one ComputedValue built from the module's getName() result.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class CachingUserServerModule extends AbstractModule
{
    public static final String NAME = "clientName";
    public static final String SECRET = "clientSecret";

    public CachingUserServerModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }

    @Override
    protected void initialize()
    {
        ComputedValue nameVal = new ComputedValue(getName());
        setComputed(NAME, nameVal);
        setComputed(SECRET, nameVal);
    }
}
