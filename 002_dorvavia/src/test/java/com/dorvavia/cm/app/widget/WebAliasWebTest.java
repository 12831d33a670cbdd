package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.siteengine.structure.Site;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

/**
 * GUI-23: a page's web alias, made in its web alias field, is saved in its site's aliases, where the site's
 * web alias redirector looks it up. The page's other fields (layout, cache time, stylesheets, feeds, path segment)
 * are viewed by their widgets.
 */
public class WebAliasWebTest extends AdminGuiTestBase
{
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
