package com.dorvavia.test.common;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.service.cm.remote.http.ContentHubServletContextListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The content hub (the main web.xml) in an in-process Jetty on a free port, storing in dir/storage;
 * "/" serves a connection.properties naming it.
 */
public class HubServer
{
    public static final String HUB_WEBAPP_DIR = "src/main/webapp/content-hub";

    private final File _dir;
    private Server _server;
    private String _previousStorageDir;

    public HubServer(File dir)
    {
        _dir = dir;
    }

    public void start() throws Exception
    {
        // Jetty logs through slf4j when found, and the slf4j 1.5 on the class path is too old for it
        if (System.getProperty("org.eclipse.jetty.util.log.class") == null) {
            System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.JavaUtilLog");
        }
        // the listener takes the storage directory from this system property before web.xml
        _previousStorageDir = System.setProperty(ContentHubServletContextListener.STORAGE_DIR_PARAM,
            new File(_dir, "storage").getAbsolutePath());

        WebAppContext hub = new WebAppContext(new File(System.getProperty("basedir", "."), HUB_WEBAPP_DIR).getPath(),
            "/content-hub");
        hub.setThrowUnavailableOnStartupException(true);
        File root = new File(_dir, "root");
        root.mkdirs();
        WebAppContext rootContext = new WebAppContext(root.getPath(), "/");

        _server = new Server(0);
        _server.setHandler(new ContextHandlerCollection(hub, rootContext));
        _server.start();
        // the hub's own connection.properties, for the content import of an install
        hub.setInitParameter("p.connectionPropertiesUrl", getConnectionPropertiesUrl().toString());

        OutputStream out = new FileOutputStream(new File(root, "connection.properties"));
        try {
            out.write(("connectionPropertiesVersion=1\ncm.httpEnvironment.serviceUrl=" + getContentHubUrl() + "\n")
                .getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public int getPort()
    {
        return ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
    }

    public String getContentHubUrl()
    {
        return "http://localhost:" + getPort() + "/content-hub";
    }

    public URL getConnectionPropertiesUrl() throws Exception
    {
        return new URL("http://localhost:" + getPort() + "/connection.properties");
    }

    /**
     * What a test does with the hub's content through a client of its own.
     */
    public interface Check<T>
    {
        T run(PolicyCMServer cmServer) throws Exception;
    }

    /**
     * Runs check with the policy CM server of a client of its own of this hub, logged in as sysadmin; the
     * client's application is destroyed after it.
     */
    public <T> T withClient(Check<T> check) throws Exception
    {
        StandardApplication application = new StandardApplication("check");
        try {
            return check.run(login(connect(application)));
        } finally {
            application.destroy();
        }
    }

    /**
     * A CM client of this hub added to application, which is then initialized (its caller destroys it).
     */
    public CmClient connect(StandardApplication application) throws Exception
    {
        ConnectionProperties connectionProperties = new ConnectionProperties(getConnectionPropertiesUrl());
        CmClient client = (CmClient) HttpCmClientHelper.createAndAddToApplication(application, connectionProperties);
        application.readConnectionProperties(connectionProperties);
        application.init();
        return client;
    }

    /**
     * The client's policy CM server with sysadmin logged in as its caller.
     */
    public static PolicyCMServer login(CmClient client) throws Exception
    {
        PolicyCMServer cmServer = client.getPolicyCMServer();
        cmServer.setCurrentCaller(client.getUserServer().loginAndMerge("sysadmin", "sysadmin", null));
        return cmServer;
    }

    /**
     * Imports the resources (content XML) in order through cmServer, as db-install imports its files, each pair of
     * replacements (from, to) made in their text.
     */
    public static void importContent(PolicyCMServer cmServer, String[] resources, String... replacements) throws Exception
    {
        for (String resource : resources) {
            String content = TestBase.readFully(HubServer.class.getResourceAsStream(resource));
            for (int i = 0; i < replacements.length; i += 2) {
                content = content.replace(replacements[i], replacements[i + 1]);
            }
            DispatchingDocumentImporter importer = new DispatchingDocumentImporter(cmServer);
            importer.setBaseUrl(HubServer.class.getResource(resource));
            importer.importXML(new ByteArrayInputStream(content.getBytes("UTF-8")));
        }
    }

    public void stop() throws Exception
    {
        try {
            if (_server != null) {
                _server.stop();
            }
        } finally {
            if (_previousStorageDir == null) {
                System.clearProperty(ContentHubServletContextListener.STORAGE_DIR_PARAM);
            } else {
                System.setProperty(ContentHubServletContextListener.STORAGE_DIR_PARAM, _previousStorageDir);
            }
        }
    }
}
