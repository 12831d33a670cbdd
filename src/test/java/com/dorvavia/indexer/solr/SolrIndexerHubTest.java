package com.dorvavia.indexer.solr;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cli.DorvaviaCommandLineInterfaceClient;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.orchid.model.impl.ReadPermissionContentIdFilter;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.changes.ArticleChangesProvider;
import com.dorvavia.cm.webservice.changes.ArticleChangesProviderSolr;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.search.solr.PostFilteredSolrSearchClient;
import com.dorvavia.search.solr.SolrIndexName;
import com.dorvavia.search.solr.SolrSearchClient;
import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.SolrWebApp;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Solr (its web application, Solr home and libraries of start.sh) and the solr-indexer web
 * application (its PEAR config and Jolokia) in a Jetty beside the hub: an article committed to the hub is indexed
 * into the public and internal cores, the CLI's reindex commands reach SolrIndexMbean, and the dorvavia application's
 * search clients find the article (not for a user without read permission), as do its Solr proxy and tag
 * autocompletion.
 */
public class SolrIndexerHubTest extends TestBase
{
    private static final String[] CONFIGS = { "SolrIndexer", "SolrIndexerModule", "SolrIndexerMBeanServer",
        "SolrIndexerRMIRegistry", "ManagementRegistry", "ManagementGui", "HubCmClient", "HubConnectionProperties" };
    private static final String ARTICLE = "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\"><content><metadata>"
        + "<contentid><major>Article</major><externalid>%s</externalid></contentid><input-template><externalid>"
        + "p.IT.IndexedArticle</externalid></input-template><security-parent><externalid>p.RootDepartment</externalid>"
        + "</security-parent></metadata><component group=\"title\" name=\"value\">%s</component><component group=\"categorization\" "
        + "name=\"value\">{\"dimensions\":[{\"id\":\"dimension.Tag\",\"name\":\"Tag\",\"enumerable\":false,\"entities\":"
        + "[{\"id\":\"Harbour traffic\",\"name\":\"Harbour traffic\"}]}]}</component></content></batch>";

    private HubServer hub;
    private Server server;
    private WebAppContext indexer;
    private StandardApplication client;
    private CmClient cmClient;
    private PolicyCMServer cmServer;
    private String solrUrl;
    private String indexerUrl;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        hub = new HubServer(new File(getTempDir(), "hub"));
        hub.start();
        client = new StandardApplication("srch-test");
        cmClient = hub.connect(client);
        cmServer = HubServer.login(cmClient);
        HubServer.importContent(cmServer, new String[] { "/com/dorvavia/indexer/content.xml" });

        String port = String.valueOf(freePort());
        File dir = new File(getTempDir(), "pear");
        for (String config : CONFIGS) {
            writeFile(new File(dir, config + ".properties"), readResource("pear/" + config + ".properties").replace("8051", port)
                .replace("http://localhost:8040/connection.properties", hub.getConnectionPropertiesUrl().toString()));
        }
        File override = writeFile(new File(getTempDir(), "override-web.xml"), "<web-app><context-param><param-name>"
            + "dorvavia.config</param-name><param-value>" + new File(dir, "SolrIndexer.properties").getAbsolutePath()
            + "</param-value></context-param></web-app>");

        WebAppContext solr = SolrWebApp.create(new File(getTempDir(), "solr-data"));
        indexer = new WebAppContext(webapp("solr-indexer"), "/solr-indexer");
        indexer.addOverrideDescriptor(override.getPath());
        indexer.setExtraClasspath(SolrIndexerModule.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        indexer.setThrowUnavailableOnStartupException(true);
        server = new Server(0);
        server.setHandler(new ContextHandlerCollection(solr));
        server.start();
        String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        solrUrl = base + "/solr";
        indexerUrl = base + "/solr-indexer";
        // the hub's connection.properties names Solr for the indexer (module index) and the search clients
        FileWriter properties = new FileWriter(new File(getTempDir(), "hub/root/connection.properties"), true);
        properties.write("index.solrServerUrl.url=" + solrUrl + "\nsearch.solrServerUrl.url=" + solrUrl + "\n");
        properties.close();
        ((ContextHandlerCollection) server.getHandler()).addHandler(indexer);
        indexer.start();
        // the indexer follows the changelist from the event it starts at, once it has read it
        for (int i = 0; i < 300 && attribute("public", "IndexerCurrentEventId").getAsLong() <= 0; i++) {
            Thread.sleep(100);
        }
        importArticle("srch3.article", "Zebra crossing opens downtown");
    }

