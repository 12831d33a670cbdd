package com.dorvavia.user.server.jsp;

/**
 * Provides access to a user factory.
 */
public interface UserFactoryProvider
{
    Object getUserFactory();
};
