/*
 * Unchecked API exception that passes a message and/or cause straight to RuntimeException, so
 * callers need not declare it.
 */
package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class CMRuntimeException extends RuntimeException {
    public CMRuntimeException(String string) {
        super(string);
    }

    public CMRuntimeException(Throwable e) {
        super(e);
    }

	public CMRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
