package com.dorvavia.service.cm.remote.http;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.adapter.ContentRepositoryClientDummy;
import com.dorvavia.cm.client.CmClientBase;
import com.dorvavia.cm.client.DelegatingContentRepositoryClient;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.installation.stub.InstallationManagementServiceStub;
import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.stub.TinyUserDataFinder;
import com.dorvavia.ejb.user.stub.UserSecurityHandlerStub;
import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.legacy.LegacyService;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.user.server.AclEntry;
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

    /** The system content, imported in this order by install unless skipContentImport. */
    private static final String[] SYSTEM_CONTENT = {
        "/com/dorvavia/examples/orchid/content.xml",
        "/com/dorvavia/indexer/content.xml",
    };

    /** The system user, the administrator. */
    private static final UserId ADMIN = new UserId("98");

    /** The permissions the administrator gets for each major on the root department. */
    private static final String[] ADMIN_PERMISSIONS = { "READ", "WRITE", "CREATE", "REMOVE", "CREATE_ACL", "REMOVE_ACL",
        "UNLOCK" };

    private ServletContext _servletContext;
    private File _storageDir;
    private TinyContentRepository _repository;
    private UserSecurityHandlerStub _userSecurityHandler;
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

                public void initData() throws Exception
                {
                    ContentHubServletContextListener.this.initData();
                }

                public void importContent() throws Exception
                {
                    importSystemContent();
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
     * Creates the repository and the user service over the storage directory, gives an empty storage its
     * initial content, and sets them in the servlet context.
     */
    private synchronized void openRepository()
    {
        _storageDir.mkdirs();
        _repository = new TinyContentRepository(_storageDir.getPath());

        UserSecurityHandlerStub userSecurityHandler;
        try {
            userSecurityHandler = new UserSecurityHandlerStub(_storageDir, ADMIN,
                getSetting(ADMIN_LOGIN_PARAM, "sysadmin"), getSetting(ADMIN_PASSWORD_PARAM, "sysadmin"),
                new TinyUserDataFinder(_repository));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the users in " + _storageDir, e);
        }
        _userSecurityHandler = userSecurityHandler;
        // a client can't work without major configs and a root department: an empty storage gets them now
        try {
            if (!exists(rootDepartment())) {
                initData();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the initial content in " + _storageDir, e);
        }

        _servletContext.setAttribute(ServiceServletBase.CONTENT_REPO_ATTR, _repository);
        _servletContext.setAttribute(ServiceServletBase.BATCH_SERVICE_ATTR, _repository.getBatchService());
        _servletContext.setAttribute(ServiceServletBase.USER_SERVICE_ATTR, new EjbUserService(userSecurityHandler));
    }

    /**
     * Creates what an empty storage needs and no importer can create, each unless it exists: the root
     * department (external id p.RootDepartment) with an ACL that gives the administrator the permissions of
     * every major, a major config 0.major for each handled major with the root department as default
     * security parent, the mother of all input templates (7.1, p.DefaultInputTemplate) and the
     * administrator's UserData (external id 98).
     */
    private synchronized void initData() throws Exception
    {
        ContentService cs = _repository.getContentService();
        MajorInfo[] majors = _repository.getMajorService().getHandledMajors();
        ContentId root = rootDepartment();
        if (!exists(root)) {
            AclInfo acl = _userSecurityHandler.createAcl(ADMIN);
            AclEntry entry = new AclEntry(ADMIN);
            for (MajorInfo major : majors) {
                for (String permission : ADMIN_PERMISSIONS) {
                    entry.addPermission(major.getId() + permission);
                }
            }
            _userSecurityHandler.addAclEntry(acl.getAclId(), entry, _userSecurityHandler.login(
                getSetting(ADMIN_LOGIN_PARAM, "sysadmin"), getSetting(ADMIN_PASSWORD_PARAM, "sysadmin")));
            ContentTransferCommand cmd = createCommand(root.getMajor(), root.getMinor(), "p.RootDepartment");
            cmd.setAclId(new StdContentId(0, acl.getAclId().getAclIdInt()));
            commit(cmd, null, null);
        }
        for (MajorInfo major : majors) {
            if (!exists(new StdContentId(0, major.getId()))) {
                commit(createCommand(0, major.getId(), null), null, null);
            }
        }
        int templateMajor = _repository.getMajorService().getMajorByName("InputTemplate").getId();
        if (!exists(new StdContentId(templateMajor, 1))) {
            commit(createCommand(templateMajor, 1, "p.DefaultInputTemplate"), root, null);
        }
        if (cs.translateExternalId(ADMIN.getPrincipalIdString(), null) == null) {
            int userDataMajor = _repository.getMajorService().getMajorByName("UserData").getId();
            ContentTransferCommand cmd = cs.createNewContent(userDataMajor, true, 0, null);
            cmd.setExternalId(ADMIN.getPrincipalIdString());
            commit(cmd, root, getSetting(ADMIN_LOGIN_PARAM, "sysadmin"));
        }
    }

    /**
     * Imports the system content that ships with the code as the CLI's import does: a client of the hub
     * over its connection.properties (ApplicationServletUtil's setting), logged in as the administrator.
     */
    private void importSystemContent() throws Exception
    {
        StandardApplication application = new StandardApplication("system-content-importer");
        try {
            ConnectionProperties connectionProperties = ApplicationServletUtil.getConnectionProperties(_servletContext);
            CmClientBase cmClient = HttpCmClientHelper.createAndAddToApplication(application, connectionProperties);
            application.readConnectionProperties(connectionProperties);
            application.init();
            PolicyCMServer cmServer = cmClient.getPolicyCMServer();
            cmServer.setCurrentCaller(cmClient.getUserServer().loginAndMerge(getSetting(ADMIN_LOGIN_PARAM, "sysadmin"),
                getSetting(ADMIN_PASSWORD_PARAM, "sysadmin"), null));
            for (String systemContent : SYSTEM_CONTENT) {
                new DispatchingDocumentImporter(cmServer).importXML(getClass().getResourceAsStream(systemContent));
            }
        } finally {
            application.destroy();
        }
    }

    private boolean exists(ContentId id) throws Exception
    {
        return _repository.getContentService().getContentHistory(id, null) != null;
    }

    private ContentId rootDepartment()
    {
        return new StdContentId(_repository.getMajorService().getMajorByName("Department").getId(), 0);
    }

    private ContentTransferCommand createCommand(int major, int minor, String externalId) throws Exception
    {
        ContentTransferCommand cmd = ((LegacyService) _repository.getLegacyService()).createNewContent(major, minor, -1,
            true, 0, null);
        if (externalId != null) {
            cmd.setExternalId(externalId);
        }
        return cmd;
    }

    /**
     * Commits on the main views; a major config (major 0) gets the root department as default security
     * parent, other content securityParent as its own; loginName goes to user/loginName.
     */
    private void commit(ContentTransferCommand cmd, ContentId securityParent, String loginName) throws Exception
    {
        ContentData data = cmd.createContentData();
        if (cmd.getPreAllocatedId().getMajor() == 0) {
            data.setContentReference("dorvavia.defaults", "securityParentId", rootDepartment());
        }
        if (loginName != null) {
            data.setComponent("user", "loginName", loginName);
        }
        cmd.setContentData(data);
        if (securityParent != null) {
            cmd.setSecurityId(securityParent);
        }
        cmd.addToView(0);
        cmd.addToView(1);
        _repository.getContentService().commit(cmd, null, null);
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
