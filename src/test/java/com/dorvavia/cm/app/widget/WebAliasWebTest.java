package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.siteengine.structure.Site;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

/**
 * A page's web alias, made in its web alias field, is saved in its site's aliases, where the site's
 * web alias redirector looks it up; a site's domain alias is kept in the sites department. The page's other fields (layout, cache time, stylesheets, feeds, path segment)
 * are viewed by their widgets.
 */
public class WebAliasWebTest extends AdminGuiTestBase
{
    /** The raw content view's table of components. */
    private static final String RAW = "(?s).*<td>\\s*dorvavia\\.Content\\s*</td>.*";

    public void testNewAliasLeadsToPage() throws Exception
    {
        GuiPages work = openGui();
        ContentId news = aliases("site.example.news", null);
        String page = workAction("edit", news.getMajor() + "." + news.getMinor());

        page = work.press(page, "New", 0);
        String alias = GuiPages.find(page, "<h2>Alias</h2><br />\\s*<input [^>]*name='([^']*)'");
        page = work.press(page, "OK", 0, alias, "topnews");
        page = work.act(page, "saveAndView");
        assertTrue(page, page.contains("class='field webAlias'") && page.contains("Template: Page"));
        assertFalse(page, page.matches("(?s).*<table>\\s*<tr>\\s*<td>.*")); // the page's fields have widgets, not the raw content view
        assertEquals(news, aliases("site.example", "/topnews"));
    }

    /**
     * The site's domain alias, made in its domain aliases field, is kept in the sites department's
     * domains, leading to the site; the site and its article are viewed by their fields' widgets.
     */
    public void testDomainAliasLeadsToSite() throws Exception
    {
        GuiPages work = openGui();
        ContentId site = aliases("site.example", null);
        String page = work.press(workAction("edit", site.getMajor() + "." + site.getMinor()), "New", 1);
        String alias = GuiPages.find(page, "<b>Alias</b><br />\\s*<input [^>]*name='([^']*)'");
        page = work.act(work.press(page, "OK", 0, alias, "http://www.example.test"), "saveAndView");
        assertTrue(page, page.contains("class='field domainAliases'") && page.contains("Template: Site"));
        assertFalse(page, page.matches(RAW)); // the site's fields have widgets, not the raw content view
        ContentId sites = aliases("p.siteengine.Sites.d", null);
        assertEquals(site, _gui.getHub().withClient(cmServer -> cmServer.getContent(sites)
            .getContentReference("domains", "http://www.example.test").getContentId()));
        page = workAction("view", "site.example.article.welcome");
        assertTrue(page, page.contains("Template: Article") && !page.matches(RAW));
    }

    /**
     * The content id of an external id, or with alias the destination of that alias of the site.
     */
    private ContentId aliases(String externalId, String alias) throws Exception
    {
        return _gui.getHub().withClient(cmServer -> {
            ContentId id = cmServer.translateSymbolicContentId(new ExternalContentId(externalId)).getContentId();
            return alias == null ? id : (ContentId) ((Site) cmServer.getPolicy(id)).getWebAliases().get(alias);
        });
    }
}
