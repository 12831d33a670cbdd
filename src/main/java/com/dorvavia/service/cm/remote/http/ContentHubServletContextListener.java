package com.dorvavia.service.cm.remote.http;

import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.adapter.ContentRepositoryClientDummy;
import com.dorvavia.cm.client.CmClientBase;
import com.dorvavia.cm.client.CmClientFacade;
import com.dorvavia.cm.client.DelegatingContentRepositoryClient;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.client.UserServiceClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.cm.workflow.stub.WorkflowServiceStub;
import com.dorvavia.ejb.installation.stub.InstallationManagementServiceStub;
import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.ejb.user.stub.TinyUserDataFinder;
import com.dorvavia.ejb.user.stub.UserSecurityHandlerStub;
import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.legacy.LegacyService;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.impl.EjbUserService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the content hub: a TinyContentRepository over the storage directory and the services the
 * servlets read from the servlet context, plus an application with the CM client "cm_client" that the status
 * servlet reports.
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
        "/com/dorvavia/cm/app/system-content.xml",
        "/com/dorvavia/cm/app/system-content-editing.xml",
        "/com/dorvavia/cm/app/system-content-workflow.xml",
        "/com/dorvavia/cm/app/system-content-admin.xml",
        "/com/dorvavia/cm/app/system-content-search.xml",
        "/com/dorvavia/cm/app/system-content-images.xml",
        "/com/dorvavia/examples/orchid/content.xml",
        "/com/dorvavia/cm/webservice/content.xml",
        "/com/dorvavia/metadata/templates.xml",
        "/com/dorvavia/metadata/content.xml",
        "/com/dorvavia/siteengine/content.xml",
        "/com/dorvavia/siteengine/editorial-content.xml",
        "/com/dorvavia/siteengine/community-content.xml",
        "/com/dorvavia/indexer/content.xml",
        "/com/dorvavia/unified/content.xml",
        "/com/dorvavia/cm/app/formbuilder/content.xml",
        "/com/dorvavia/cm/app/system-content-categorization.xml",
        "/com/dorvavia/cm/app/system-content-places.xml",
        "/com/dorvavia/cm/app/system-content-localization.xml",
        "/com/dorvavia/cm/app/desktop-content.xml",
    };

    /** The system user, the administrator. */
    private static final UserId ADMIN = new UserId("98");

    /** The permissions the administrator gets for each major on the root department. */
    private static final String[] ADMIN_PERMISSIONS = { "READ", "WRITE", "CREATE", "REMOVE", "CREATE_ACL", "REMOVE_ACL",
        "UNLOCK" };

    /** The majors of the content that users make, which the GUI's database search and recently changed list. */
    private static final List<String> CONTENT_MAJORS = Arrays.asList("Article", "Department");

    /** The administrator's permissions in the newsletter server's global ACL. */
    private static final String[] NEWSLETTER_PERMISSIONS = { "newsletterView", "newsletterCreate", "newsletterChange",
        "newsletterSend", "newsletterAdmin" };

    private ServletContext _servletContext;
    private File _storageDir;
    private TinyContentRepository _repository;
    private UserSecurityHandlerStub _userSecurityHandler;
    private EjbUserService _userService;
    private StandardApplication _application;

    public void contextInitialized(ServletContextEvent event)
    {
        _servletContext = event.getServletContext();
        _storageDir = new File(getSetting(STORAGE_DIR_PARAM, null)).getAbsoluteFile();

        openRepository();
        // a client can't work without major configs and a root department: an empty storage gets them now
        try {
            if (!exists(rootDepartment())) {
                initData();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the initial content in " + _storageDir, e);
        }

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

        startClient();

        LOG.info("Content hub started over " + _storageDir);
    }

    /**
     * Starts the application with the CM client "cm_client" that the status servlet reports: a client of the
     * hub's own repository and user service.
     */
    private void startClient()
    {
        _application = new StandardApplication(ApplicationServletUtil.getApplicationName(_servletContext));
        try {
            DelegatingContentRepositoryClient repositoryClient =
                new DelegatingContentRepositoryClient(new ContentRepositoryClientDummy(_repository));
            HubUserServiceClient userServiceClient = new HubUserServiceClient(_userService);
            CmClientFacade cmClient = new CmClientFacade();
            cmClient.setContentRepositoryClient(repositoryClient);
            cmClient.setUserServiceClient(userServiceClient);
            _application.addApplicationComponent(repositoryClient);
            _application.addApplicationComponent(userServiceClient);
            _application.addApplicationComponent(cmClient);
        } catch (IllegalApplicationStateException e) {
            throw new IllegalStateException(e);
        }
        _application.init();
        ApplicationServletUtil.setApplication(_servletContext, _application);
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        if (_application != null) {
            _application.destroy();
        }
        closeRepository();
    }

    /**
     * Creates the repository and the user service over the storage directory and sets them in the servlet
     * context.
     */
    private synchronized void openRepository()
    {
        _storageDir.mkdirs();
        _repository = new TinyContentRepository(_storageDir.getPath());

        UserSecurityHandlerStub userSecurityHandler;
        try {
            userSecurityHandler = new UserSecurityHandlerStub(_storageDir, ADMIN,
                getSetting(ADMIN_LOGIN_PARAM, "sysadmin"), getSetting(ADMIN_PASSWORD_PARAM, null),
                new TinyUserDataFinder(_repository));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the users in " + _storageDir, e);
        }
        _userSecurityHandler = userSecurityHandler;
        _userService = new EjbUserService(userSecurityHandler);
        try {
            _repository.setWorkflowService(new WorkflowServiceStub(_storageDir, _repository.getContentService()));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the workflow states in " + _storageDir, e);
        }

        _servletContext.setAttribute(ServiceServletBase.CONTENT_REPO_ATTR, _repository);
        _servletContext.setAttribute(ServiceServletBase.BATCH_SERVICE_ATTR, _repository.getBatchService());
        _servletContext.setAttribute(ServiceServletBase.USER_SERVICE_ATTR, _userService);
    }

    /**
     * Creates what an empty storage needs and no importer can create, each unless it exists: the root
     * department (external id p.RootDepartment) with an ACL that gives the administrator the permissions of
     * every major, a major config 0.major for each handled major and 0.0 with the root department as default
     * security parent, the mother of all input templates (7.1, p.DefaultInputTemplate) and the
     * administrator's UserData (external id 98, unversioned as the user server makes a user's data: its settings
     * are written in place).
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
                getSetting(ADMIN_LOGIN_PARAM, "sysadmin"), getSetting(ADMIN_PASSWORD_PARAM, null)));
            createNewsLetterAcl();
            ContentTransferCommand cmd = createCommand(root.getMajor(), root.getMinor(), "p.RootDepartment");
            cmd.setAclId(new StdContentId(0, acl.getAclId().getAclIdInt()));
            commit(cmd, null, null);
        }
        for (MajorInfo major : majors) {
            if (!exists(new StdContentId(0, major.getId()))) {
                commit(createCommand(0, major.getId(), null), null, null);
            }
        }
        // the config that the GUI falls back to for a major without its own (PrePropertiesOperation)
        if (!exists(new StdContentId(0, 0))) {
            commit(createCommand(0, 0, null), null, null);
        }
        int templateMajor = _repository.getMajorService().getMajorByName("InputTemplate").getId();
        if (!exists(new StdContentId(templateMajor, 1))) {
            commit(createCommand(templateMajor, 1, "p.DefaultInputTemplate"), root, null);
        }
        if (cs.translateExternalId(ADMIN.getPrincipalIdString(), null) == null) {
            int userDataMajor = _repository.getMajorService().getMajorByName("UserData").getId();
            ContentTransferCommand cmd = cs.createNewContent(userDataMajor, false, 1, null);
            cmd.setExternalId(ADMIN.getPrincipalIdString());
            commit(cmd, root, getSetting(ADMIN_LOGIN_PARAM, "sysadmin"));
        }
    }

    /**
     * The newsletter server's global ACL, made right after the root department's: ACL 2, which
     * pear/NewsLetterServer.properties names as permission.aclId.
     */
    private void createNewsLetterAcl() throws Exception
    {
        AclInfo acl = _userSecurityHandler.createAcl(ADMIN);
        AclEntry entry = new AclEntry(ADMIN);
        for (String permission : NEWSLETTER_PERMISSIONS) {
            entry.addPermission(permission);
        }
        _userSecurityHandler.addAclEntry(acl.getAclId(), entry, _userSecurityHandler.login(
            getSetting(ADMIN_LOGIN_PARAM, "sysadmin"), getSetting(ADMIN_PASSWORD_PARAM, null)));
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
                getSetting(ADMIN_PASSWORD_PARAM, null), null));
            for (String systemContent : SYSTEM_CONTENT) {
                DispatchingDocumentImporter importer = new DispatchingDocumentImporter(cmServer);
                // the files that the content names are read beside it
                importer.setBaseUrl(getClass().getResource(systemContent));
                importer.importXML(getClass().getResourceAsStream(systemContent));
            }
        } finally {
            application.destroy();
        }
        setPropertiesTemplate();
    }

    /**
     * The admin GUI's properties view (PrePropertiesOperation) reads its input template from the major
     * configs (major 0, which clients don't write): each gets the imported p.IT.Properties; those of the content
     * majors are offered by the type select (OMajorSelect) of the database search and recently changed content.
     */
    private void setPropertiesTemplate() throws Exception
    {
        ContentService cs = _repository.getContentService();
        ContentId properties = cs.translateExternalId("p.IT.Properties", null);
        for (MajorInfo major : properties == null ? new MajorInfo[0] : _repository.getMajorService().getHandledMajors()) {
            ContentTransfer config = cs.getContent(new StdContentId(0, major.getId()), -1, -1L, null, null);
            ContentTransferCommand cmd = cs.createContentTransferUpdateCommand(config.getRealContentId(),
                config.getContentData(), true, null);
            ContentData data = cmd.copyContentData();
            data.setContentReference("dorvavia.Client", "propertiesTemplate", properties);
            if (CONTENT_MAJORS.contains(major.getName())) {
                data.setComponent("dorvavia.UI", "dbSearchView", "true");
                data.setComponent("dorvavia.UI", "recentView", "true");
            }
            cmd.setContentData(data);
            cmd.addToView(0);
            cmd.addToView(1);
            cs.commit(cmd, null, null);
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
     * Install with clearDb: empties the storage directory (contents, files and users) and starts over with an
     * empty storage (install's initData creates the initial content unless skipDbInit).
     */
    private synchronized void clearStorage()
    {
        _application.destroy();
        closeRepository();
        delete(_storageDir);
        openRepository();
        startClient();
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

    /** The hub's own user service as the user service client of its CM client. */
    private static class HubUserServiceClient extends ApplicationComponentImpl implements UserServiceClient
    {
        private final UserService _userService;

        HubUserServiceClient(UserService userService)
        {
            super(CmClientBase.DEFAULT_MODULE_NAME, "hubUserService", "Will not be able to serve when disconnected.");
            _userService = userService;
        }

        public UserService getUserService()
        {
            return _userService;
        }

        public void readConnectionProperties(ConnectionProperties connectionProperties)
        {
        }

        public ApplicationComponentControl getServiceControl()
        {
            return this;
        }

        protected void doInit()
        {
        }

        protected void doDestroy()
        {
        }

        protected void doConnect()
        {
            setConnected();
        }

        protected void doDisconnect()
        {
            setDisconnected();
        }

        protected void doStartServing()
        {
            setServing();
        }

        protected void doStopServing()
        {
            setNotServing();
        }

        protected boolean needConnectToServe()
        {
            return true;
        }
    }
}
