/*
 * Starts a Solr web application and an admin GUI whose search.solrServerUrl.url setting points at
 * it. Solr has to start first, because its URL goes into the GUI settings, and tearDown stops them
 * in reverse order. The test indexes one article document into Solr's "internal" core with the
 * news page as its "page" field. It then logs in and opens the page's edit form. Finally it fires
 * the Search button's click as a JSON-RPC ajaxEvent.trigger carrying every form field, and expects
 * the hit list to hold the article.
 */
package com.dorvavia.siteengine.field.site;

import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.SolrWebApp;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.eclipse.jetty.server.Server;

/**
 * A page's edit form has its lists and its local search, whose hits (the content under the page in Solr's
 * internal core) come as the hits that Dorvavia.CustomSearch.initDragDrop lets be dragged onto those lists.
 */
public class LocalContentSearchWebTest extends TestBase
{
    private Server _solr;
    private AdminGui _gui;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _solr = SolrWebApp.start(new File(getTempDir(), "solr-data"));
        _gui = new AdminGui(getTempDir());
        _gui.start("\nsearch.solrServerUrl.url=" + SolrWebApp.url(_solr) + "\n");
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

    public void testHitsUnderThePageBesideItsLists() throws Exception
    {
        // Turns the external ids into content id strings through the hub's HTTP content service.
        ContentRepositoryHttp hub = new ContentRepositoryHttp(new DefaultHttpClient(), _gui.getHub().getContentHubUrl());
        String news = hub.getContentService().translateExternalId("site.example.news", null).getContentIdString();
        String welcome = hub.getContentService().translateExternalId("site.example.article.welcome", null)
            .getContentIdString();
        CommonsHttpSolrServer solr = new CommonsHttpSolrServer(SolrWebApp.url(_solr) + "/internal");
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("contentId", welcome);
        doc.addField("inputTemplate", "p.siteengine.IT.Article");
        doc.addField("page", news);
        doc.addField("modifiedDate", new Date());
        solr.add(doc);
        // The commit makes the added document visible to searches.
        solr.commit();

        _gui.login();
        String work = _gui.openWindow().get("work");
        // Opens the news page's edit form in the "work" frame. The class 'toc' marks the page's
        // lists.
        String page = _gui.sendAction(work, _gui.get(work), "edit", news);
        assertTrue(page, page.contains("class='toc'"));

        // Takes the id of the Search button that is followed directly by a "field" fieldset
        // holding a resultWrapper div. Either quote style is accepted.
        Matcher button = Pattern.compile("id=['\"]([a-z_0-9]+)['\"][^>]*>Search</button>\\s*"
            + "<fieldset class=['\"]field['\"]>\\s*<div class=['\"]resultWrapper").matcher(page);
        assertTrue(page, button.find());
        // the click posts the form, as the page's AjaxEventController does
        Map<String, String> form = AdminGui.formFields(page);
        // Names and values are filled in the same loop, so position n of one array pairs with
        // position n of the other.
        StringBuilder names = new StringBuilder(), values = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            names.append(names.length() == 0 ? "" : ",").append(quote(field.getKey()));
            values.append(values.length() == 0 ? "" : ",").append(quote(field.getValue()));
        }
        // The params array holds the button id, a ClickEvent, the form content, the form's owid
        // and ofid fields, and the frame name "work".
        String json = String.format("{\"id\":1,\"method\":\"ajaxEvent.trigger\",\"params\":[\"%s\",{\"javaClass\":"
            + "\"com.dorvavia.orchid.ajax.event.ClickEvent\"},{\"javaClass\":\"com.dorvavia.orchid.ajax.impl.FormContent\","
            + "\"names\":[%s],\"values\":[%s]},\"%s\",\"%s\",\"work\"]}", button.group(1), names, values,
            form.get("owid"), form.get("ofid"));
        String hits = AdminGui.read(_gui.request("/cm/JSON-RPC", json));
        assertTrue(hits, hits.contains("dorvavia:contentid='" + welcome + "'")
            && hits.contains("Dorvavia.CustomSearch.initDragDrop('#ssv-"));
    }

    private static String quote(String value)
    {
        // Backslashes are escaped first, so the backslashes added afterwards for quotes and line
        // breaks are not doubled.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
