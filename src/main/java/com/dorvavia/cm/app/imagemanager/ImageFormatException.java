/*
 * Checked exception with the four usual constructors (none, message, cause, or message and cause),
 * each passed straight to Exception.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
@SuppressWarnings("serial")
public class ImageFormatException extends Exception {
    public ImageFormatException() {
    }

    public ImageFormatException(String message) {
        super(message);
    }

    public ImageFormatException(Throwable cause) {
        super(cause);
    }

    public ImageFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
