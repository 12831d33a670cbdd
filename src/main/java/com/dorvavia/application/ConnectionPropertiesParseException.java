/*
 * Checked exception that ConnectionProperties throws when the version key is missing, unparsable
 * or not 1, or when a ${...} reference is unclosed, empty, nested, unknown or part of a loop.
 */
package com.dorvavia.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ConnectionPropertiesParseException extends ConnectionPropertiesException {
    public ConnectionPropertiesParseException() {
        super();
    }

    public ConnectionPropertiesParseException(String msg) {
        super(msg);
    }

    public ConnectionPropertiesParseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ConnectionPropertiesParseException(Throwable cause) {
        super(cause);
    }
}
