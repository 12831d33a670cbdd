package com.dorvavia.siteengine;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomainWrite;
import com.dorvavia.siteengine.preview.InteractivePreviewCommitResult;
import com.dorvavia.siteengine.preview.InteractivePreviewModelManager;
import com.dorvavia.siteengine.preview.PreviewStateBean;
import com.dorvavia.siteengine.preview.SlotBean;
import com.dorvavia.siteengine.preview.SlotStateBean;
import com.dorvavia.siteengine.structure.impl.PagePolicy;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.test.common.DorvaviaWebApp;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The site web application over the shipped site and editorial content: time publishing windows
 * and a publishing queue (SITE-9), the site engine's model domain (MOD-5).
 */
public class EditorialSiteWebTest extends TestBase
{
    private HubServer _hub;
    private DorvaviaWebApp _site;
    private String _base;
    private PolicyCMServer _cmServer;
    private StandardApplication _application;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _hub = new HubServer(new File(getTempDir(), "hub"));
        _hub.start();
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        _base = "http://localhost:" + port;

        _application = new StandardApplication("import");
        ConnectionProperties connectionProperties = new ConnectionProperties(_hub.getConnectionPropertiesUrl());
        CmClient client = (CmClient) HttpCmClientHelper.createAndAddToApplication(_application, connectionProperties);
        _application.readConnectionProperties(connectionProperties);
        _application.init();
        _cmServer = client.getPolicyCMServer();
        _cmServer.setCurrentCaller(client.getUserServer().loginAndMerge("sysadmin", "sysadmin", null));
        // the season's queue entry gets today's yearly window (dd/MM, as the filter formats dates)
        SimpleDateFormat yearly = new SimpleDateFormat("dd/MM");
        String today = String.valueOf(yearly.parse(yearly.format(new Date())).getTime());
        // as db-install: the GUI's content (which the preview's toolbar frame uses) before the site's
        for (String resource : new String[] { "/com/dorvavia/cm/app/system-content.xml", "/com/dorvavia/siteengine/content.xml",
            "/com/dorvavia/siteengine/editorial-content.xml" }) {
            String content = readFully(getClass().getResourceAsStream(resource))
                .replace("http://localhost:8090", _base).replace("30844800000", today).replace("31017600000", today);
            DispatchingDocumentImporter importer = new DispatchingDocumentImporter(_cmServer);
            importer.setBaseUrl(getClass().getResource(resource));
            importer.importXML(new ByteArrayInputStream(content.getBytes("UTF-8")));
        }
        _site = new DorvaviaWebApp(new File(getTempDir(), "site"), "002_dorvavia/src/main/webapp/site", "/", port);
        _site.start(_hub, "");
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            if (_site != null) {
                _site.stop();
            }
            _application.destroy();
        } finally {
            _hub.stop();
            super.tearDown();
        }
    }

    public void testContentIsShownInsideItsWindowAndTheQueueListsTodaysEntries() throws Exception
    {
        String page = get("/news-" + id("site.example.news"));
        assertTrue(page, page.startsWith("200 "));
        assertTrue(page, page.contains("<h2>Welcome to the example site</h2>"));
        // the queue "Today": the entry without spans and the one whose yearly window is today
        assertTrue(page, page.contains("<h3>Today</h3>"));
        assertTrue(page, page.contains("<h2>Notice of the day</h2>") && page.contains("<h2>Season's greetings</h2>"));
        // the article whose window closed is neither on the page nor at its own URL
        assertFalse(page, page.contains("Closing notice"));
        assertTrue(get("/news-" + id("site.example.news") + "/" + id("site.example.article.lastyear")).startsWith("404 "));
    }

    public void testASlotEditedFromThePreviewToolbarIsCommitted() throws Exception
    {
        // SITE-8: the toolbar's commit (OPreviewToolbar) hands the page's slots to the model manager
        SlotBean slot = new SlotBean();
        slot.setContentId(id("site.example.news"));
        // the slot's policy name, as the preview marks it on the page
        PagePolicy news = (PagePolicy) _cmServer.getPolicy(new ExternalContentId("site.example.news"));
        slot.setSlotId(news.getSelectedPageLayout().getChildPolicy("main").getPolicyName());
        slot.setElements(Arrays.asList(id("site.example.queue.today"), id("site.example.article.welcome")));
        SlotStateBean slots = new SlotStateBean();
        slots.setSlots(Collections.singletonList(slot));
        PreviewStateBean state = new PreviewStateBean();
        state.setSlotStateBean(slots);
        state.setEditablesMap(new HashMap<String, Map<String, Object>>());
        InteractivePreviewCommitResult result = new InteractivePreviewModelManager(_cmServer,
            new PolicyCMServerModelDomainWrite(_cmServer, "modelDomain")).commit(state);
        assertTrue(result.isSuccessful());

        // the site's client syncs on its heartbeat: the queue now comes before the article
        String page = get("/news-" + id("site.example.news"));
        for (int i = 0; i < 50 && page.indexOf("<h3>Today</h3>") > page.indexOf("<h2>Welcome"); i++) {
            Thread.sleep(200);
            page = get("/news-" + id("site.example.news"));
        }
        assertTrue(page, page.indexOf("<h3>Today</h3>") < page.indexOf("<h2>Welcome to the example site</h2>"));
    }

    public void testTheSiteDescribesTheModelsOfItsContent() throws Exception
    {
        // MOD-5: the domain that the site engine set, with the model of a content found by external id
        String model = get("/modeldescription?op=model&cid=site.example&fmt=text");
        assertTrue(model, model.startsWith("200 p.siteengine.IT.Site {"));
        assertTrue(model, model.contains("RW java.lang.String value = '" + _base + "'"));
    }

    private String id(String externalId) throws Exception
    {
        return _cmServer.findContentIdByExternalId(new ExternalContentId(externalId)).getContentId().getContentIdString();
    }

    private String get(String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(_base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        if (c.getResponseCode() / 100 == 3) {
            return c.getResponseCode() + " " + c.getHeaderField("Location");
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + (in == null ? "" : readFully(in));
    }
}