    @Override
    protected void tearDown() throws Exception
    {
        if (server != null) {
            indexer.stop(); // started after the server, so not stopped with it
            server.stop();
        }
        client.destroy();
        hub.stop();
        super.tearDown();
    }

    public void testIndexesCommittedArticleAndReindexesFromTheCli() throws Exception
    {
        assertEquals(1, count("internal", "zebra", 1));
        assertEquals(1, count("public", "zebra", 1));

        new CommonsHttpSolrServer(solrUrl + "/internal").deleteByQuery("*:*");
        new CommonsHttpSolrServer(solrUrl + "/internal").commit();
        String out = cli("reindex", "-s", indexerUrl, "-c", "internal");
        assertTrue(out, out.contains("Reindex of 'internal' started successfully"));
        assertEquals(1, count("internal", "zebra", 1));
        // the reindex ends: the changelist is walked back to its first event
        for (int i = 0; i < 300 && !attribute("internal", "ReindexerUpToDate").getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(attribute("internal", "ReindexerUpToDate").getAsBoolean());

        importArticle("srch3.other", "Pelican crossing");
        String otherId = cmServer.findContentIdByExternalId(new ExternalContentId("srch3.other")).getContentIdString();
        assertEquals(1, count("public", "pelican", 1));
        Object lastEvent = new CommonsHttpSolrServer(solrUrl + "/public").query(new SolrQuery("pelican")).getResults().get(0)
            .getFieldValue("eventId");
        new CommonsHttpSolrServer(solrUrl + "/public").deleteByQuery("*:*");
        new CommonsHttpSolrServer(solrUrl + "/public").commit();
        assertTrue(cli("reindex-batch", "-s", indexerUrl, "-c", "public", "-l", otherId).contains("started successfully"));
        assertEquals(1, count("public", "pelican", 1));
        assertEquals(0, count("public", "zebra", 0));

        // an empty index is filled from the changelist up to an event, and follows it no further
        new CommonsHttpSolrServer(solrUrl + "/public").deleteByQuery("*:*");
        new CommonsHttpSolrServer(solrUrl + "/public").commit();
        assertTrue(cli("reindex-offline", "-s", indexerUrl, "-c", "public", "-e", lastEvent.toString()).contains("started successfully"));
        assertEquals(2, count("public", "crossing", 2));
    }

    public void testSearchClientsFindTheArticleWithReadPermissionOnly() throws Exception
    {
        ContentId article = cmServer.findContentIdByExternalId(new ExternalContentId("srch3.article")).getContentId();
        assertEquals(1, count("internal", "zebra", 1));
        assertEquals(1, count("public", "zebra", 1));
        ConnectionProperties connectionProperties = new ConnectionProperties(hub.getConnectionPropertiesUrl());
        StandardApplication search = new StandardApplication("search-test");
        SolrSearchClient publicClient = new SolrSearchClient("search", "solrClientPublic", cmClient);
        publicClient.setIndexName(new SolrIndexName("public"));
        search.addApplicationComponent(publicClient);
        PostFilteredSolrSearchClient internalClient = new PostFilteredSolrSearchClient("search", "solrClientInternal", cmClient);
        internalClient.setIndexName(new SolrIndexName("internal"));
        search.addApplicationComponent(internalClient);
        search.readConnectionProperties(connectionProperties);
        search.init();
        try {
            List<ContentId> hits = publicClient.search(new SolrQuery("zebra"), 10).getPage(0).getHits();
            assertEquals(article.getContentId(), hits.get(0).getContentId());
            ReadPermissionContentIdFilter readable = new ReadPermissionContentIdFilter(cmServer);
            assertEquals(1, internalClient.filteredSearch(new SolrQuery("zebra"), 10, readable).getPage(0).getHits().size());

            UserServer userServer = cmClient.getUserServer();
            User user = userServer.createUser();
            user.register("reader", "secret");
            Caller reader = userServer.loginAndMerge("reader", "secret", null);
            cmServer.setCurrentCaller(reader);
            assertTrue(internalClient.filteredSearch(new SolrQuery("zebra"), 10, readable).getPage(0).getHits().isEmpty());
        } finally {
            search.destroy();
        }

        // the dorvavia web application's Solr proxy and tag autocompletion
        DorvaviaWebApp dorvavia = new DorvaviaWebApp(new File(getTempDir(), "dorvavia"));
        try {
            String url = dorvavia.start(hub, "");
            assertTrue(readFully(new URL(url + "/solr/public/select?q=zebra&wt=json").openStream())
                .contains("\"contentId\":\"" + article.getContentIdString() + "\""));
            String completions = readFully(new URL(url + "/solr-autocomplete?q=harb&dimensionId=dimension.Tag").openStream());
            assertTrue(completions, completions.replaceAll("\\s", "").contains("\"tag_dimension.Tag\":[\"Harbourtraffic\",1]"));
        } finally {
            dorvavia.stop();
        }
    }

    /** Changes since a time: the web service's content under a page is indexed into public, where they are searched. */
    public void testContentOfTheWebServiceIsFoundAsChangesOfItsPage() throws Exception
    {
        String xml = "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\">"
            + "<content><metadata><contentid><major>InputTemplate</major><externalid>p.webservice.Content</externalid></contentid></metadata>"
            + "<component group=\"dorvavia.InputTemplate\" name=\"policy\">com.dorvavia.cm.policy.ContentPolicy</component></content>"
            + "<content><metadata><contentid><major>InputTemplate</major><externalid>ws1.IT.Page</externalid></contentid></metadata>"
            + "<component group=\"dorvavia.InputTemplate\" name=\"policy\">com.dorvavia.siteengine.structure.impl.PagePolicy</component></content>"
            + "<content><metadata><contentid><major>Department</major><externalid>ws1.page</externalid></contentid>"
            + "<input-template><externalid>ws1.IT.Page</externalid></input-template></metadata></content>"
            + "<content><metadata><contentid><major>Article</major><externalid>ws1.changed</externalid></contentid>"
            + "<input-template><externalid>p.webservice.Content</externalid></input-template>"
            + "<security-parent><externalid>ws1.page</externalid></security-parent></metadata></content></batch>";
        new DispatchingDocumentImporter(cmServer).importXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        ContentId page = cmServer.findContentIdByExternalId(new ExternalContentId("ws1.page")).getContentId();
        ContentId changed = cmServer.findContentIdByExternalId(new ExternalContentId("ws1.changed")).getContentId();

        StandardApplication search = new StandardApplication("changes-test");
        SolrSearchClient publicClient = new SolrSearchClient("search", "solrClientPublic", cmClient);
        publicClient.setIndexName(new SolrIndexName("public"));
        search.addApplicationComponent(publicClient);
        search.readConnectionProperties(new ConnectionProperties(hub.getConnectionPropertiesUrl()));
        search.init();
        try {
            ArticleChangesProvider changes = new ArticleChangesProviderSolr(publicClient, Arrays.asList("p.webservice.Content"));
            List<ContentId> found = null;
            for (int i = 0; i < 300 && (found == null || found.isEmpty()); i++) {
                Thread.sleep(100);
                found = changes.getChanges(page, 0).getReferredContentIds();
            }
            assertEquals(changed.getContentIdString(), found.get(0).getContentId().getContentIdString());
        } finally {
            search.destroy();
        }
    }

    /**
     * A comment under a page is indexed into internal with its moderation state and text, so the moderation web
     * service finds it as the page's oldest pending item and by a word of its text, and no longer once accepted.
     */
    public void testModerationServiceFindsCommentsByPageStateAndText() throws Exception
    {
        String xml = "<batch xmlns=\"http://www.dorvavia.com/dorvavia/cm/xmlio\">"
            + "<content><metadata><contentid><major>InputTemplate</major><externalid>p.moderation.Comment</externalid></contentid></metadata>"
            + "<component group=\"dorvavia.InputTemplate\" name=\"policy\">com.dorvavia.community.comment.CommentPolicy</component></content>"
            + "<content><metadata><contentid><major>InputTemplate</major><externalid>ws5.IT.Page</externalid></contentid></metadata>"
            + "<component group=\"dorvavia.InputTemplate\" name=\"policy\">com.dorvavia.siteengine.structure.impl.PagePolicy</component></content>"
            + "<content><metadata><contentid><major>Department</major><externalid>ws5.page</externalid></contentid>"
            + "<input-template><externalid>ws5.IT.Page</externalid></input-template></metadata></content>"
            + "<content><metadata><contentid><major>Article</major><externalid>ws5.comment</externalid></contentid>"
            + "<input-template><externalid>p.moderation.Comment</externalid></input-template>"
            + "<security-parent><externalid>ws5.page</externalid></security-parent></metadata>"
            + "<component group=\"comment\" name=\"text\">Lovely harbour pictures</component></content></batch>";
        new DispatchingDocumentImporter(cmServer).importXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        String page = cmServer.findContentIdByExternalId(new ExternalContentId("ws5.page")).getContentId().getContentIdString();
        String comment = cmServer.findContentIdByExternalId(new ExternalContentId("ws5.comment")).getContentId().getContentIdString();
        assertEquals(1, count("internal", "moderationState:PUBLIC_PENDING", 1));

        DorvaviaWebApp dorvavia = new DorvaviaWebApp(new File(getTempDir(), "dorvavia"));
        try {
            String url = dorvavia.start(hub, "") + "/moderation/";
            String oldest = moderation(url + "pending/oldest?site=" + page);
            assertTrue(oldest, oldest.contains("\"id\":\"" + comment + "\"") && oldest.contains("\"size\":\"1\""));
            assertTrue(moderation(url + "search?site=" + page + "&state=PUBLIC_PENDING&text=Harbour").contains("\"size\":\"1\""));
            assertTrue(moderation(url + "search?site=" + page + "&text=zebra").contains("\"size\":\"0\""));

            HttpURLConnection post = (HttpURLConnection) new URL(url + "moderatable/batch/state").openConnection();
            post.setRequestProperty("Authorization", "Basic c3lzYWRtaW46c3lzYWRtaW4="); // sysadmin:sysadmin
            post.setDoOutput(true);
            post.getOutputStream().write((comment + "=ACCEPTED").getBytes("UTF-8"));
            assertEquals(204, post.getResponseCode());
            assertEquals(1, count("internal", "moderationState:ACCEPTED", 1));
            assertTrue(moderation(url + "pending/oldest?site=" + page).contains("\"size\":\"0\""));
        } finally {
            dorvavia.stop();
        }
    }

    private static String moderation(String url) throws Exception
    {
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        get.setRequestProperty("Authorization", "Basic c3lzYWRtaW46c3lzYWRtaW4="); // sysadmin:sysadmin
        return readFully(get.getInputStream());
    }

    private JsonElement attribute(String core, String name) throws Exception
    {
        HttpURLConnection post = (HttpURLConnection) new URL(indexerUrl + "/jolokia").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write(("{\"type\":\"READ\",\"mbean\":\"com.dorvavia:application=solr-indexer,component=solrClient,"
            + "group=solrIndexes,host=localhost,module=index,name=" + core + "\",\"attribute\":\"" + name + "\"}").getBytes("UTF-8"));
        JsonElement value = new JsonParser().parse(readFully(post.getInputStream())).getAsJsonObject().get("value");
        return value == null ? new JsonPrimitive(-1) : value;
    }

    private String cli(String... args) throws Exception
    {
        JavaMain cli = new JavaMain(getTempDir(), DorvaviaCommandLineInterfaceClient.class.getName(), new String[0], args);
        String out = cli.run("");
        assertEquals(out, 0, cli.exitValue());
        return out;
    }

    /** Waits until the core has at least expected hits for the word (or, for 0, none after a while), returns their count. */
    private int count(String core, String word, int expected) throws Exception
    {
        long found = -1;
        for (int i = 0; i < (expected == 0 ? 30 : 300) && found < Math.max(expected, 1); i++) {
            found = new CommonsHttpSolrServer(solrUrl + "/" + core).query(new SolrQuery(word)).getResults().getNumFound();
            Thread.sleep(100);
        }
        return (int) found;
    }

    private void importArticle(String externalId, String title) throws Exception
    {
        new DispatchingDocumentImporter(cmServer).importXML(
            new ByteArrayInputStream(String.format(ARTICLE, externalId, title).getBytes("UTF-8")));
    }

    private static String webapp(String name)
    {
        return new File(System.getProperty("basedir", "."), "src/main/webapp/" + name).getPath();
    }
}
