package com.dorvavia.ejb.user;

import java.nio.charset.StandardCharsets;

/**
 * The secret that the user security handler signs session keys with and that the clients
 * (CachingUser, UserFactory, ServiceUserServer) check them by.
 */
public class UserSecurityConstants
{
    /** The system property p.sessionKeySecret, else the built-in value: the hub and its clients must share it. */
    public static final byte[] staticSecret =
        System.getProperty("p.sessionKeySecret", "dorvavia-session-key-secret-v1").getBytes(StandardCharsets.UTF_8);
}
