/*
 * Starts an embedded Solr web app for each test, adds documents to its internal index with a SolrJ
 * client, and queries them through a PostFilteredSolrSearchClient registered in an application.
 * Every document has the same text and carries fields for visibility, on and off times (with flags
 * saying whether each is set), input template and page. Results are always sorted by contentId, so
 * the expected lists come in a fixed order.
 */
package com.dorvavia.search.solr;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ContentId;
import com.dorvavia.search.solr.querydecorators.TimeStateFiltered;
import com.dorvavia.search.solr.querydecorators.UnderPage;
import com.dorvavia.search.solr.querydecorators.VisibleOnline;
import com.dorvavia.search.solr.querydecorators.WithDecorators;
import com.dorvavia.search.solr.querydecorators.WithInputTemplate;
import com.dorvavia.test.common.SolrWebApp;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.eclipse.jetty.server.Server;

/**
 * The rules the search clients rest on, against the shipped Solr schema: query decorators select by visibility,
 * time state, input template and page; post filters drop hits from pages that are still filled up to their size.
 */
public class SolrSearchRulesTest extends TestBase
{
    /**
     * One hour in milliseconds, used to place on and off times either side of now.
     */
    private static final long HOUR = 3600 * 1000L;

    private Server server;
    private StandardApplication application;
    private PostFilteredSolrSearchClient client;
    private CommonsHttpSolrServer solr;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // Solr keeps its data under the test's temp dir.
        server = SolrWebApp.start(new File(getTempDir(), "solr-data"));
        String url = SolrWebApp.url(server);
        // Direct SolrJ client on the 'internal' index, used only to add and commit test documents;
        // the search client reaches the same index by server URL and index name.
        solr = new CommonsHttpSolrServer(url + "/internal");
        application = new StandardApplication("rules");
        client = new PostFilteredSolrSearchClient(null);
        client.setSolrServerUrl(new SolrServerUrl(url));
        client.setIndexName(new SolrIndexName("internal"));
        // Registered and initialized by application.init(), which comes after its server URL and
        // index name are set.
        application.addApplicationComponent(client);
        application.init();
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The application is destroyed before the Solr server its client talks to is stopped.
        application.destroy();
        server.stop();
        super.tearDown();
    }

    public void testDecoratorsSelectByVisibilityTimeStateTemplateAndPage() throws Exception
    {
        long now = System.currentTimeMillis();
        add("1.1", true, null, null, "article", "2.1");
        add("1.2", true, new Date(now + HOUR), null, "article", "2.1");   // not yet on
        add("1.3", true, null, new Date(now - HOUR), "article", "2.1");   // already off
        add("1.4", false, null, null, "article", "2.1");                  // not visible online
        add("1.5", true, new Date(now - HOUR), new Date(now + HOUR), "image", "2.2");
        // Added documents are searchable only after a commit.
        solr.commit();

        // Visible and within their times: 1.1 has no times and 1.5 is between its on and off
        // times; 1.2 is not yet on, 1.3 already off and 1.4 not visible.
        assertEquals("[1.1, 1.5]", ids(new WithDecorators(new VisibleOnline(), new TimeStateFiltered())
            .decorate(new SolrQuery("*:*"))));
        // Without the time filter, 1.2 and 1.3 come back; -contentId:1.1 drops 1.1, VisibleOnline
        // drops 1.4, and both templates are allowed, so 1.5 stays.
        assertEquals("[1.2, 1.3, 1.5]", ids(new WithDecorators(new VisibleOnline(), new WithInputTemplate("article", "image"))
            .decorate(new SolrQuery("text:crossing -contentId:1.1"))));
        // Only 1.5 was added with page 2.2.
        assertEquals("[1.5]", ids(new UnderPage(new ContentId(2, 2)).decorate(new SolrQuery("*:*"))));
    }

    public void testPostFilteredPagesHoldOnlyAcceptedHitsUpToThePageSize() throws Exception
    {
        // Seven visible articles, 1.1 to 1.7, all on page 2.1.
        for (int i = 1; i <= 7; i++) {
            add("1." + i, true, null, null, "article", "2.1");
        }
        solr.commit();
        PostFilter evenOnly = new PostFilter() {
            public boolean accept(ContentId id)
            {
                // Accepts even minors only: 1.2, 1.4 and 1.6.
                return id.getMinor() % 2 == 0;
            }
        };
        List<String> pages = new ArrayList<String>();
        // Page size 2 over hits sorted by contentId: the first page is filled with two accepted
        // hits, skipping the odd ones, and the last page holds the one accepted hit left.
        for (SearchResultPage page : client.filteredSearch(new SolrQuery("*:*").setSortField("contentId", SolrQuery.ORDER.asc), 2, evenOnly)) {
            pages.add(ids(page.getHits()));
        }
        assertEquals("[[1.2, 1.4], [1.6]]", pages.toString());
    }

    private void add(String id, boolean visible, Date onTime, Date offTime, String template, String page) throws Exception
    {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("contentId", id);
        doc.addField("text", "zebra crossing");
        doc.addField("visibleOnline", visible);
        // The flags are set in every case; the dates are added only when given.
        doc.addField("onTimeDefined", onTime != null);
        doc.addField("offTimeDefined", offTime != null);
        if (onTime != null) {
            doc.addField("onTime", onTime);
        }
        if (offTime != null) {
            doc.addField("offTime", offTime);
        }
        doc.addField("inputTemplate", template);
        doc.addField("page", page);
        solr.add(doc);
    }

    private String ids(SolrQuery query) throws Exception
    {
        // Page size 10 is more than the five documents the decorator test adds, so page 0 holds
        // every hit.
        return ids(client.search(query.setSortField("contentId", SolrQuery.ORDER.asc), 10).getPage(0).getHits());
    }

    private static String ids(List<ContentId> hits)
    {
        // Content id strings in hit order, printed as a list such as [1.1, 1.5].
        List<String> ids = new ArrayList<String>();
        for (ContentId id : hits) {
            ids.add(id.getContentIdString());
        }
        return ids.toString();
    }
}
