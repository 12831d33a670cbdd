/*
 * Exposes the security service of the servlet context's content repository as this proxy servlet's
 * target.
 */
package com.dorvavia.service.cm.remote.http;

public class SecurityServiceServlet
    extends ServiceServletBase
{
    @Override
    protected Object getService()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return getContentRepository().getSecurityService();
    }
}
