package com.dorvavia.common.lang;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

public class PropertyUtil {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Get a system property using a default value if system property is not set
     * or if the property cannot be read due to secutiry restrictions.
     *
     * @param key          the system property key.
     * @param defaultValue default the value
     */
    public static String getSystemProperty(String key, String defaultValue) throws NullPointerException, IllegalArgumentException {
       try{
           // A null key throws NullPointerException and an empty key throws
           // IllegalArgumentException. Only SecurityException falls back to the default.
           return System.getProperty(key, defaultValue);
       }catch(SecurityException se){
           LOG.info("Unable to read system property due to jvm security restrictions'"+key+"' using default value '" + defaultValue + "'");
           return defaultValue;
       }
    }
}
