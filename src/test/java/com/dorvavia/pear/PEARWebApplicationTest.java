/*
 * Writes a minimal web.xml for each case into the temp dir and starts that web application in
 * Jetty, mostly inside a child JVM running Launcher, whose printed output the tests then search.
 * The PEAR listener case boots the copied boot config named by a context parameter. The first
 * legacy listener case starts a HubServer and passes its connection properties URL, so Launcher
 * puts a StandardApplication into the servlet context before Jetty starts. The last case starts
 * Jetty in this JVM with the legacy listener and no application, and expects startup to fail.
 */
package com.dorvavia.pear;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.CmClientBase;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.UserServerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * PEARServletContextListener and LegacyCompatibilityServletContextListener in a web application in Jetty; the
 * application runs in a JVM of its own (Launcher), as ApplicationFactory holds one application per JVM.
 */
public class PEARWebApplicationTest extends TestBase
{
    /**
     * This is a web.xml listener element; %s takes the listener's class name.
     */
    private static final String LISTENER = "<listener><listener-class>%s</listener-class></listener>";

    public void testPEARServletContextListenerBootsAndStopsTheContainer() throws Exception
    {
        // The boot config goes under WEB-INF/pear, matching the relative path pear/pear.properties
        // given in the dorvavia.config parameter.
        ApplicationFactoryTest.copyBootConfig(new File(getTempDir(), "webapp/WEB-INF/pear"));
        webXml("<context-param><param-name>dorvavia.config</param-name><param-value>pear/pear.properties</param-value></context-param>"
            + String.format(LISTENER, PEARServletContextListener.class.getName()));

        String out = launch();
        // The listener must have booted a PEARContainer application named pear, started it, and
        // stopped it when Launcher stopped Jetty.
        assertTrue(out, out.contains("application: pear@" + com.dorvavia.pear.impl.PEARContainer.class.getName()));
        assertTrue(out, out.contains("Pear started"));
        assertTrue(out, out.contains("Pear stopped"));
    }

    public void testLegacyCompatibilityServletContextListenerGivesTheHubClientAsCmClient() throws Exception
    {
        webXml(String.format(LISTENER, LegacyCompatibilityServletContextListener.class.getName()));
        HubServer hub = new HubServer(new File(getTempDir(), "hub"));
        hub.start();
        try {
            // The hub's connection properties URL becomes Launcher's second argument.
            String out = launch(hub.getConnectionPropertiesUrl().toString());
            assertTrue(out, out.contains("application: [Legacy application: name=pear-web]"));
            assertTrue(out, out.contains("CmClient is the hub client: true"));
            // Launcher runs UserServerFactory's main, which prints the text after "user server
            // status: ".
            assertTrue(out, out.contains("user server status: PEARCachingUserServer\nuserCache: size/soft="));
        } finally {
            hub.stop();
        }
    }

    public void testLegacyCompatibilityServletContextListenerNeedsTheApplication() throws Exception
    {
        webXml(String.format(LISTENER, LegacyCompatibilityServletContextListener.class.getName()));
        Server server = new Server(0);
        WebAppContext webapp = new WebAppContext(new File(getTempDir(), "webapp").getPath(), "/pear");
        // This makes a listener's startup exception propagate out of server.start() instead of
        // only marking the context unavailable.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        try {
            server.start();
            fail();
        } catch (RuntimeException e) {
            // No application is stored under the name set by p.applicationName, so the legacy
            // listener must refuse with "Application not found".
            assertTrue(e.getMessage(), e.getMessage().startsWith("Application not found"));
        } finally {
            // stop runs in finally, whether start failed as expected or succeeded.
            server.stop();
        }
    }

    private void webXml(String body) throws Exception
    {
        File file = new File(getTempDir(), "webapp/WEB-INF/web.xml");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Every web.xml carries the p.applicationName context parameter "pear-web", the same
        // attribute name under which Launcher stores the application.
        out.write(("<web-app><context-param><param-name>p.applicationName</param-name><param-value>pear-web</param-value>"
            + "</context-param>" + body + "</web-app>").getBytes("UTF-8"));
        out.close();
    }

    private String launch(String... connectionPropertiesUrl) throws Exception
    {
        // args[0] is the web application dir, followed by the optional connection properties URL.
        // A call with no URL gives one argument, so Launcher creates no application.
        String[] args = new String[connectionPropertiesUrl.length + 1];
        args[0] = new File(getTempDir(), "webapp").getPath();
        System.arraycopy(connectionPropertiesUrl, 0, args, 1, connectionPropertiesUrl.length);
        return new JavaMain(getTempDir(), Launcher.class.getName(), new String[0], args).run("");
    }

    /**
     * Starts the web application (args[0]) in Jetty, with the application of a connection properties URL
     * (args[1], optional) in its servlet context, prints the PEAR application and stops.
     */
    public static class Launcher
    {
        public static void main(String[] args) throws Exception
        {
            // Context path /pear. Unavailable-on-startup exceptions are thrown, so a listener
            // failure ends main with an exception.
            WebAppContext webapp = new WebAppContext(args[0], "/pear");
            webapp.setThrowUnavailableOnStartupException(true);
            StandardApplication application = null;
            CmClientBase cmClient = null;
            if (args.length > 1) {
                // The application is built, connected to the hub and initialised before Jetty
                // starts, since the legacy listener looks it up during startup (see the last
                // test).
                application = new StandardApplication("pear-web");
                ConnectionProperties connectionProperties = new ConnectionProperties(new URL(args[1]));
                // The returned client is kept so it can be compared with the one the PEAR
                // application hands out.
                cmClient = HttpCmClientHelper.createAndAddToApplication(application, connectionProperties);
                application.readConnectionProperties(connectionProperties);
                application.init();
                webapp.setAttribute("pear-web", application);
            }
            // Port 0 lets Jetty pick a free port.
            Server server = new Server(0);
            server.setHandler(webapp);
            server.start();
            // This reads the application that the listener created in this JVM through
            // ApplicationFactory.
            Application pear = ApplicationFactory.getApplication();
            System.out.println("application: " + pear);
            if (cmClient != null) {
                // This is an identity comparison: it is true only if the PEAR application returns
                // the very client added to the hub application.
                System.out.println("CmClient is the hub client: " + (((DorvaviaApplication) pear).getCmClient() == cmClient));
                System.out.print("user server status: ");
                UserServerFactory.main(new String[0]);
            }
            // Jetty is stopped, and its listeners with it, before the hub application is
            // destroyed.
            server.stop();
            if (application != null) {
                application.destroy();
            }
            // System.exit ends the JVM even if threads started by Jetty or the application are
            // still running.
            System.exit(0);
        }
    }
}
