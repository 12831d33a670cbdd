package com.dorvavia.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when something went wrong during configuring an instance of some class
 * with help from ConnectionProperties.
 *
 */
@PublicApi
public class ConnectionPropertiesConfigurationException extends ConnectionPropertiesException {
    public ConnectionPropertiesConfigurationException() {
        super();
    }

    public ConnectionPropertiesConfigurationException(String msg) {
        super(msg);
    }

    public ConnectionPropertiesConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * getBean uses this form only, so the original failure is always available as the cause.
     */
    public ConnectionPropertiesConfigurationException(Throwable cause) {
        super(cause);
    }
}
