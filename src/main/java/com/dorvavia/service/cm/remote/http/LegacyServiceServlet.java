/*
 * Exposes the legacy service of the servlet context's content repository as the proxy target.
 */
package com.dorvavia.service.cm.remote.http;

public class LegacyServiceServlet extends ServiceServletBase
{
    @Override
    protected Object getService()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return getContentRepository().getLegacyService();
    }
}
