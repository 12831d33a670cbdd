/*
 * Starts a hub whose commit-event broker listens on a free port, plus the dorvavia web
 * application, and copies the PEAR property files with their default ports and URLs pointed at
 * them. The first test launches the XMLServer through ApplicationFactory as a separate process,
 * drops files into its watched directories, waits for each file to disappear, and reads the commit
 * XML written to xmlserver-commits before checking the hub's content. The export tests run the
 * ExportForUpdate and ExportAsTemplate mains as processes against HubClient.properties. The JMS
 * test publishes through JMSDriver with the publish channel's config and reads the message back.
 */
package com.dorvavia.cm.xml.server;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.cm.xml.io.ExportAsTemplate;
import com.dorvavia.cm.xml.io.ExportForUpdate;
import com.dorvavia.cm.xml.server.driver.JMSDriver;
import com.dorvavia.jms.impl.JMSTopicConnection;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.impl.ConfigReadMap;
import com.dorvavia.service.cm.remote.http.CommitEventServletContextListener;
import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.jms.DeliveryMode;
import javax.jms.TopicSubscriber;

/**
 * The XML server and the export mains, started as a user starts them with the shipped PEAR configs (copied, naming
 * this test's hub, its event broker, the dorvavia web application and a free RMI port): XMLServer
 * (ApplicationFactory main) imports a file put in each of its watched directories (directly, as a jar, by
 * HTTP and by JMS) and writes each commit event of the hub as XML; ExportForUpdate and ExportAsTemplate main
 * export what it imported.
 */
public class XMLServerHubTest extends TestBase
{
    /**
     * Each name is copied from the resource pear/<name>.properties into the pear directory in
     * setUp.
     */
    private static final String[] CONFIGS = { "XMLServer", "XMLImportChannel", "HubClient", "HubCmClient",
        "HubConnectionProperties", "MBeanServer", "RMIRegistry", "HubEventClient", "EventDispatcher", "ActiveMQJMS",
        "EventExceptionHandler", "XMLJarChannel", "XMLJarInput", "XMLHttpChannel", "XMLHttpInput", "XMLCommitChannel",
        "XMLEventChannel", "XMLPublishChannel", "XMLServerMBeanServer", "XMLServerRMIRegistry" };
    /**
     * Created under the temp dir before the server starts; the test writes into the first four and
     * reads the commit files from xmlserver-commits.
     */
    private static final String[] DIRECTORIES = { "xmlserver-in", "xmlserver-jars", "xmlserver-http", "xmlserver-jms",
        "xmlserver-commits" };
    // the batch names the user it imports as
    private static final String ARTICLE = "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\" username=\"sysadmin\""
        + " password=\"sysadmin\"><content><metadata>"
        + "<contentid><major>Article</major><externalid>xs.article</externalid></contentid><input-template>"
        + "<externalid>p.DefaultInputTemplate</externalid></input-template></metadata>"
        + "<component group=\"test\" name=\"text\">from the xml server</component></content></batch>";

