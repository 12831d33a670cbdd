/*
 * Builds a LogMsgFileStore from configuration keys: the archive directory, a rotation resolution
 * name, maxLogFileAge, the queue limit and the persistence flag. It also keeps the configured
 * name, which getName reports.
 */
package com.dorvavia.statistics.message.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.application.LocaleConfig;
import com.dorvavia.statistics.time.TimeResolution;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A pear aware file store
 *
 */
public class PEARLogMsgFileStore extends LogMsgFileStore implements PEARLogMsgFileStoreMBean
{
    String name;
    
    public PEARLogMsgFileStore(ConfigRead config) throws IOException
    {
        this(config, null);
    }
    
    public PEARLogMsgFileStore(ConfigRead config, LocaleConfig locale) throws IOException
    {
        // maxLogFileAge is read in seconds and turned into milliseconds, so 3600 becomes a removal
        // limit of 3600000.
        super(config.getFile("archive"), 
        		getRotationResolution(config.getString("rotation"), locale),
                1000L * config.getLong("maxLogFileAge"),
                config.getInt("maxqueuesize"),
                config.getBoolean("storepersistent"));
        name = config.getString("name");
    }
    
   	/**
   	 * Without a LocaleConfig, the resolution uses a calendar in the default time zone and locale.
   	 */
   	private static TimeResolution getRotationResolution(String rotation, LocaleConfig locale) 
   	{
   		return new TimeResolution(TimeResolution.parseResolutionName(rotation),
   				locale == null ?
   						Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()) :
   						locale.getCalendar());
   	}

    public String getName()
    {
        return name;
    }
}
