package com.dorvavia.test.common;

import com.dorvavia.cm.app.servlet.DorvaviaServletContextListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The dorvavia web application (its web.xml, so DorvaviaServletContextListener starts the application) in an
 * in-process Jetty against the hub's connection.properties. As in a container, the project's classes load in the
 * web application's own class loader, so each start has fresh static state (stopping stops static timers). The
 * client's disk cache goes under dir; overrideXml (web-app elements) is added to web.xml.
 */
public class DorvaviaWebApp
{
    public static final String WEBAPP_DIR = "002_dorvavia/src/main/webapp/dorvavia";

    private final File _dir;
    private Server _server;

    public DorvaviaWebApp(File dir)
    {
        _dir = dir;
    }

    /**
     * Returns the web application's URL, http://localhost:port/dorvavia.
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

        WebAppContext webapp = new WebAppContext(new File(System.getProperty("basedir", "."), WEBAPP_DIR).getPath(),
            "/dorvavia");
        webapp.addOverrideDescriptor(override.getPath());
        webapp.setExtraClasspath(DorvaviaServletContextListener.class.getProtectionDomain().getCodeSource()
            .getLocation().getPath());
        webapp.setThrowUnavailableOnStartupException(true);
        _server = new Server(0);
        _server.setHandler(webapp);
        _server.start();
        return "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + "/dorvavia";
    }

    public void stop() throws Exception
    {
        try {
            if (_server != null) {
                _server.stop();
            }
        } finally {
            System.clearProperty("clientCacheBaseDir");
        }
    }
}
