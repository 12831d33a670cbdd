package com.dorvavia.cm.app.search;

import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.SolrWebApp;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.eclipse.jetty.server.Server;

/**
 * The search frame (p.SearchFrame, OSearchAreaPolicyWidget) against Solr's internal core: a content's
 * external id opens it, free text finds articles with their tag facet, and a chosen facet narrows the hits; the
 * rules of facets that would not narrow and of the search without words.
 */
public class SearchFrameWebTest extends TestBase
{
    private static final String ARTICLE = "<content><metadata><contentid><major>Article</major><externalid>%s"
        + "</externalid></contentid><input-template><externalid>p.IT.IndexedArticle</externalid></input-template>"
        + "<security-parent><externalid>p.RootDepartment</externalid></security-parent></metadata>"
        + "<component group=\"dorvavia.Content\" name=\"name\">%s</component></content>";

    private Server _solr;
    private AdminGui _gui;
    private String _path;
    private String _page;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _solr = SolrWebApp.start(new File(getTempDir(), "solr-data"));
        String solrUrl = SolrWebApp.url(_solr);
        _gui = new AdminGui(getTempDir());
        _gui.start("\nsearch.solrServerUrl.url=" + solrUrl + "\n");
        _gui.importContent(String.format(ARTICLE, "gui13.a", "Quay") + String.format(ARTICLE, "gui13.b", "Cranes"));
        _gui.login();
        _path = _gui.openWindow().get("search");
        _page = _gui.get(_path);

        // as the Solr indexer indexes them (SolrIndexerHubTest): the text and the tags of the categorization
        CommonsHttpSolrServer solr = new CommonsHttpSolrServer(solrUrl + "/internal");
        solr.add(doc(GuiPages.find(search("gui13.a"), "\"\\$contentId\":\"([0-9.]+)\""), "Harbour quay rebuilt", "Harbour traffic",
            "2026-01-01T00:00:00Z"));
        solr.add(doc(GuiPages.find(search("gui13.b"), "\"\\$contentId\":\"([0-9.]+)\""), "New harbour cranes", "Cranes",
            "2026-02-01T00:00:00Z"));
        solr.commit();
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            _gui.stop();
        } finally {
            _solr.stop();
            super.tearDown();
        }
    }

    public void testFreeTextFacetsAndFindById() throws Exception
    {
        String result = search("harbour");
        assertTrue(result, result.contains(">Quay<") && result.contains(">Cranes<") && result.contains("2 hits"));
        assertTrue(result, result.contains("Tags") && result.contains("Harbour traffic (1)"));

        // a chosen facet narrows the hits (the event that the facet's link sends)
        String links = result.replace("\\\"", "\"").replace("&quot;", "\"");
        Matcher facet = Pattern.compile("AjaxEventController\\.trigger\\(\"([a-z_0-9]+)\", (\\{[^}]*\\})")
            .matcher(links.substring(0, links.indexOf("Harbour traffic (1)")));
        String widget = null;
        String event = null;
        while (facet.find()) {
            widget = facet.group(1);
            event = facet.group(2);
        }
        String narrowed = trigger(widget, event, "harbour");
        assertTrue(narrowed, narrowed.contains(">Quay<") && !narrowed.contains(">Cranes<"));

        assertTrue(search("nosuchword").contains("No content matches the search."));
        // a facet value that every hit has would not narrow them: shown without its link
        assertTrue(result, result.contains("<span>p.IT.IndexedArticle (2)<\\/span>"));
        // no words: every content, the latest modified first
        String all = search("");
        assertTrue(all, all.indexOf(">Cranes<") > 0 && all.indexOf(">Cranes<") < all.indexOf(">Quay<"));
    }

    private String search(String query) throws Exception
    {
        return trigger(GuiPages.find(_page, "isEnter\\(event\\)\\) \\{(?:document\\.mainform\\.)?([a-z_0-9]+)\\.click"),
            "{\"javaClass\":\"com.dorvavia.orchid.ajax.event.ClickEvent\"}", query);
    }

    /** Posts an AJAX event of the search frame as the page's AjaxEventController does, with the query typed. */
    private String trigger(String widget, String event, String query) throws Exception
    {
        Map<String, String> form = AdminGui.formFields(_page);
        String input = GuiPages.find(_page, "<input[^>]*name='([a-z_0-9]+)'[^>]*class='searchInput'");
        String json = String.format("{\"id\":1,\"method\":\"ajaxEvent.trigger\",\"params\":[\"%s\",%s,{\"javaClass\":"
            + "\"com.dorvavia.orchid.ajax.impl.FormContent\",\"names\":[\"%s\"],\"values\":[\"%s\"]},\"%s\",\"%s\",\"search\"]}",
            widget, event, input, query, form.get("owid"), form.get("ofid"));
        return AdminGui.read(_gui.request("/cm/JSON-RPC", json));
    }

    private static SolrInputDocument doc(String contentId, String text, String tag, String modified) throws Exception
    {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("contentId", contentId);
        doc.addField("inputTemplate", "p.IT.IndexedArticle");
        doc.addField("text", text);
        doc.addField("tag_dimension.Tag", tag);
        doc.addField("modifiedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(modified));
        return doc;
    }
}
