package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

/**
 * The user session frame's My settings opens the user's settings; a locale chosen there is saved
 * with the user's data, as are the frame's perspectives and the language chosen in it.
 */
public class PersonalSettingsWebTest extends AdminGuiTestBase
{
    public void testMySettings() throws Exception
    {
        GuiPages work = openGui();
        String user = _gui.get(_frames.get("userSession"));
        // a perspective chosen posts the frame at once (its select's onchange)
        GuiPages session = new GuiPages(_gui, _frames.get("userSession"));
        String preview = "320, *, 400:cm.label.perspective.NavWorkPreview";
        user = session.submit(user, GuiPages.find(user, "<select name='([^']*)'[^>]*changePerspective\\(\\); sendForm\\(\\);'"),
            preview);
        String settings = GuiPages.find(user.replace("&quot;", "\""), "\\{\\$action:\"edit\", \\$target:\"work\", "
            + "\\$contentId:\"([^\"]*)\"\\}\\)' id='[^']*' title='Your personal settings'");
        String page = workAction("edit", settings);
        assertTrue(page, page.contains("Skin") && page.contains("Home department"));
        String locale = GuiPages.find(page, "<select name='([^']*)' id='[^']*'>\\s*<option value=\"en\"");
        page = work.act(work.submit(page, locale, "sv"), "saveAndView");
        // the view shows the home department by its viewer (a field without one shows the raw content view)
        assertTrue(page, page.contains("The content was saved") && page.contains("<h2>Home department</h2>"));
        String userData = settings.replaceFirst("^([0-9]+\\.[0-9]+).*", "$1");
        assertEquals("sv", GuiPages.content(_gui, userData).getComponent("dorvavia.Client", "locale"));

        // the frame's perspective control seeded the user's perspectives; its language select stores a change at once
        assertEquals("320, *, 0", GuiPages.content(_gui, userData).getComponent("dorvavia.availablePerspectives",
            "cm.label.perspective.NavWork"));
        String language = GuiPages.find(user, "<select name='([^']*)' id='[^']*' title='The language of your content'");
        String changed = GuiPages.find(user,
            "title='The language of your content' onchange='document\\.mainform\\.([^.]*)\\.value");
        session.submit(user, language, "sv", changed, "changed");
        assertEquals("sv", GuiPages.content(_gui, userData).getComponent("dorvavia.localization", "language"));

        // the frame as the save's reload of the window renders it keeps the perspective, which log out stores
        user = _gui.get(_frames.get("userSession"));
        session.submit(user, AdminGui.submitName(user, "Log out"), "x");
        assertEquals(preview, GuiPages.content(_gui, userData).getComponent("dorvavia.perspectiveControl",
            "selectedPerspective"));
        assertEquals("sv", GuiPages.content(_gui, userData).getComponent("dorvavia.Client", "locale"));
    }
}
