package com.dorvavia.application.config;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An exception thrown by ResourceConfig if the resource(s) are incorrect or
 * the configuration fails.
 */
@PublicApi
public class ConfigurationRuntimeException extends RuntimeException {
    /**
     * Unchecked, so configuration failures pass up through apply and model callbacks without
     * callers having to declare them.
     */
    public ConfigurationRuntimeException(String message) {
        super(message);
    }

    public ConfigurationRuntimeException(Throwable throwable) {
        super(throwable);
    }

    public ConfigurationRuntimeException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
