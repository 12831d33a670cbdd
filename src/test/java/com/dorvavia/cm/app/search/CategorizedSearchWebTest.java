/*
 * Runs two GUI tests. The first starts the GUI with a callback that imports a category and two
 * articles, starts a broker and a Lucene index server over the GUI's hub, and rebuilds the index.
 * The callback's returned settings point the GUI's search at that server. The test then selects
 * the category in Categorized search and clicks search, both as JSON-RPC AJAX events, and expects
 * only the categorized article. The second test opens two search tools and checks their type
 * options. tearDown stops whatever was started, in reverse order, and clears the broker system
 * property.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.search.index.impl.IndexServerHubTest;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.TestBase;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.server.Server;

/**
 * "Categorized search" in the root department (p.CategorizedSearch, OCategorizedSearch) searches the
 * Lucene index server's DefaultIndex: a category chosen in its tree input (p.CategoryTreeInput, the field of the
 * category tree p.metadata.Subjects) finds the categorized article (p.IT.CategorizedArticle, whose legacy
 * categorization field the index server indexes) and not the other one.
 */
public class CategorizedSearchWebTest extends TestBase
{
    /**
     * The four placeholders are the external id, the name, the title, and extra XML placed just
     * before </content>. The extra XML is a categorization list for the categorized article and
     * empty for the other one.
     */
    private static final String ARTICLE = "<content><metadata><contentid><major>Article</major><externalid>%s</externalid>"
        + "</contentid><input-template><externalid>p.IT.CategorizedArticle</externalid></input-template><security-parent>"
        + "<externalid>p.RootDepartment</externalid></security-parent></metadata><component group=\"dorvavia.Content\" "
        + "name=\"name\">%s</component><component group=\"title\" name=\"value\">%s</component>%s</content>";

    /**
     * These fields are set inside the tests, not in setUp, so tearDown must cope with null for
     * each of them. The second test never sets _broker or _indexServer.
     */
    private AdminGui _gui;
    private BrokerService _broker;
    private Server _indexServer;

    public void testSearchByCategoryFindsTheCategorizedArticle() throws Exception
    {
        _gui = new AdminGui(getTempDir());
        // importAndIndex uses the GUI's hub, so the hub is already reachable when the callback
        // runs.
        _gui.start(new Callable<String>() {
            public String call() throws Exception
            {
                return importAndIndex();
            }
        });
        _gui.login();
        Map<String, String> frames = _gui.openWindow();
        String nav = _gui.get(frames.get("nav"));
        String path = frames.get("work");
        String page = _gui.sendAction(path, _gui.get(path), "view",
            GuiPages.find(nav, "\\$contentId:(?:'|&#39;|\\\\')([0-9.A-Z]+)[^>]*>Categorized search<"));
        // Replacing &quot; turns the trigger calls' event objects into plain JSON that the pattern
        // below can capture and resend as it is.
        String unescaped = page.replace("&quot;", "\"");
        // the tree input's link of the category, then the search button
        Matcher select = Pattern.compile("AjaxEventController\\.trigger\\(\"([a-z_0-9]+)\", (\\{[^}]*CategoryTreeSelectEvent[^}]*\\})"
            + "[^>]*>Harbour<").matcher(unescaped);
        assertTrue(unescaped, select.find());
        // The answer is ignored because the search click below sends no form values. The hit check
        // therefore shows that the selection is kept between events.
        trigger(page, select.group(1), select.group(2));
        // The search button is found through the script that clicks it when Enter is pressed.
        String result = trigger(page, GuiPages.find(page, "isEnter\\(event\\)\\) \\{ jQuery\\(\"#([a-z_0-9]+)\"\\)\\.click"),
            "{\"javaClass\":\"com.dorvavia.orchid.ajax.event.ClickEvent\"}");
        // Quay is in Harbour through its categorization list; Ferry has no categorization, so it
        // must be absent.
        assertTrue(result, result.contains(">Quay<") && !result.contains(">Ferry<"));
    }

