package com.dorvavia.cm.search.index.impl;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.EventProducer;
import com.dorvavia.cm.event.impl.EventDispatcherJMS;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.cm.search.index.RmiSearchClient;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.jms.JMSProvider;
import com.dorvavia.jms.impl.LoggingExceptionHandler;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.impl.ConfigReadMap;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.Naming;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerService;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The index server started from the shipped pear/IndexServer.properties (its event dispatcher over a
 * test broker, its RMI registry on a free port) keeps the shipped index configs' DefaultIndex: it rebuilds it with the
 * article committed before, indexes one announced by a commit event and one queued by id through
 * IndexServerTriggerServlet, answers RmiSearchClient, and after a restart catches up an article committed while it was
 * down; ContentIdIndexExtractor writes the ids of the index, ContentIdIndexImporter queues them again.
 */
public class IndexServerHubTest extends TestBase
{
    private static final String[] CONFIGS = { "IndexServer", "RemoteIndexServer", "IndexServerClient",
        "IndexServerRMIRegistry", "IndexServerMBeanServer", "HubCmClient", "HubConnectionProperties",
        "IndexServerImporter", "IndexServerRemote" };
    private static final String ARTICLE = "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata>"
        + "<contentid><major>Article</major><externalid>%s</externalid></contentid><input-template><externalid>"
        + "p.IT.IndexedArticle</externalid></input-template></metadata><component group=\"title\" name=\"value\">%s"
        + "</component></content></batch>";

    public static final String BROKER_URL = "srch1.brokerUrl";

