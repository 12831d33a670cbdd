/*
 * Base module for EJB server modules; initialize adds no computed values.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class EJBServerBase extends AbstractModule
{
    protected EJBServerBase(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }

    protected void initialize()
    {
    }
}
