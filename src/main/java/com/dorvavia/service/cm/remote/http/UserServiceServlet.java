/*
 * Serves the context's user service, wrapped in UserServiceBrapper, as the proxy target.
 */
package com.dorvavia.service.cm.remote.http;

public class UserServiceServlet extends ServiceServletBase
{
    @Override
    protected Object getService()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return new UserServiceBrapper(getUserService());
    }
}
