/*
 * Exposes the batch service stored in the servlet context as this proxy servlet's remote target.
 */
package com.dorvavia.service.cm.remote.http;

public class BatchServiceServlet
    extends ServiceServletBase
{
    protected Object getService()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return getBatchService();
    }
}
