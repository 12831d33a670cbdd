package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

/**
 * Config module for a user server client; the client name and secret
 * both default to the module name.
 *  
 */
public class UserServerModule extends AbstractModule
{
    public static final String NAME = "clientName";
    public static final String SECRET = "clientSecret";

    public UserServerModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }


    protected void initialize()
    {
        // A single ComputedValue holding the module name backs both keys, so the client name and
        // the secret default to the same value.
        ComputedValue nameVal = new ComputedValue(getName());
        
        setComputed(NAME, nameVal);
        setComputed(SECRET, nameVal);
    }
}