    private HubServer hub;
    private BrokerService broker;
    private StandardApplication client;
    private PolicyCMServer cmServer;
    private RmiSearchClient searchClient;
    private Server indexServerWebApp;
    private String port;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        hub = new HubServer(new File(getTempDir(), "hub"));
        hub.start();
        client = new StandardApplication("srch-test");
        port = String.valueOf(freePort());
        cmServer = HubServer.login(hub.connect(client));
        new DispatchingDocumentImporter(cmServer).importXML(getClass().getResourceAsStream("/com/dorvavia/indexer/content.xml"));
        importArticle("srch1.before", "Zebra crossing");

        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:0");
        broker.start();
        System.setProperty(BROKER_URL, broker.getTransportConnectors().get(0).getPublishableConnectString());
    }

    @Override
    protected void tearDown() throws Exception
    {
        if (indexServerWebApp != null) {
            indexServerWebApp.stop();
        }
        client.destroy();
        broker.stop();
        hub.stop();
        System.clearProperty(BROKER_URL);
        super.tearDown();
    }

    public void testIndexesCaughtUpEventAndQueuedContentAndAnswersOverRmi() throws Exception
    {
        File dir = writeConfigs(getTempDir(), hub.getConnectionPropertiesUrl().toString(), port);
        String trigger = startIndexServer(dir) + "/trigger";
        // a new index is built by a rebuild, through the server bound under the name its clients look up
        rebuild(port);
        StandardApplication search = startSearchClient();
        try {
            ContentId before = find("zebra", 1).get(0);
            assertEquals(cmServer.findContentIdByExternalId(new ExternalContentId("srch1.before")).getContentId(), before.getContentId());

            // the hub's commit event for a new article
            importArticle("srch1.event", "Pelican crossing");
            EventDispatcherJMS events = new EventDispatcherJMS(new ConfigReadMap(readProperties(new File(dir, "EventDispatcher.properties"))),
                new BrokerProvider(null), new LoggingExceptionHandler(new ConfigReadMap(Collections.singletonMap("name", "events"))));
            events.start();
            EventProducer producer = events.createEventProducer();
            producer.start();
            producer.sendEvent(new CommitEvent(latest("srch1.event"), null, null));
            assertEquals(1, find("pelican", 1).size());
            events.stop();

            // an article the server was not told of, queued by id through IndexServerTriggerServlet
            importArticle("srch1.queued", "Puffin crossing");
            HttpURLConnection put = (HttpURLConnection) new URL(trigger).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.getOutputStream().write((latest("srch1.queued").getContentId().getContentIdString() + "\n").getBytes("UTF-8"));
            assertEquals("Queued 1 ids", readFully(put.getInputStream()));
            assertEquals(1, find("puffin", 1).size());

            // The ids of the index written to a file and queued again through the running server
            File out = new File(getTempDir(), "ids");
            out.mkdirs();
            ContentIdIndexExtractor.extractContentIdsFromIndex(new File(getTempDir(), "indexes/DefaultIndex"), out, null);
            File[] idFiles = out.listFiles();
            assertEquals(1, idFiles.length);
            assertEquals(4, ContentIdIndexExtractor.readContentIds(new FileInputStream(idFiles[0])).size()); // the root and 3 articles
            JavaMain importer = new JavaMain(getTempDir(), ContentIdIndexImporter.class.getName(), new String[0],
                new File(dir, "IndexServerImporter.properties").getPath(), idFiles[0].getPath(), "true");
            assertEquals(importer.run(""), 0, importer.exitValue());

            // restarted, it catches up what was committed while it was down
            indexServerWebApp.stop();
            importArticle("srch1.down", "Heron crossing");
            startIndexServer(dir);
            search.destroy();
            search = startSearchClient();
            assertEquals(1, find("heron", 1).size());
        } finally {
            search.destroy();
        }
    }

    private StandardApplication startSearchClient() throws Exception
    {
        StandardApplication search = new StandardApplication("search");
        searchClient = new RmiSearchClient();
        searchClient.setRmiEnvironment(new RmiEnvironment("rmi://localhost:" + port));
        search.addApplicationComponent(searchClient);
        search.init();
        return search;
    }

    private String startIndexServer(File dir) throws Exception
    {
        indexServerWebApp = startWebApp(getTempDir(), dir);
        return "http://localhost:" + ((ServerConnector) indexServerWebApp.getConnectors()[0]).getLocalPort() + "/index-server";
    }

    /**
     * Writes start.sh's configuration of the index server into tempDir/pear: its RMI registry on port, its indexes in
     * tempDir/indexes, the hub of connectionPropertiesUrl and its events from the test's broker (BrokerProvider).
     */
    public static File writeConfigs(File tempDir, String connectionPropertiesUrl, String port) throws Exception
    {
        File dir = new File(tempDir, "pear");
        for (String config : CONFIGS) {
            writeFile(new File(dir, config + ".properties"), readResource("pear/" + config + ".properties")
                .replace("8050", port).replace("target/searchindexes", new File(tempDir, "indexes").getPath())
                .replace("http://localhost:8040/connection.properties", connectionPropertiesUrl));
        }
        writeFile(new File(dir, "EventDispatcher.properties"), "dorvavia.config.localName=" + EventDispatcherJMS.class.getName()
            + "\nconfig.name=EventDispatcher\nconfig.package=ROOT\nconfig.connectionFactoryName=TopicConnectionFactory\n"
            + "config.destinationName=cmEvents\nconfig.persistent=false\n"
            + "ref.dorvavia.config.JMSProvider=JMSProvider\nref.dorvavia.config.ExceptionHandler=ExceptionHandler\n");
        writeFile(new File(dir, "JMSProvider.properties"), "dorvavia.config.localName=" + BrokerProvider.class.getName() + "\n");
        writeFile(new File(dir, "ExceptionHandler.properties"),
            "dorvavia.config.localName=com.dorvavia.jms.impl.LoggingExceptionHandler\nconfig.name=events\nconfig.package=ROOT\n");
        return dir;
    }

    /** Starts the index server's web application with the configuration in dir. */
    public static Server startWebApp(File tempDir, File dir) throws Exception
    {
        File override = writeFile(new File(tempDir, "override-web.xml"), "<web-app><context-param><param-name>"
            + "dorvavia.config</param-name><param-value>" + new File(dir, "IndexServer.properties").getAbsolutePath()
            + "</param-value></context-param></web-app>");
        Server server = new Server(0);
        WebAppContext webapp = new WebAppContext(new File(System.getProperty("basedir", "."), "src/main/webapp/index-server")
            .getPath(), "/index-server");
        webapp.addOverrideDescriptor(override.getPath());
        // its own class loader, as in the container: a restart starts with fresh PEAR state
        webapp.setExtraClasspath(IndexServerImpl.class.getProtectionDomain().getCodeSource().getLocation().getPath() + ","
            + BrokerProvider.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        return server;
    }

    /** Rebuilds DefaultIndex through the server bound in the registry on port, once it no longer catches up. */
    public static void rebuild(String port) throws Exception
    {
        IndexServer indexServer = (IndexServer) Naming.lookup("rmi://localhost:" + port + "/" + IndexServer.INDEX_SERVER_RMI_NAME);
        for (int i = 0; i < 100 && indexServer.isPaused(); i++) {
            Thread.sleep(100); // read-only while it catches up
        }
        indexServer.rebuild("DefaultIndex");
    }

    private VersionedContentId latest(String externalId) throws Exception
    {
        return cmServer.findContentIdByExternalId(new ExternalContentId(externalId)).getLatestCommittedVersionId();
    }

    private static Map<String, String> readProperties(File file) throws Exception
    {
        Properties properties = new Properties();
        properties.load(new FileInputStream(file));
        Map<String, String> config = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith("config.")) {
                config.put(name.substring("config.".length()), properties.getProperty(name));
            }
        }
        return config;
    }

    private List<ContentId> find(String word, int count) throws Exception
    {
        List<ContentId> found = null;
        for (int i = 0; i < 300; i++) {
            try {
                found = searchClient.getRemoteSearchService("DefaultIndex")
                    .search(new TermQuery(new Term("text", word)), null, null).getContentIds();
                if (found.size() >= count) {
                    return found;
                }
            } catch (Exception notYet) {
                // the server binds its search service once the index is set up
            }
            Thread.sleep(100);
        }
        fail("'" + word + "' not found in DefaultIndex: " + found);
        return null;
    }

    private void importArticle(String externalId, String title) throws Exception
    {
        new DispatchingDocumentImporter(cmServer).importXML(
            new ByteArrayInputStream(String.format(ARTICLE, externalId, title).getBytes("UTF-8")));
    }

    /** The test's broker as the JMS provider of the index server's event dispatcher (loaded in its web application). */
    public static class BrokerProvider implements JMSProvider
    {
        public BrokerProvider(ConfigRead config)
        {
        }

        public Context getContext() throws javax.naming.NamingException
        {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
            env.put(Context.PROVIDER_URL, System.getProperty(BROKER_URL));
            env.put("trustAllPackages", "true");
            env.put("topic.cmEvents", "cm.events");
            return new InitialContext(env);
        }
    }
}
