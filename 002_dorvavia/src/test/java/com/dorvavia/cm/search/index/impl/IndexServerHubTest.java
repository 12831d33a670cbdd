package com.dorvavia.cm.search.index.impl;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.EventProducer;
import com.dorvavia.cm.event.impl.EventDispatcherJMS;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.cm.search.index.RmiSearchClient;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.jms.JMSProvider;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerService;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * SRCH-1, SRCH-2: the index server started from the shipped pear/IndexServer.properties (its event dispatcher over a
 * test broker, its RMI registry on a free port) indexes the shipped index configs' DefaultIndex: it catches up an
 * article committed before it started, indexes one announced by a commit event and one queued by id through IndexServerTriggerServlet, and answers
 * RmiSearchClient; ContentIdIndexExtractor writes the ids of the index, ContentIdIndexImporter queues them again.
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

    static String brokerUrl;

    private HubServer hub;
    private BrokerService broker;
    private StandardApplication client;
    private PolicyCMServer cmServer;
    private RmiSearchClient searchClient;
    private String port;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        hub = new HubServer(new File(getTempDir(), "hub"));
        hub.start();
        client = new StandardApplication("srch-test");
        ConnectionProperties connectionProperties = new ConnectionProperties(hub.getConnectionPropertiesUrl());
        CmClient cmClient = (CmClient) HttpCmClientHelper.createAndAddToApplication(client, connectionProperties);
        ServerSocket socket = new ServerSocket(0);
        port = String.valueOf(socket.getLocalPort());
        socket.close();
        client.readConnectionProperties(connectionProperties);
        client.init();
        cmServer = cmClient.getPolicyCMServer();
        cmServer.setCurrentCaller(cmClient.getUserServer().loginAndMerge("sysadmin", "sysadmin", null));
        new DispatchingDocumentImporter(cmServer).importXML(getClass().getResourceAsStream("/com/dorvavia/indexer/content.xml"));
        importArticle("srch1.before", "Zebra crossing");

        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:0");
        broker.start();
        brokerUrl = broker.getTransportConnectors().get(0).getPublishableConnectString();
    }

    @Override
    protected void tearDown() throws Exception
    {
        ApplicationFactory.stop();
        client.destroy();
        broker.stop();
        hub.stop();
        super.tearDown();
    }

    public void testIndexesCaughtUpEventAndQueuedContentAndAnswersOverRmi() throws Exception
    {
        File dir = new File(getTempDir(), "pear");
        for (String config : CONFIGS) {
            writeFile(new File(dir, config + ".properties"), readResource("pear/" + config + ".properties")
                .replace("8050", port).replace("target/searchindexes", new File(getTempDir(), "indexes").getPath())
                .replace("http://localhost:8040/connection.properties", hub.getConnectionPropertiesUrl().toString()));
        }
        writeFile(new File(dir, "EventDispatcher.properties"), "dorvavia.config.localName=" + EventDispatcherJMS.class.getName()
            + "\nconfig.name=EventDispatcher\nconfig.package=ROOT\nconfig.connectionFactoryName=TopicConnectionFactory\nconfig.destinationName=cmEvents\nconfig.persistent=false\n"
            + "ref.dorvavia.config.JMSProvider=JMSProvider\nref.dorvavia.config.ExceptionHandler=ExceptionHandler\n");
        writeFile(new File(dir, "JMSProvider.properties"), "dorvavia.config.localName=" + BrokerProvider.class.getName() + "\n");
        writeFile(new File(dir, "ExceptionHandler.properties"),
            "dorvavia.config.localName=com.dorvavia.jms.impl.LoggingExceptionHandler\nconfig.name=events\nconfig.package=ROOT\n");
        ApplicationFactory.createApplication(new String[] { new File(dir, "IndexServer.properties").getPath() });
        // a new index is built by a rebuild, through the server bound under the name its clients look up
        IndexServer indexServer = (IndexServer) Naming.lookup("rmi://localhost:" + port + "/" + IndexServer.INDEX_SERVER_RMI_NAME);
        for (int i = 0; i < 100 && indexServer.isPaused(); i++) {
            Thread.sleep(100); // read-only while it catches up
        }
        indexServer.rebuild("DefaultIndex");
        StandardApplication search = new StandardApplication("search");
        searchClient = new RmiSearchClient();
        searchClient.setRmiEnvironment(new RmiEnvironment("rmi://localhost:" + port));
        search.addApplicationComponent(searchClient);
        search.init();

        ContentId before = find("zebra", 1).get(0);
        assertEquals(cmServer.findContentIdByExternalId(new ExternalContentId("srch1.before")).getContentId(), before.getContentId());

        // the hub's commit event for a new article
        importArticle("srch1.event", "Pelican crossing");
        EventProducer producer = ((com.dorvavia.pear.DorvaviaApplication) ApplicationFactory.getApplication().getModule("DorvaviaClient"))
            .getEventDispatcher().createEventProducer();
        producer.start();
        producer.sendEvent(new CommitEvent(cmServer.findContentIdByExternalId(new ExternalContentId("srch1.event")).getLatestCommittedVersionId(), null, null));
        assertEquals(1, find("pelican", 1).size());

        // an article the server was not told of, queued by id through IndexServerTriggerServlet
        importArticle("srch1.queued", "Puffin crossing");
        final ByteArrayInputStream ids = new ByteArrayInputStream(
            (cmServer.findContentIdByExternalId(new ExternalContentId("srch1.queued")).getContentIdString() + "\n").getBytes("UTF-8"));
        IndexServerTriggerServlet trigger = new IndexServerTriggerServlet();
        trigger.init(mock(ServletConfig.class));
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getInputStream()).thenReturn(new ServletInputStream() {
            public int read()
            {
                return ids.read();
            }

            public boolean isFinished()
            {
                return ids.available() == 0;
            }

            public boolean isReady()
            {
                return true;
            }

            public void setReadListener(javax.servlet.ReadListener listener)
            {
            }
        });
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter answer = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(answer));
        trigger.doPut(request, response);
        assertEquals("Queued 1 ids", answer.toString());
        assertEquals(1, find("puffin", 1).size());

        // SRCH-2: the ids of the index written to a file and queued again through the running server
        File out = new File(getTempDir(), "ids");
        out.mkdirs();
        ContentIdIndexExtractor.extractContentIdsFromIndex(new File(getTempDir(), "indexes/DefaultIndex"), out, null);
        File[] idFiles = out.listFiles();
        assertEquals(1, idFiles.length);
        List<?> listed = ContentIdIndexExtractor.readContentIds(new java.io.FileInputStream(idFiles[0]));
        assertEquals(4, listed.size()); // the root department and the three articles
        JavaMain importer = new JavaMain(getTempDir(), ContentIdIndexImporter.class.getName(), new String[0],
            new File(dir, "IndexServerImporter.properties").getPath(), idFiles[0].getPath(), "true");
        assertEquals(importer.run(""), 0, importer.exitValue());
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

    /** The test's broker as the JMS provider of the index server's event dispatcher. */
    public static class BrokerProvider implements JMSProvider
    {
        public BrokerProvider(ConfigRead config)
        {
        }

        public Context getContext() throws javax.naming.NamingException
        {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
            env.put(Context.PROVIDER_URL, brokerUrl);
            env.put("trustAllPackages", "true");
            env.put("topic.cmEvents", "cm.events");
            return new InitialContext(env);
        }
    }
}
