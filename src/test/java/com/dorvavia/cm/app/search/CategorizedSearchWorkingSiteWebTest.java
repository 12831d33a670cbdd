package com.dorvavia.cm.app.search;

import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.TestBase;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The categorized search offers, after the taxonomy's dimensions, those of the user's working sites: the
 * example site's (its list categoryDimensions) include the tag dimension dimension.Tag, whose field is
 * p.TagCategoryDimensionInput (TagCategoryPolicy). (A class of its own: the hub starts once a test JVM.)
 */
public class CategorizedSearchWorkingSiteWebTest extends TestBase
{
    private AdminGui _gui;

    public void testWorkingSiteTagDimensionHasItsField() throws Exception
    {
        _gui = new AdminGui(getTempDir());
        _gui.start(new Callable<String>() {
            public String call() throws Exception
            {
                // the example site is the administrator's working site, as its user settings save it
                _gui.importContent("<content><metadata><contentid><major>UserData</major><externalid>98</externalid>"
                    + "</contentid></metadata><component group='workingSitesProvider/sites' name='count'>1</component>"
                    + "<contentref group='workingSitesProvider/sites' name='reference0'><contentid><externalid>site.example"
                    + "</externalid></contentid></contentref></content>");
                return "";
            }
        });
        _gui.login();
        Map<String, String> frames = _gui.openWindow();
        String path = frames.get("work");
        String form = GuiPages.find(_gui.get(frames.get("nav")), "\\$contentId:(?:'|&#39;|\\\\')([0-9.A-Z]+)[^>]*>Categorized search<");
        String page = _gui.sendAction(path, _gui.get(path), "view", form);
        assertTrue(page, page.contains("Example Site") && page.contains("freeTextCategoryDimension")
            && !page.contains("is not found") && page.contains("new JSTagCategoryAutoComplete()"));
        // the completion's script and stylesheet (orchid OAutoComplete's dependencies)
        assertTrue(_gui.get("/cm/script/dorvavia-search.js").contains("JSTagCategoryAutoComplete.prototype.init"));
        assertTrue(_gui.get("/cm/stylesheets/jquery-ui-1.8.4.custom.css").startsWith("200 "));
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            if (_gui != null) {
                _gui.stop();
            }
        } finally {
            super.tearDown();
        }
    }
}
