/*
 * Acts as a managed bean that loads one application. setApplicationConfig stores a config name.
 * start builds the application from that name through ApplicationFactory.createApplication, and
 * throws a plain Exception if no name was set. stop shuts down through ApplicationFactory.stop;
 * any Throwable is logged as severe and rethrown wrapped in an Exception.
 */
package com.dorvavia.pear;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class ApplicationLoader implements ApplicationLoaderMBean {
    private static final String CLASS = ApplicationLoader.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    String config;
    /**
     * Keeps the application made by start. stop does not read it.
     */
    Application app;

    public void setApplicationConfig(String config) {
        this.config = config;
    }

    public String getApplicationConfig() {
        return config;
    }

    public void start() throws Exception {
        if (config != null) {
            app = ApplicationFactory
                  .createApplication(new String[]{config});
        } else {
            throw new Exception("No config set");
        }
    }

    public void stop() throws Exception {
        logger.info("Shutting down application");

        try {
            ApplicationFactory.stop();

        } catch (Throwable t) {
            logger.logp(Level.SEVERE, CLASS, "Shutdown",
                        "Error in stopping applications:" + t, t);
            throw new Exception("Could not stop application " + t, t);
        }
    }
}
