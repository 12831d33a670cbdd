/*
 * Checked base exception for the server; subclasses such as NoSuchChannelException pass a message,
 * optionally with a cause.
 */
package com.dorvavia.cm.xml.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class XMLServerException extends Exception {

    public XMLServerException(String message) {
        super(message);
    }

    public XMLServerException(String message, Throwable cause) {
        super(message, cause);
    }

}
