package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.test.common.AdminGuiTestBase;
import com.dorvavia.test.common.GuiPages;

/**
 * In an article's edit mode its field languages creates a language version of a variant (Svenska),
 * which the hub connects to the article; the article lists it, and the version's view shows its main
 * article, whose link switches back.
 */
public class LanguageVersionWebTest extends AdminGuiTestBase
{
    public void testCreateAndSwitchLanguageVersion() throws Exception
    {
        GuiPages pages = openGui();
        String work = _frames.get("work");
        String root = contentId("p.RootDepartment");
        String page = workAction("view", root);
        page = _gui.submit(work, page,
            GuiPages.find(page, "name=['\"]([a-z]+_[0-9]+)['\"][^>]*><button[^>]*contentcreatorcreatebutton"), "Create");
        String article = GuiPages.find(page, "setActiveContentId\\('(1\\.[0-9]+)");
        String text = "<input type=['\"]text['\"] name=['\"]([^'\"]+)";
        page = pages.act(page, "saveAndView", GuiPages.find(page, text), "Main",
            GuiPages.find(page, text.replace("(", "(?:") + "[\\s\\S]*?" + text), "Hello");
        page = pages.act(page, "edit");
        String select = GuiPages.find(page, "<select name='([^']*)'[^>]*>\\s*<option value=\"en\"");
        page = pages.press(page, "Create language version", 0, select, "sv");
        page = pages.act(page, "saveAndView");
        String version = GuiPages.find(page, "class='map'>[\\s\\S]*?alt='Svenska'[\\s\\S]*?\\$contentId:'([0-9.]+)'");
        assertFalse(page, page.contains("<option value=\"sv\""));
        // a click on a localization icon (dorvavia:action) opens the versions' popup (OAjaxLocalizationInfo)
        assertTrue(page, page.contains("'localizationPopup' == getActionFromTargetElement("));

        ContentRead main = GuiPages.content(_gui, article);
        assertEquals(version, main.getContentReference("dorvavia.localization.language", "sv").getContentIdString());
        assertEquals("sv", GuiPages.content(_gui, version).getComponent("dorvavia.localization", "variant"));

        page = _gui.sendAction(work, page, "view", version);
        assertTrue(page, page.contains("Showing a language version")
            && page.contains("$target:'work', $contentId:'" + article + "."));
    }
}
