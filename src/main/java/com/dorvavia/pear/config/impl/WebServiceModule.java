/*
 * Configuration module that assembles a web service url from the shared WebAppContainer section's
 * host and port plus this module's own contextRoot and path properties.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

/**
 * Locates a web service.
 * 
 */
public class WebServiceModule extends AbstractModule
{
    public static final String CONTAINER_HOST = "host";
    public static final String CONTAINER_PORT = "port";
    public static final String PATH = "path";
    public static final String CONTEXT_ROOT = "contextRoot";
    public static final String URL = "url";

    public WebServiceModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }


    protected void initialize()
    {
        setComputed(URL, new ComputedValue()
                      {
                          public String getValue()
                          {
                              return "http://" +
                                  getProperty("WebAppContainer", "host") +
                                  ":" +
                                  getProperty("WebAppContainer", "port") +
                                  "/" +
                                  getProperty(CONTEXT_ROOT) +
                                  getProperty(PATH);
                          }
                      });
    }
}
