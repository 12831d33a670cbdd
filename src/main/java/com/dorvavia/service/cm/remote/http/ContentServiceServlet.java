/*
 * Serves the repository's content service, wrapped in ContentServiceBrapper, as this proxy
 * servlet's remote target.
 */
package com.dorvavia.service.cm.remote.http;

public class ContentServiceServlet
    extends ServiceServletBase
{
    @Override
    protected Object getService()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return new ContentServiceBrapper(getContentRepository().getContentService());
    }
}
