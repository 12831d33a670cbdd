/*
 * String constants naming three permission outcomes: accepted for everyone, accepted for one user,
 * or denied.
 */
package com.dorvavia.ejb.cm;

public final class PermissionConstants {
    public static final String ACCEPT_FOR_ALL = "ACCEPT_FOR_ALL";
    
    public static final String ACCEPT_FOR_USER = "ACCEPT_FOR_USER";
    
    public static final String DENIED = "DENIED";
}