    private HubServer hub;
    private DorvaviaWebApp webApp;
    private File pear;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // One free port replaces both 8049 and 8052 in the configs; the second is the event
        // broker's port.
        String port = String.valueOf(freePort());
        String brokerPort = String.valueOf(freePort());
        hub = new HubServer(getTempDir());
        // The broker URL is a system property only while the hub starts and is cleared in finally
        // even if start fails, so nothing started later in this JVM sees it.
        System.setProperty(CommitEventServletContextListener.BROKER_URL_PARAM, "tcp://localhost:" + brokerPort);
        try {
            hub.start();
        } finally {
            System.clearProperty(CommitEventServletContextListener.BROKER_URL_PARAM);
        }
        webApp = new DorvaviaWebApp(new File(getTempDir(), "dorvavia"));
        String webUrl = webApp.start(hub, "");
        pear = new File(getTempDir(), "pear");
        for (String config : CONFIGS) {
            // Replacements: 8049 and 8052 become port, the default connection properties URL
            // becomes the hub's, 61616 becomes brokerPort, and the default web application URL
            // becomes webUrl.
            writeFile(new File(pear, config + ".properties"), readResource("pear/" + config + ".properties")
                .replace("8049", port).replace("8052", port)
                .replace("http://localhost:8040/connection.properties", hub.getConnectionPropertiesUrl().toString())
                .replace("61616", brokerPort).replace("http://localhost:8080/dorvavia", webUrl));
        }
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The hub is stopped and the base teardown runs even when stopping the web application
        // throws.
        try {
            webApp.stop();
        } finally {
            hub.stop();
            super.tearDown();
        }
    }

    public void testFilesPutInTheWatchedDirectoriesAreImportedAndTheCommitsWritten() throws Exception
    {
        for (String directory : DIRECTORIES) {
            new File(getTempDir(), directory).mkdirs();
        }
        File in = new File(getTempDir(), "xmlserver-in");
        writeFile(new File(getTempDir(), "logging.properties"), readResource("pear/logging.properties"));
        // The JVM options point logging at the copied logging.properties and the security policy
        // at the pear.policy resource; start launches the server, which keeps running until it is
        // destroyed in the finally below.
        JavaMain server = new JavaMain(getTempDir(), ApplicationFactory.class.getName(), new String[] {
            "-Djava.util.logging.config.file=logging.properties",
            "-Djava.security.policy=" + getClass().getClassLoader().getResource("pear/pear.policy") },
            new File(pear, "XMLServer.properties").getPath()).start();
        try {
            // the directory channel's article, again until the commit channel has subscribed to the hub's events
            for (int i = 0; i < 20 && !commits().contains(">xs.article<"); i++) {
                waitForImport(writeFile(new File(in, "article.xml"), ARTICLE));
                Thread.sleep(2000);
            }
            // Writes xmlserver-jars/jar.jar holding the article as xs.jar.
            waitForImport(writeJar("xmlserver-jars", "jar"));
            waitForImport(writeFile(new File(getTempDir(), "xmlserver-http/http.xml"), ARTICLE.replace("xs.article", "xs.http")));
            waitForImport(writeFile(new File(getTempDir(), "xmlserver-jms/jms.xml"), ARTICLE.replace("xs.article", "xs.jms")));
            // Waits up to 300 × 100 ms = 30 s for the last commit, xs.jms, to appear.
            for (int i = 0; i < 300 && !commits().contains(">xs.jms<"); i++) {
                Thread.sleep(100);
            }
            for (String externalId : new String[] { "xs.article", "xs.jar", "xs.http", "xs.jms" }) {
                // Surrounding the id with > and < matches it only as whole element text, so xs.jar
                // does not match inside a longer id.
                assertTrue(externalId + " in " + commits(), commits().contains(">" + externalId + "<"));
            }
        } finally {
            // Waiting after destroy ensures the process has ended before the hub is queried and
            // later stopped.
            server.getProcess().destroy();
            server.getProcess().waitFor();
        }
        // Runs the checks with a client of the hub after the server is gone; the lambda returns
        // null because withClient needs a result.
        hub.withClient(cmServer -> {
            for (String externalId : new String[] { "xs.article", "xs.jar", "xs.http", "xs.jms" }) {
                assertEquals("from the xml server",
                    cmServer.getContent(new ExternalContentId(externalId)).getComponent("test", "text"));
            }
            return null;
        });
    }

    public void testExportMainsExportWhatWasImported() throws Exception
    {
        hub.withClient(cmServer -> {
            // Imports directly, without the XML server, as the user the batch names.
            new DispatchingDocumentImporter(cmServer).importXML(ARTICLE);
            return null;
        });
        String config = new File(pear, "HubClient.properties").getPath();
        // Arguments: the client config, user name, password, the content as
        // "externalid:xs.article", and the output file; the relative name is found under the temp
        // dir by the checks below.
        String out = new JavaMain(getTempDir(), ExportForUpdate.class.getName(), new String[0], config, "sysadmin",
            "sysadmin", "externalid:xs.article", "update.xml").run("");
        assertTrue(out, new File(getTempDir(), "update.xml.exported").exists());
        assertTrue(readFully(new FileInputStream(new File(getTempDir(), "update.xml.exported"))).contains("xs.article "));
        assertTrue(readFully(new FileInputStream(new File(getTempDir(), "update.xml"))).contains("from the xml server"));
        // The fifth argument, "copy.", is the prefix put before the exported external ids.
        JavaMain template = new JavaMain(getTempDir(), ExportAsTemplate.class.getName(), new String[0], config, "sysadmin",
            "sysadmin", "externalid:xs.article", "template.xml", "copy.");
        out = template.run("");
        assertEquals(out, 0, template.exitValue());
        assertTrue(readFully(new FileInputStream(new File(getTempDir(), "template.xml"))).contains("copy.xs.article"));
    }

    public void testAFailedExportForUpdateExitsWithAnError() throws Exception
    {
        // xs.missing is never imported in this test, so the export cannot find the content and
        // must exit with 1.
        JavaMain export = new JavaMain(getTempDir(), ExportForUpdate.class.getName(), new String[0],
            new File(pear, "HubClient.properties").getPath(), "sysadmin", "sysadmin", "externalid:xs.missing", "update.xml");
        String out = export.run("");
        assertEquals(out, 1, export.exitValue());
    }

    /** The JMS channel's messages are published non-persistent, as its driver makes them. */
    public void testTheJmsChannelPublishesNonPersistentMessages() throws Exception
    {
        Properties channel = new Properties();
        channel.load(new FileInputStream(new File(pear, "XMLPublishChannel.properties")));
        // The listener and the driver get the same "config" subtree, so they use the same topic.
        ConfigRead config = new ConfigReadMap(channel).getSubConfig("config");
        JMSTopicConnection listener = new JMSTopicConnection(config);
        listener.connect();
        try {
            // The subscriber exists and the connection is started before publishing, because a
            // non-durable topic subscriber only receives messages published after it is created.
            TopicSubscriber subscriber = listener.createSubscriber(listener.getTopic(config.getString("topicName")));
            listener.start();
            // For this publish the driver's handleResult must return false.
            assertFalse(new JMSDriver(config).handleResult(ARTICLE));
            // receive waits at most 10 s; if nothing arrives it returns null and the chained call
            // fails.
            assertEquals(DeliveryMode.NON_PERSISTENT, subscriber.receive(10000).getJMSDeliveryMode());
        } finally {
            listener.disconnect();
        }
    }

    private void waitForImport(File file) throws Exception
    {
        // Polls up to 600 × 100 ms = 60 s for the server to take the file away.
        for (int i = 0; i < 600 && file.exists(); i++) {
            Thread.sleep(100);
        }
        // Fails if the file is still there or was renamed as failed (article.xml to
        // article.xml.err, jar.jar to jar.err.jar); the message includes pear.log.
        assertFalse(file + ": " + readFully(new FileInputStream(new File(getTempDir(), "pear.log"))),
            file.exists() || new File(file.getPath().replace(".xml", ".xml.err").replace(".jar", ".err.jar")).exists());
    }

    private String commits() throws Exception
    {
        String commits = "";
        // listFiles gives no guaranteed order, so callers only test whether the concatenated text
        // contains an id.
        for (File commit : new File(getTempDir(), "xmlserver-commits").listFiles()) {
            commits += readFully(new FileInputStream(commit));
        }
        return commits;
    }

    private File writeJar(String directory, String name) throws Exception
    {
        // Unlike the importer test's jar, this one has no manifest.
        File jar = new File(getTempDir(), directory + "/" + name + ".jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            out.putNextEntry(new JarEntry("content.xml"));
            // the channel imports as its configured user
            out.write(ARTICLE.replace("xs.article", "xs." + name).replace(" username=\"sysadmin\" password=\"sysadmin\"", "")
                .getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return jar;
    }
}
