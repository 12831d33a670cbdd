package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;

/**
 * The user got disconnected from the content management system.
 */
@PublicApi
public class DisconnectedException
    extends RemoteException
{

    /**
     * Create a new DisconnectedException with a default message.
     */
    public DisconnectedException() {
        // Default detail message. The cause-only constructor also uses it, so that form keeps this
        // text rather than the cause's message.
        this("No contact with CMServer");
    }
    
    /**
     * Create a new DisconnectedException with specified details
     *
     * @param s additional details about the exception
     */
    public DisconnectedException(String s) {
        super(s);
    }

    /**
     * Create a new DisconnectedException.
     *
     * @param rootCause it causes this
     */
    public DisconnectedException(Throwable rootCause) {
        super("No contact with CMServer", rootCause);
    }    
    
    /**
     * Create a new DisconnectedException.
     *
     * @param s additional details about the exception.
     * @param rootCause it causes this
     */
    public DisconnectedException(String s, Throwable rootCause) {
        super(s, rootCause);
    }
}
