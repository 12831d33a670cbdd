/*
 * Exposes the lock service of the servlet context's content repository as the proxy target.
 */
package com.dorvavia.service.cm.remote.http;

public class LockServiceServlet extends ServiceServletBase
{
    @Override
    protected Object getService()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return getContentRepository().getLockService();
    }
}
