package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/** Exception to tell that authentication failed. */
@PublicApi
public class AuthenticationFailureException
    extends Exception
{
    public AuthenticationFailureException(String msg) {
        super(msg);
        }
}
