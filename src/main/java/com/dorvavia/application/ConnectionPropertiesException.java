/*
 * Root checked exception for connection-properties failures; the parse and configuration
 * exceptions extend it, and its four constructors only pass message and cause on to Exception.
 */
package com.dorvavia.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ConnectionPropertiesException extends Exception {
    public ConnectionPropertiesException() {
        super();
    }

    public ConnectionPropertiesException(String msg) {
        super(msg);
    }

    public ConnectionPropertiesException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ConnectionPropertiesException(Throwable cause) {
        super(cause);
    }
}
