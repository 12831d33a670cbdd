package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/** Exception to tell that something is already registered. */
@PublicApi
public class AlreadyRegisteredException
    extends Exception
{
    public AlreadyRegisteredException(String msg) {
        super(msg);
        }
}
