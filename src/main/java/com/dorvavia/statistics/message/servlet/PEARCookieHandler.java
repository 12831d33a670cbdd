/*
 * Builds a cookie handler from one of two sources and registers it as the default handler. The
 * public constructor reads a ConfigRead. createFromResources reads
 * /WEB-INF/config/cookiehandler.properties from the servlet context, using keys prefixed with
 * "config.". Both paths set the same fields, build the id generator from client name and secret,
 * and call setDefaultCookieHandler. They do these steps in different orders, which matters if a
 * later read fails.
 */
package com.dorvavia.statistics.message.servlet;

import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * A cookie handler configured from a ConfigRead or from the properties file
 * /WEB-INF/config/cookiehandler.properties.
 */
@PublicApi
public class PEARCookieHandler extends CookieHandler {
    /**
     * Holds the base CookieHandler's name, not this class's, so log records from here carry that
     * name.
     */
    protected final static String CLASS = CookieHandler.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);   

    public final static String CONFIG_RESOURCE = "/WEB-INF/config/cookiehandler.properties";

    /**
     * Used only by createFromResources, which fills every field directly after construction.
     */
    private PEARCookieHandler() {
    }

    public PEARCookieHandler(ConfigRead config) {
        logger.entering(CLASS, "CookieHandler");
        try {
            this.clientName = config.getString("clientName");
            this.clientSecret = config.getString("clientSecret");
            this.userIdCookieDomain = config.getString("cookieDomain", false);
            this.userIdField = config.getString("userIdField");
            this.newUserFlagField = config.getString("newUserFlagField");
            createIdGenerator(clientName, clientSecret);
            setUserIdCookieName(config.getString("userIdCookieName"));
            // The handler is registered before usePersistentCookies is read, so a failure in
            // getBoolean leaves this instance registered without that flag set.
            setDefaultCookieHandler(this);
            this.usePersistentCookies = config.getBoolean("usePersistentCookies");
            logger.logp(Level.CONFIG, CLASS, "PEARCookieHandler", "Persistent cookies "+(usePersistentCookies ? "enabled" : "disabled"));
            logger.logp(Level.CONFIG, CLASS, "PEARCookieHandler", "Cookie handler initialized", new Object[]{this});
            
        } finally {
          // Runs even when a config read throws, so the entry and exit log records stay paired.
          logger.exiting(CLASS, "CookieHandler", this);
        }
    }

    /**
     * A missing resource throws IOException and a missing mandatory key throws
     * ConfigReadException. In both cases setDefaultCookieHandler has not run yet, because every
     * property is read first.
     */
    static void createFromResources(ServletContext sc) throws IOException, ConfigReadException {
        PEARCookieHandler instance = new PEARCookieHandler();
        Properties conf = new Properties();
        InputStream is = null;
        try {
            is = sc.getResourceAsStream(CONFIG_RESOURCE);
            if (null == is) {
                throw new IOException("Could not read resource '"+CONFIG_RESOURCE+"' from servlet context, does not exist.");
            }
            conf.load(is);
        } finally {
            // Closes the stream even when load fails, and also when the resource was never found
            // and is still null.
            StreamUtil.close(is);
        }
        
        instance.clientName = getConf(conf,"config.clientName", true);
        instance.clientSecret = getConf(conf,"config.clientSecret", true);
        instance.userIdCookieDomain = getConf(conf,"config.cookieDomain", false); // cookie domain is optional and may be null
        instance.userIdField = getConf(conf,"config.userIdField", true);
        instance.newUserFlagField = getConf(conf,"config.newUserFlagField", true);
        // The key must be present, but only "true" in any letter case gives true. Any other value,
        // such as "yes", gives false.
        instance.usePersistentCookies = "true".equalsIgnoreCase(getConf(conf,"config.usePersistentCookies", true));
        instance.setUserIdCookieName(getConf(conf,"config.userIdCookieName", true));
        setDefaultCookieHandler(instance);
        // The id generator is created after the instance is already registered as the default
        // handler.
        instance.createIdGenerator(instance.clientName, instance.clientSecret);
    }
    
    /**
     * A missing optional key returns null. A missing mandatory key throws with the key name. An
     * empty value counts as set.
     */
    private static String getConf(Properties conf, String name, boolean mandatory) throws ConfigReadException {
        String str = conf.getProperty(name);
        if (mandatory && str == null) {
            throw new ConfigReadException("Mandatory property '"+name+"' not set");
        }
        return str;        
    }

}