    public void testDatabaseSearchAndRecentlyChangedOfferTheContentTypes() throws Exception
    {
        _gui = new AdminGui(getTempDir());
        _gui.start();
        _gui.login();
        Map<String, String> frames = _gui.openWindow();
        String nav = _gui.get(frames.get("nav"));
        // Each tool is opened from the nav frame by its link text and must offer Any, Article and
        // Department types.
        for (String name : new String[] {"Database search", "Recently changed"}) {
            String page = _gui.sendAction(frames.get("work"), _gui.get(frames.get("work")), "view",
                GuiPages.find(nav, "\\$contentId:(?:'|&#39;|\\\\')([0-9.A-Z]+)[^>]*>" + name + "<"));
            assertTrue(page, page.contains(">Any</option>") && page.contains(">Article</option>")
                && page.contains(">Department</option>"));
        }
    }

    /** Imports a category of p.metadata.Subjects and two articles, one in that category, and indexes them. */
    private String importAndIndex() throws Exception
    {
        // One import holds the Harbour category with Subjects as its security parent, an entry on
        // Subjects referring to Harbour, and the two articles.
        _gui.importContent("<content><metadata><contentid><major>Department</major><externalid>gui13.harbour</externalid></contentid>"
            + "<input-template><externalid>p.TreeCategory</externalid></input-template><security-parent><externalid>"
            + "p.metadata.Subjects</externalid></security-parent></metadata><component group='dorvavia.Content' name='name'>"
            + "Harbour</component></content><content><metadata><contentid><major>Department</major><externalid>"
            + "p.metadata.Subjects</externalid></contentid></metadata><contentlist><entry><metadata><referredContent><contentid>"
            + "<externalid>gui13.harbour</externalid></contentid></referredContent></metadata></entry></contentlist></content>"
            + String.format(ARTICLE, "gui13.quay", "Quay", "Quay rebuilt", "<contentlist group='categorization[p.metadata.Subjects]'>"
            + "<entry><metadata><referredContent><contentid><externalid>gui13.harbour</externalid></contentid></referredContent>"
            + "</metadata></entry></contentlist>") + String.format(ARTICLE, "gui13.ferry", "Ferry", "Ferry rebuilt", ""));
        // The same port goes into the index server's configs, the rebuild call and the RMI
        // provider URL returned to the GUI.
        String port = String.valueOf(freePort());
        // the index server of start.sh's configuration over the GUI's hub, its events from a broker of the test
        _broker = new BrokerService();
        _broker.setPersistent(false);
        _broker.setUseJmx(false);
        // Port 0 lets the system choose a free port, and the first connector's publishable connect
        // string reports the actual address.
        _broker.addConnector("tcp://localhost:0");
        _broker.start();
        // The property is cleared in tearDown so it does not carry over to later tests in the same
        // JVM.
        System.setProperty(IndexServerHubTest.BROKER_URL, _broker.getTransportConnectors().get(0).getPublishableConnectString());
        _indexServer = IndexServerHubTest.startWebApp(getTempDir(),
            IndexServerHubTest.writeConfigs(getTempDir(), _gui.getHub().getConnectionPropertiesUrl().toString(), port));
        // The rebuild runs before the callback returns, so the imported articles are indexed by
        // the time the test searches.
        IndexServerHubTest.rebuild(port);
        return "\nsearch.rmiEnvironment.providerUrl=rmi://localhost:" + port + "\n";
    }

    /** Posts an AJAX event of the work frame's page as its AjaxEventController does (the free text left empty). */
    private String trigger(String page, String widget, String event) throws Exception
    {
        Map<String, String> form = AdminGui.formFields(page);
        // Unlike the batch test's trigger, the event is passed in as a raw JSON object, as
        // captured from the page.
        String json = String.format("{\"id\":1,\"method\":\"ajaxEvent.trigger\",\"params\":[\"%s\",%s,{\"javaClass\":"
            + "\"com.dorvavia.orchid.ajax.impl.FormContent\",\"names\":[],\"values\":[]},\"%s\",\"%s\",\"work\"]}",
            widget, event, form.get("owid"), form.get("ofid"));
        return AdminGui.read(_gui.request("/cm/JSON-RPC", json));
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            // The index server stops before the broker whose URL it was given, and both stop
            // before the GUI whose hub they use.
            if (_indexServer != null) {
                _indexServer.stop();
            }
            if (_broker != null) {
                _broker.stop();
            }
            if (_gui != null) {
                _gui.stop();
            }
        } finally {
            System.clearProperty(IndexServerHubTest.BROKER_URL);
            super.tearDown();
        }
    }
}
