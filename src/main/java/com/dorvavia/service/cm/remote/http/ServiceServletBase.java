/*
 * Base for the proxy servlets. Each subclass picks its remote target through getService, and these
 * getters fetch shared services from servlet context attributes under the names below, using the
 * servletConfig inherited from ProxyServlet. The attributes must be set before a request needs
 * them: an unset attribute yields null, and a wrongly typed one fails with ClassCastException.
 */
package com.dorvavia.service.cm.remote.http;

import com.dorvavia.ejb.installation.InstallationManagementService;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.server.ContentRepository;

import no.tornado.brap.servlet.ProxyServlet;

public abstract class ServiceServletBase extends ProxyServlet
{
    /**
     * Attribute keys under which the shared services are stored in the servlet context.
     */
    public static final String CONTENT_REPO_ATTR = "ContentRepository";
    public static final String USER_SERVICE_ATTR = "UserService";
    public static final String BATCH_SERVICE_ATTR = "BatchService";
    public static final String INSTALLATIONMANAGEMENT_SERVICE_ATTR = "InstallationManagementService";

    public ContentRepository getContentRepository()
    {
        return (ContentRepository) servletConfig.getServletContext().getAttribute(CONTENT_REPO_ATTR);
    }

    public InstallationManagementService getInstallationManagementService() {
        return (InstallationManagementService) servletConfig.getServletContext().getAttribute(INSTALLATIONMANAGEMENT_SERVICE_ATTR);
    }
    public UserService getUserService() {
        return (UserService) servletConfig.getServletContext().getAttribute(USER_SERVICE_ATTR);
    }
    public BatchService getBatchService() {
        return (BatchService) servletConfig.getServletContext().getAttribute(BATCH_SERVICE_ATTR);
    }
}
