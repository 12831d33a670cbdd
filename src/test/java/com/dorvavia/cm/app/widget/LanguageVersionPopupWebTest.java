package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.AdminGuiTestBase;
import com.dorvavia.test.common.GuiPages;

import java.io.File;
import java.util.Map;

/**
 * The language versions' popup of an article with a language version (OAjaxLocalizationInfo, OLocalizationInfo)
 * offers the missing languages; its add button pressed with none chosen leaves the article as it was, unlocked.
 */
public class LanguageVersionPopupWebTest extends AdminGuiTestBase
{
    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // the popup comes by an AJAX event, which the web application takes when started for them
        _gui.stop();
        _gui = new AdminGui(new File(getTempDir(), "ajax"));
        _gui.start("");
    }

    public void testAddWithNoLanguageChosenLeavesTheArticleUnlocked() throws Exception
    {
        GuiPages pages = openGui();
        String work = _frames.get("work");
        String page = workAction("view", contentId("p.RootDepartment"));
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

        // a click on the article's localization icon, as the page's AjaxEventController sends it
        Map<String, String> form = AdminGui.formFields(page);
        String click = String.format("{\"id\":1,\"method\":\"ajaxEvent.trigger\",\"params\":[\"%s\",{\"javaClass\":"
            + "\"com.dorvavia.orchid.ajax.event.ClickEvent\",\"sourceElementAttributes\":{\"javaClass\":\"java.util.HashMap\","
            + "\"map\":{\"dorvavia:action\":\"localizationPopup\",\"dorvavia:contentid\":\"%s\"}}},{\"javaClass\":"
            + "\"com.dorvavia.orchid.ajax.impl.FormContent\",\"names\":[],\"values\":[]},\"%s\",\"%s\",\"work\"]}",
            GuiPages.find(page, "addOnClickEvent\\(\"([a-z_0-9]+)\"[^;]*'localizationPopup'"),
            GuiPages.find(page, "alt='Main version'[^>]*dorvavia:contentid='([0-9.]+)'"), form.get("owid"), form.get("ofid"));
        String popup = AdminGui.read(_gui.request("/cm/JSON-RPC", click));
        assertTrue(popup, popup.contains("<option value=\\\"de\\\">Deutsch"));
        // its add button pressed with no language chosen in its select
        pages.submit(page, GuiPages.find(popup, "document\\.mainform\\.([a-z_0-9]+)\\.value=\\\\\"null\\\\\"; sendForm"), "null");
        // no new version of the article is left open, locked
        assertNull(_gui.getHub().withClient(
            cmServer -> cmServer.getContent(ContentIdFactory.createContentId(article).getLatestVersionId()).getLockInfo()));
    }
}
