/*
 * Configuration module for a web service client whose url is read, on each getValue call, from the
 * section named by the current server type.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

/**
 * Locates a web service.
 */

public class WebServiceClientModule extends AbstractModule
{
    public static final String URL = "url";

    public WebServiceClientModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }


    protected void initialize()
    {
        setComputed(URL, new ComputedValue()
                      {
                          public String getValue()
                          {
                              // The key looked up in that section is url itself, the same name
                              // this module exposes.
                              return getProperty(getServerType(),
                                                        URL);
                          }
                      });
    }
}
