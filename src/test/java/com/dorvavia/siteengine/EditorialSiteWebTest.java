package com.dorvavia.siteengine;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomainWrite;
import com.dorvavia.siteengine.preview.InteractivePreviewModelManager;
import com.dorvavia.siteengine.preview.PreviewStateBean;
import com.dorvavia.siteengine.preview.SlotBean;
import com.dorvavia.siteengine.preview.SlotStateBean;
import com.dorvavia.siteengine.structure.impl.PagePolicy;
import com.dorvavia.test.common.SiteServer;
import com.dorvavia.test.common.TestBase;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The site web application over the shipped site and editorial content: time publishing windows
 * and a publishing queue, the site engine's model domain.
 */
public class EditorialSiteWebTest extends TestBase
{
    private SiteServer _site;
    private final Map<String, String> _ids = new HashMap<String, String>();

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // the season's queue entry gets today's yearly window (dd/MM, as the filter formats dates)
        SimpleDateFormat yearly = new SimpleDateFormat("dd/MM");
        String today = String.valueOf(yearly.parse(yearly.format(new Date())).getTime());
        _site = new SiteServer(getTempDir());
        // as db-install: the GUI's content (which the preview's toolbar frame uses) before the site's
        _site.start(new String[] { "/com/dorvavia/cm/app/system-content.xml", "/com/dorvavia/siteengine/content.xml",
            "/com/dorvavia/siteengine/editorial-content.xml" }, new String[] { "30844800000", today, "31017600000", today },
            cmServer -> {
                for (String id : new String[] { "site.example.news", "site.example.article.lastyear",
                    "site.example.queue.today", "site.example.article.welcome" }) {
                    _ids.put(id, SiteServer.id(cmServer, id));
                }
                return null;
            });
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            _site.stop();
        } finally {
            super.tearDown();
        }
    }

    public void testContentIsShownInsideItsWindowAndTheQueueListsTodaysEntries() throws Exception
    {
        String page = _site.get("/news-" + _ids.get("site.example.news"));
        assertTrue(page, page.startsWith("200 "));
        assertTrue(page, page.contains("<h2>Welcome to the example site</h2>"));
        // the queue "Today": the entry without spans and the one whose yearly window is today
        assertTrue(page, page.contains("<h3>Today</h3>"));
        assertTrue(page, page.contains("<h2>Notice of the day</h2>") && page.contains("<h2>Season's greetings</h2>"));
        // the article whose window closed is neither on the page nor at its own URL
        assertFalse(page, page.contains("Closing notice"));
        assertTrue(_site.get("/news-" + _ids.get("site.example.news") + "/" + _ids.get("site.example.article.lastyear")).startsWith("404 "));
    }

    public void testASlotEditedFromThePreviewToolbarIsCommitted() throws Exception
    {
        // The toolbar's commit (OPreviewToolbar) hands the page's slots to the model manager
        assertTrue(_site.getHub().withClient(cmServer -> {
            SlotBean slot = new SlotBean();
            slot.setContentId(_ids.get("site.example.news"));
            // the slot's policy name, as the preview marks it on the page
            PagePolicy news = (PagePolicy) cmServer.getPolicy(new ExternalContentId("site.example.news"));
            slot.setSlotId(news.getSelectedPageLayout().getChildPolicy("main").getPolicyName());
            slot.setElements(Arrays.asList(_ids.get("site.example.queue.today"), _ids.get("site.example.article.welcome")));
            SlotStateBean slots = new SlotStateBean();
            slots.setSlots(Collections.singletonList(slot));
            PreviewStateBean state = new PreviewStateBean();
            state.setSlotStateBean(slots);
            state.setEditablesMap(new HashMap<String, Map<String, Object>>());
            return new InteractivePreviewModelManager(cmServer, new PolicyCMServerModelDomainWrite(cmServer, "modelDomain"))
                .commit(state);
        }).isSuccessful());

        // the site's client syncs on its heartbeat: the queue now comes before the article
        String page = _site.get("/news-" + _ids.get("site.example.news"));
        for (int i = 0; i < 50 && page.indexOf("<h3>Today</h3>") > page.indexOf("<h2>Welcome"); i++) {
            Thread.sleep(200);
            page = _site.get("/news-" + _ids.get("site.example.news"));
        }
        assertTrue(page, page.indexOf("<h3>Today</h3>") < page.indexOf("<h2>Welcome to the example site</h2>"));
    }

    public void testTheSiteDescribesTheModelsOfItsContent() throws Exception
    {
        // The domain that the site engine set, with the model of a content found by external id
        String model = _site.get("/modeldescription?op=model&cid=site.example&fmt=text");
        assertTrue(model, model.startsWith("200 p.siteengine.IT.Site {"));
        assertTrue(model, model.contains("RW java.lang.String value = '" + _site.getUrl() + "'"));
    }
}
