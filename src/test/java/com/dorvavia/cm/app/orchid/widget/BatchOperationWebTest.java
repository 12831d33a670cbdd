/*
 * Starts a Solr web app and an admin GUI configured with its URL, seeds Solr's internal core with
 * two draft departments, then drives the batch operation tool by posting JSON-RPC AJAX events.
 * setUp must finish before the test and starts Solr first because the GUI's start setting carries
 * Solr's URL; tearDown stops the GUI before Solr. button reads widget ids out of the tool's page
 * HTML, and trigger sends an event for such an id using that page's owid and ofid form fields. The
 * test checks the find step's listing and then the operation's progress from start to done.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.SolrWebApp;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.eclipse.jetty.server.Server;

/**
 * The batch operation tool finds content in workflow (the Solr internal core) and runs its operation on
 * each, one background request an item, until all are processed.
 */
public class BatchOperationWebTest extends TestBase
{
    private Server _solr;
    private AdminGui _gui;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // Solr's data lives under the test's temp dir, so each run starts from an empty index.
        _solr = SolrWebApp.start(new File(getTempDir(), "solr-data"));
        String solrUrl = SolrWebApp.url(_solr);
        _gui = new AdminGui(getTempDir());
        _gui.start("\nsearch.solrServerUrl.url=" + solrUrl + "\n");
        ContentRepositoryHttp hub = new ContentRepositoryHttp(new DefaultHttpClient(), _gui.getHub().getContentHubUrl());
        CommonsHttpSolrServer solr = new CommonsHttpSolrServer(solrUrl + "/internal");
        // Each contentId is the hub's translation of an external id, so the documents point at the
        // real root and system departments that the tool then lists.
        for (String externalId : new String[] { "p.RootDepartment", "p.SystemDepartment" }) {
            SolrInputDocument doc = new SolrInputDocument();
            doc.addField("contentId", hub.getContentService().translateExternalId(externalId, null).getContentIdString());
            doc.addField("inputTemplate", "p.DefaultDepartment");
            doc.addField("workflowState", "draft");
            solr.add(doc);
        }
        // Without the commit the added documents are not visible to the tool's search.
        solr.commit();
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The finally block stops Solr and runs super.tearDown even when stopping the GUI throws.
        try {
            _gui.stop();
        } finally {
            _solr.stop();
            super.tearDown();
        }
    }

    public void testRunOnFoundContent() throws Exception
    {
        _gui.login();
        String work = _gui.openWindow().get("work");
        String tool = new ContentRepositoryHttp(new DefaultHttpClient(), _gui.getHub().getContentHubUrl())
            .getContentService().translateExternalId("p.BatchOperation", null).getContentIdString();
        // The page returned by the view action is the source of every widget id and of the form
        // fields that all later triggers send.
        String page = _gui.sendAction(work, _gui.get(work), "view", tool);

        String found = trigger(page, button(page, "Find content in workflow"), "ClickEvent");
        assertTrue(found, found.contains("Root") && found.contains("System"));

        // The same button id is used for the click and for the three CustomEvents that follow it.
        String execute = button(page, "No operation");
        String answer = trigger(page, execute, "ClickEvent");
        assertTrue(answer, answer.contains("postServerStart"));
        // the first event builds the list, each later one processes an item: 2 items, then done
        assertTrue(trigger(page, execute, "CustomEvent").contains("[false,null,0,0,0,0,0,0]"));
        assertTrue(trigger(page, execute, "CustomEvent").contains("[false,null,50,null,"));
        answer = trigger(page, execute, "CustomEvent");
        assertTrue(answer, answer.contains("[false,null,100,null,\"Operation done\""));
    }

    /** The id of the button with the label. */
    private static String button(String page, String label)
    {
        // Matches a button or input tag whose id holds lowercase letters, digits and underscores,
        // optionally followed by whitespace and the label. For example, <button id="a_1">  No
        // operation gives a_1.
        Matcher m = Pattern.compile("<(?:button|input)[^>]*id=['\"]([a-z_0-9]+)['\"][^>]*>(?:\\s*" + Pattern.quote(label)
            + ")?").matcher(page);
        while (m.find()) {
            // A match counts when the label is inside the tag or its trailing text (a value
            // attribute, for instance), or when it starts the next 200 characters. Math.min keeps
            // that window inside the page.
            if (m.group().contains(label) || page.substring(m.end(), Math.min(page.length(), m.end() + 200)).trim()
                .startsWith(label)) {
                return m.group(1);
            }
        }
        throw new IllegalStateException("No " + label + " in " + page);
    }

    /** Posts an AJAX event of a widget of the work frame as the page's AjaxEventController does. */
    private String trigger(String page, String widget, String event) throws Exception
    {
        // owid and ofid are the page's hidden form fields identifying the window and frame, and
        // the event argument names the event class. The form content is sent empty.
        Map<String, String> form = AdminGui.formFields(page);
        String json = String.format("{\"id\":1,\"method\":\"ajaxEvent.trigger\",\"params\":[\"%s\",{\"javaClass\":"
            + "\"com.dorvavia.orchid.ajax.event.%s\"},{\"javaClass\":\"com.dorvavia.orchid.ajax.impl.FormContent\","
            + "\"names\":[],\"values\":[]},\"%s\",\"%s\",\"work\"]}", widget, event, form.get("owid"), form.get("ofid"));
        return AdminGui.read(_gui.request("/cm/JSON-RPC", json));
    }
}
