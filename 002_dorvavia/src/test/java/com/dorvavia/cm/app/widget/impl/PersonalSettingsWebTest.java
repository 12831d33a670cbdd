package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

import java.util.Map;

/**
 * GUI-19: the user session frame's My settings opens the user's settings; a locale chosen there is saved
 * with the user's data.
 */
public class PersonalSettingsWebTest extends AdminGuiTestBase
{
    public void testMySettings() throws Exception
    {
        _gui.login();
        Map<String, String> frames = _gui.openWindow();
        GuiPages work = new GuiPages(_gui, frames.get("work"));
        String user = _gui.get(frames.get("userSession"));
        String settings = GuiPages.find(user.replace("&quot;", "\""), "\\{\\$action:\"edit\", \\$target:\"work\", "
            + "\\$contentId:\"([^\"]*)\"\\}\\)' id='[^']*' title='Your personal settings'");
        String page = _gui.sendAction(frames.get("work"), _gui.get(frames.get("work")), "edit", settings);
        assertTrue(page, page.contains("Skin") && page.contains("Home department"));
        String locale = GuiPages.find(page, "<select name='([^']*)' id='[^']*'>\\s*<option value=\"en\"");
        page = work.act(work.submit(page, locale, "sv"), "saveAndView");
        assertTrue(page, page.contains("The content was saved"));
        String userData = settings.replaceFirst("^([0-9]+\\.[0-9]+).*", "$1");
        assertEquals("sv", GuiPages.content(_gui, userData).getComponent("dorvavia.Client", "locale"));
    }
}
