/*
 * Builds a cookie handler with built-in defaults for client name, secret, user id field, new-user
 * flag field, cookie name and persistent cookies, lets a configuration file override them, and
 * installs the result as the default cookie handler. The client name and secret setters rebuild
 * the id generator each time, so the generator always matches the latest pair. The other setters
 * only store their value. createFromResources makes a fresh instance, applies
 * statistics_logger.xml to it through ModelConfig when the file exists, and then installs it.
 */
package com.dorvavia.statistics.message.servlet;

import com.dorvavia.application.config.model.ModelConfig;
import com.dorvavia.common.lang.ClassUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;

/**
 * A cookie handler for PAF based applications.
 */
@PublicApi
public class PAFCookieHandler extends CookieHandler {
    /**
     * Both client values are assigned before createIdGenerator runs, because the generator is
     * built from the pair.
     */
    public PAFCookieHandler() {
        // Default values
        this.clientName = "logger_webapp";
        this.clientSecret = "logger_webapp";
        createIdGenerator(clientName, clientSecret);
        this.userIdField = "userId";
        this.newUserFlagField = "flag";
        this.usePersistentCookies = true;
        setUserIdCookieName("userId");
    }

    /**
     * Rebuilds the generator from the new name and the current secret, so setting name and then
     * secret builds it twice, and the second build uses both new values.
     */
    public void setClientName(String clientName) {
        this.clientName = clientName;
        createIdGenerator(clientName, clientSecret);
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        createIdGenerator(clientName, clientSecret);
    }

    public void setUserIdField(String userIdField) {
        this.userIdField = userIdField;
    }

    public void setNewUserFlagField(String newUserFlagField) {
        this.newUserFlagField = newUserFlagField;
    }

    public void setUsePersistentCookies(boolean usePersistentCookies) {
        this.usePersistentCookies = usePersistentCookies;
    }

    /**
     * For example, resourceLocation "conf" looks up "conf/statistics_logger.xml". If the file is
     * missing, this is logged and the defaults stay. If the file exists but applying it throws,
     * the stream is still closed, the exception propagates and no default handler is set.
     */
    public static void createFromResources(String resourceLocation) {
        PAFCookieHandler cookieHandler = new PAFCookieHandler();
        
        String resourceName = resourceLocation + "/statistics_logger.xml";
        InputStream stream = ClassUtil.getResourceAsStream(PAFCookieHandler.class, resourceName);
        
        if (stream == null) {
            LogUtil.getLog ().info (String.format ("Could not find configuration '%s', using defaults", resourceName));
        }
        else {
            try {
                ModelConfig config = new ModelConfig ();
            
                config.apply (stream, cookieHandler);
            }
            finally {
                try {
                    stream.close ();
                }
                catch (IOException e) {
                    // A close failure is only logged, so the configured handler is still installed
                    // below.
                    LogUtil.getLog ().info ("Failed to close stream");
                }
            }
        }
        
        setDefaultCookieHandler (cookieHandler);
    }
}
