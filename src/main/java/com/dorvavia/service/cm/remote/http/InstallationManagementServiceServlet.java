/*
 * Exposes the installation management service stored in the servlet context as the proxy target.
 */
package com.dorvavia.service.cm.remote.http;

public class InstallationManagementServiceServlet
    extends ServiceServletBase
{
    @Override
    protected Object getService()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return getInstallationManagementService();
    }
}
