/*
 * Application subclass for the logging web application that adds nothing beyond passing its
 * configuration, modules and config class names to the Application constructor.
 */
package com.dorvavia.statistics.message.servlet;

import com.dorvavia.pear.Application;
import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Logger;

public class LoggingWebApp extends Application
{
    protected static final String CLASS = LoggingWebApp.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    public LoggingWebApp(ConfigRead config, Object[] modules, String[] configClassNames)
    {
        super(config, modules, configClassNames);
    }
}
