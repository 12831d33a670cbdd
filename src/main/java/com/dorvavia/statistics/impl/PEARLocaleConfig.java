/*
 * Builds a LocaleConfig from a ConfigRead by reading the language, country and timezone keys and
 * passing them to the parent constructor. It also keeps the configuration's name so that toString
 * can show which instance this is.
 */
package com.dorvavia.statistics.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.application.LocaleConfig;

import java.util.logging.Logger;

/**
 * A LocaleConfig subclass for use with PEARConfiguration.
 * 
 *
 */
public class PEARLocaleConfig extends LocaleConfig 
{    
    protected static final String CLASS=PEARLocaleConfig.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    public static final String LOCALE_SUBCONFIG = "locale";
    /**
     * These are the keys read by the constructor, which passes language, country and timezone to
     * the parent in that order.
     */
    public static final String LOCALE_COUNTRY = "locale_country";
    public static final String LOCALE_LANGUAGE = "locale_language";
    public static final String TIMEZONE = "locale_timezone";
    
    String instanceName;
    
    public PEARLocaleConfig(ConfigRead config)
    {
        super(config.getString(LOCALE_LANGUAGE, false),
                        config.getString(LOCALE_COUNTRY, false),
                        config.getString(TIMEZONE, false));
        
	//	Save the name of this instance from the config.
	instanceName = config.getString("name");
    }

    @Override
    public String toString()
    {
        // Puts the saved instance name ahead of the parent's own description.
        return "[PEARLocaleConfig: instance="+instanceName+super.toString()+"]";
    }

}
