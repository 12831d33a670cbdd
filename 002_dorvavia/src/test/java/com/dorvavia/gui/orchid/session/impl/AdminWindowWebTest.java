package com.dorvavia.gui.orchid.session.impl;

import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.TestBase;

import java.util.Map;

/**
 * GUI-1, GUI-2: after db-install imported the system content, the administrator logs in, /cm/ leads to the
 * frame set, whose frames show the logged-in user, the content tree, the work pane and the search frame; a
 * department opened from the tree shows in the work pane; the user session frame logs out.
 */
public class AdminWindowWebTest extends TestBase
{
    private AdminGui _gui;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _gui = new AdminGui(getTempDir());
        _gui.start();
    }

    @Override
    protected void tearDown() throws Exception
    {
        _gui.stop();
        super.tearDown();
    }

    public void testLogInOpenTheFramesBrowseAndLogOut() throws Exception
    {
        assertEquals(302, _gui.request("/cm/", null).getResponseCode());
        assertEquals(302, _gui.login().getResponseCode());
        String index = _gui.request("/cm/", null).getHeaderField("Location");
        assertTrue(index, index.endsWith("/dorvavia/cm/CM"));

        Map<String, String> frames = _gui.openWindow();
        assertEquals("[userSession, nav, work, search, preview]", frames.keySet().toString());
        String user = _gui.get(frames.get("userSession"));
        assertTrue(user, user.startsWith("200 ") && user.contains("sysadmin") && user.contains("Log out"));
        String nav = _gui.get(frames.get("nav"));
        assertTrue(nav, nav.contains(">System</a>") && nav.contains(">Security root</a>"));
        String work = _gui.get(frames.get("work"));
        assertTrue(work, work.startsWith("200 ") && work.contains("script/dorvavia-core.js"));
        assertTrue(_gui.get(frames.get("search")).startsWith("200 "));

        // GUI-2: the tree's link sends a view event to the work frame, which shows the department
        java.util.regex.Matcher view = java.util.regex.Pattern.compile(
            "\\$contentId:(?:'|&#39;|\\\\')([0-9.A-Z]+)[^>]*>System<").matcher(nav);
        assertTrue(nav, view.find());
        work = _gui.sendAction(frames.get("work"), work, "view", view.group(1));
        assertTrue(work, work.contains("System") && work.contains("maxNumberOfTabs"));

        String logout = AdminGui.submitName(user, "Log out");
        String out = _gui.submit(frames.get("userSession"), user, logout, "x");
        assertTrue(out, out.startsWith("302 "));
        // the frame goes on to the logout URL: the user module's login servlet
        _gui.get("/login?invalidate=true");
        assertEquals(302, _gui.request("/cm/CM", null).getResponseCode());
    }
}
