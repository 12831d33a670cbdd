package com.dorvavia.service.cm.remote.http;

import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.adapter.ContentRepositoryClientDummy;
import com.dorvavia.cm.client.CmClientBase;
import com.dorvavia.cm.client.DelegatingContentRepositoryClient;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.installation.stub.InstallationManagementServiceStub;
import com.dorvavia.ejb.user.stub.TinyUserDataFinder;
import com.dorvavia.ejb.user.stub.UserSecurityHandlerStub;
import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.impl.EjbUserService;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the content hub: a TinyContentRepository over the storage directory and the services the
 * servlets read from the servlet context, plus the application "cm_client" the status servlet reports.
 */
public class ContentHubServletContextListener implements ServletContextListener
{
    private static final Logger LOG = LogUtil.getLog();

    /** Context parameters; a system property of the same name overrides each. */
    public static final String STORAGE_DIR_PARAM = "p.contentHubStorageDir";
    public static final String ADMIN_LOGIN_PARAM = "p.adminLoginName";
    public static final String ADMIN_PASSWORD_PARAM = "p.adminPassword";

    private ServletContext _servletContext;
    private File _storageDir;
    private TinyContentRepository _repository;
    private StandardApplication _application;

    public void contextInitialized(ServletContextEvent event)
    {
        _servletContext = event.getServletContext();
        _storageDir = new File(getSetting(STORAGE_DIR_PARAM, null)).getAbsoluteFile();

        openRepository();

        _servletContext.setAttribute(ServiceServletBase.INSTALLATIONMANAGEMENT_SERVICE_ATTR,
            new InstallationManagementServiceStub(_storageDir, new InstallationManagementServiceStub.InstallSteps() {
                public void clearData() throws Exception
                {
                    clearStorage();
                }

                public void initData()
                {
                    // the tiny storage creates its files when first written
                }

                public void importContent()
                {
                    throw new UnsupportedOperationException("The hub has no system content to import yet,"
                        + " install with skipContentImport (-o)");
                }
            }));

        _application = new StandardApplication(ApplicationServletUtil.getApplicationName(_servletContext));
        try {
            _application.addApplicationComponent(new DelegatingContentRepositoryClient(CmClientBase.DEFAULT_MODULE_NAME,
                CmClientBase.DEFAULT_COMPONENT_NAME, new ContentRepositoryClientDummy(_repository)));
        } catch (IllegalApplicationStateException e) {
            throw new IllegalStateException(e);
        }
        _application.init();
        ApplicationServletUtil.setApplication(_servletContext, _application);

        LOG.info("Content hub started over " + _storageDir);
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        if (_application != null) {
            _application.destroy();
        }
        closeRepository();
    }

    /**
     * Creates the repository and the user service over the storage directory and sets them in the
     * servlet context.
     */
    private synchronized void openRepository()
    {
        _storageDir.mkdirs();
        _repository = new TinyContentRepository(_storageDir.getPath());

        UserSecurityHandlerStub userSecurityHandler;
        try {
            userSecurityHandler = new UserSecurityHandlerStub(_storageDir, new UserId("98"),
                getSetting(ADMIN_LOGIN_PARAM, "sysadmin"), getSetting(ADMIN_PASSWORD_PARAM, "sysadmin"),
                new TinyUserDataFinder(_repository));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the users in " + _storageDir, e);
        }

        _servletContext.setAttribute(ServiceServletBase.CONTENT_REPO_ATTR, _repository);
        _servletContext.setAttribute(ServiceServletBase.BATCH_SERVICE_ATTR, _repository.getBatchService());
        _servletContext.setAttribute(ServiceServletBase.USER_SERVICE_ATTR, new EjbUserService(userSecurityHandler));
    }

    private synchronized void closeRepository()
    {
        if (_repository != null) {
            _repository.close();
            _repository = null;
        }
    }

    /**
     * Install with clearDb: empties the storage directory (contents, files and users) and starts over.
     */
    private synchronized void clearStorage()
    {
        closeRepository();
        delete(_storageDir);
        openRepository();
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private String getSetting(String name, String defaultValue)
    {
        String value = System.getProperty(name);
        if (value == null) {
            value = _servletContext.getInitParameter(name);
        }
        if (value == null && defaultValue == null) {
            throw new IllegalStateException("Set the context parameter or system property " + name);
        }
        return value != null ? value : defaultValue;
    }
}
