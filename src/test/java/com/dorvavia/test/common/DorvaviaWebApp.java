package com.dorvavia.test.common;

import com.dorvavia.cm.app.servlet.DorvaviaServletContextListener;

import bsh.Interpreter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The dorvavia web application (its web.xml, so DorvaviaServletContextListener starts the application) in an
 * in-process Jetty against the hub's connection.properties. As in a container, the project's classes load in the
 * web application's own class loader, so each start has fresh static state (stopping stops static timers). The
 * client's disk cache goes under dir; overrideXml (web-app elements) is added to web.xml.
 */
public class DorvaviaWebApp
{
    public static final String WEBAPP_DIR = "src/main/webapp/dorvavia";

    private final File _dir;
    private final String _webappDir;
    private final String _contextPath;
    private final int _port;
    private Server _server;
    private HubServer _hub;

    private boolean _parentLoaderPriority;

    public DorvaviaWebApp(File dir)
    {
        this(dir, WEBAPP_DIR, "/dorvavia", 0);
    }

    /**
     * Another web application of the program (its JSPs compiled by Jasper) at the context path, on
     * the port (0: a free one).
     */
    public DorvaviaWebApp(File dir, String webappDir, String contextPath, int port)
    {
        _dir = dir;
        _webappDir = webappDir;
        _contextPath = contextPath;
        _port = port;
    }

    /**
     * One class loader for the project's classes, as start.sh's jetty-runner has: the AJAX bridge (json-rpc, a
     * library of the container's class path) loads the events that it unmarshals by name. The web application's
     * static state is then shared with the hub's in this JVM.
     */
    public void setParentLoaderPriority(boolean parentLoaderPriority)
    {
        _parentLoaderPriority = parentLoaderPriority;
    }

    /**
     * Starts the web application against the hub and returns its URL, such as http://localhost:port/dorvavia.
     */
    public String start(HubServer hub, String overrideXml) throws Exception
    {
        _dir.mkdirs();
        File override = new File(_dir, "override-web.xml");
        OutputStream out = new FileOutputStream(override);
        try {
            out.write(("<web-app><context-param><param-name>p.connectionPropertiesUrl</param-name><param-value>"
                + hub.getConnectionPropertiesUrl() + "</param-value></context-param>" + overrideXml + "</web-app>")
                .getBytes("UTF-8"));
        } finally {
            out.close();
        }
        System.setProperty("clientCacheBaseDir", new File(_dir, "cache").getPath());

        WebAppContext webapp = new WebAppContext(new File(System.getProperty("basedir", "."), _webappDir).getPath(),
            _contextPath);
        webapp.addOverrideDescriptor(override.getPath());
        // BeanShell too, so that the scripts' classes resolve the web application's own classes
        webapp.setExtraClasspath(DorvaviaServletContextListener.class.getProtectionDomain().getCodeSource()
            .getLocation().getPath() + ";" + Interpreter.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        webapp.setThrowUnavailableOnStartupException(true);
        webapp.setParentLoaderPriority(_parentLoaderPriority);
        _server = new Server(_port);
        // JSP: Jasper's initializer and the JSTL tags, found in the container's jars
        Configuration.ClassList.setServerDefault(_server).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
            ".*/(apache-jsp|standard)-[^/]*\\.jar$");
        _server.setHandler(webapp);
        _server.start();
        return "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort()
            + ("/".equals(_contextPath) ? "" : _contextPath);
    }

    /**
     * Starts a hub of its own (under dir/hub) and the web application over it; stop() stops both.
     */
    public String start(String overrideXml) throws Exception
    {
        _hub = new HubServer(new File(_dir, "hub"));
        _hub.start();
        return start(_hub, overrideXml);
    }

    public void stop() throws Exception
    {
        try {
            if (_server != null) {
                _server.stop();
            }
        } finally {
            System.clearProperty("clientCacheBaseDir");
            if (_hub != null) {
                _hub.stop();
            }
        }
    }
}
