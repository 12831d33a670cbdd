package com.dorvavia.ejb.user;

import java.nio.charset.StandardCharsets;

/**
 * The secret that the user security handler signs session keys with and that the clients
 * (CachingUser, UserFactory, ServiceUserServer) check them by.
 */
public class UserSecurityConstants
{
    /** Shared by the hub and its clients, so both must run the same build. */
    public static final byte[] staticSecret = "dorvavia-session-key-secret-v1".getBytes(StandardCharsets.UTF_8);
}
