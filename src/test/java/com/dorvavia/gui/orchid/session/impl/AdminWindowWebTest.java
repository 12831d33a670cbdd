package com.dorvavia.gui.orchid.session.impl;

import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.AdminGuiTestBase;
import com.dorvavia.test.common.GuiPages;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * After db-install imported the system content, the administrator logs in, /cm/ leads to the
 * frame set, whose frames show the logged-in user, the content tree, the work pane and the search frame; a
 * department opened from the tree shows in the work pane, the system department as the system configuration page, the
 * root's content inspector beside its fields; the user session frame's preview control links its fixed time to
 * its client widget, and the frame logs out.
 */
public class AdminWindowWebTest extends AdminGuiTestBase
{
    public void testLogInOpenTheFramesBrowseAndLogOut() throws Exception
    {
        assertEquals(302, _gui.request("/cm/", null).getResponseCode());
        // A refused login's message key, whose text the login page reads from the GUI's texts
        String refused = _gui.request("/login", "j_username=sysadmin&j_password=wrong").getHeaderField("Location");
        assertTrue(refused, refused.endsWith("accessMessage=user.msg.InvalidLoginCredentials")
            && _gui.get("/login.html").contains("localization?prefix=user.msg")
            && _gui.get("/localization?prefix=user.msg&locale=en").contains("user.msg.InvalidLoginCredentials=Wrong user name or password"));
        assertEquals(302, _gui.login().getResponseCode());
        String index = _gui.request("/cm/", null).getHeaderField("Location");
        assertTrue(index, index.endsWith("/dorvavia/cm/CM"));

        Map<String, String> frames = _gui.openWindow();
        assertEquals("[userSession, nav, work, search, preview]", frames.keySet().toString());
        String user = _gui.get(frames.get("userSession"));
        assertTrue(user, user.startsWith("200 ") && user.contains("System Administrator") && user.contains("Log out"));
        // p.KeyboardShortcuts' keys go to the top window's controller
        assertTrue(user, user.contains("KeyboardShortcutsController.registerKeyBindings({") && user.contains("'S': 'Save'"));
        String nav = _gui.get(frames.get("nav"));
        assertTrue(nav, nav.contains(">System</a>") && nav.contains(">Security root</a>"));
        String work = _gui.get(frames.get("work"));
        assertTrue(work, work.startsWith("200 ") && work.contains("script/dorvavia-core.js"));
        // The desktop's buttons name their images (no image path joined with null); the tree shown again
        // lists each action of a child's menu once
        assertFalse(work, work.contains("imagesnull"));
        nav = _gui.get(frames.get("nav"));
        assertEquals(nav, nav.split("showPopupMenu\\(event, ").length, nav.split("\\['View', ").length);
        // a tree entry's menu link shows an image that the web application has (the placeholders)
        String icon = GuiPages.find(nav, "class='popupMenu'[^>]*><img src='([^']+)'");
        HttpURLConnection image = _gui.request("/cm/" + icon, null);
        assertEquals(icon, "200 image/png", image.getResponseCode() + " " + image.getContentType());
        assertTrue(_gui.get(frames.get("search")).startsWith("200 "));

        // The GUI's statistics (the active sessions, the widget metrics switched on by
        // p.config.OrchidMetricsConfig) are MBeans of the status page; the error page
        String status = _gui.get("/status?rawdata=");
        assertTrue(status, status.contains("name=GuiStatistics:ActiveSessions:1")
            && status.contains("name=OrchidMetrics:LogMetrics:true"));
        String error = _gui.get("/cm/ErrorPage.jsp?owid=1");
        assertTrue(error, error.contains("An error occurred during the requested operation")
            && error.contains("href='CM?owid=1'"));

        // The tree's link sends a view event to the work frame, which shows the department
        java.util.regex.Matcher view = java.util.regex.Pattern.compile(
            "\\$contentId:(?:'|&#39;|\\\\')([0-9.A-Z]+)[^>]*>System<").matcher(nav);
        assertTrue(nav, view.find());
        work = _gui.sendAction(frames.get("work"), work, "view", view.group(1));
        // The system department is viewed as the system configuration page (OSystemConfigWidget)
        assertTrue(work, work.contains("System") && work.contains("Most tabs in the work pane"));
        // its content id field, shown the first time, has Enter click the field's view button
        assertTrue(work, work.contains("onkeypress='if (isEnter(event)) { "));

        // The root department's view offers the content inspector beside its fields
        view = java.util.regex.Pattern.compile("\\$contentId:(?:'|&#39;|\\\\')([0-9.A-Z]+)[^>]*>Root<").matcher(nav);
        assertTrue(nav, view.find());
        work = _gui.sendAction(frames.get("work"), work, "view", view.group(1));
        java.util.regex.Matcher inspector = java.util.regex.Pattern.compile(
            "<select name=['\"]([a-z]+_[0-9]+)['\"][^>]*>\\s*<option value=['\"][0-9]+['\"][^>]*>Template: Department<.*?"
            + "<option value=['\"]([0-9]+)['\"]>Content inspector<.*?name=['\"]([a-z]+_[0-9]+)['\"] id=[^>]*><button[^>]*>Choose<",
            java.util.regex.Pattern.DOTALL).matcher(work);
        assertTrue(work, inspector.find());
        work = _gui.submit(frames.get("work"), work, inspector.group(1), inspector.group(2), inspector.group(3), "Choose");
        assertTrue(work, work.contains("General information") && work.contains("p.RootDepartment"));

        // the preview control's fixed time: its time link calls the control's client widget
        java.util.regex.Matcher fixed = java.util.regex.Pattern.compile(
            "name='([a-zA-Z]+_[0-9]+)' value='true'[^>]*onclick='([a-zA-Z]+_[0-9]+)\\.value=\"changed\"").matcher(user);
        assertTrue(user, fixed.find());
        user = _gui.submit(frames.get("userSession"), user, fixed.group(1), "true", fixed.group(2), "changed");
        assertTrue(user, user.matches(
            "(?s).*<a href='javascript:[^']*\\.setFixedTimeForPreview\\(\"[0-9]{2}:[0-9]{2}\"\\);' id=.*"));

        String logout = AdminGui.submitName(user, "Log out");
        String out = _gui.submit(frames.get("userSession"), user, logout, "x");
        assertTrue(out, out.startsWith("302 "));
        // the frame goes on to the logout URL: the user module's login servlet
        _gui.get("/login?invalidate=true");
        assertEquals(302, _gui.request("/cm/CM", null).getResponseCode());
    }
}
