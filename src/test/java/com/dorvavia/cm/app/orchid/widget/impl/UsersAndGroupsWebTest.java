package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.test.common.AdminGuiTestBase;
import com.dorvavia.test.common.GuiPages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On the root department (the administrator's home department) the administrator opens users and
 * groups, creates a user and a group with the user as member, and gives the user READ in the department's
 * ACL (its properties); the new user logs in and sees the content tree.
 */
public class UsersAndGroupsWebTest extends AdminGuiTestBase
{
    private static final String ACTION = "com.dorvavia.cm.app.orchid.event.impl.EventDataUtil$ActionEventData";

    public void testCreateUserAndGroupEditAclNewUserLogsIn() throws Exception
    {
        openGui();
        String path = _frames.get("work");
        String work = workAction("editUsersAndGroups", "2.0");
        work = _gui.submit(path, work, button(work, "Create user"), "x");
        String[] passwords = all(work, "type='password' name='([a-z0-9_]+)'");
        String userId = GuiPages.find(work, "\\$action:\"saveAndView\", \\$target:\"work\", \\$contentId:\"([0-9.]+)\"");
        String loginName = GuiPages.find(work, "Login name</h2>\\s*<input type='text' name='([a-z0-9_]+)'");
        // the policies refuse a one-letter login name and passwords that differ, with their messages
        String refused = _gui.sendAction(path, work, "saveAndView", userId, loginName, "e", passwords[0], "secret1",
            passwords[1], "secret2");
        assertTrue(refused, refused.contains("The login name is too short") && refused.contains("The passwords differ"));
        // the refused page does not carry the typed passwords back
        assertFalse(refused, refused.contains("secret1") || refused.contains("secret2"));
        // The name that the user is shown by (a lock's holder)
        work = _gui.sendAction(path, refused, "saveAndView", userId, loginName, "editor", passwords[0], "secret1",
            passwords[1], "secret1", GuiPages.find(work, "First name<span[^<]*</span></h2>\\s*<input type='text' name='([a-z0-9_]+)'"), "Erin",
            GuiPages.find(work, "Last name<span[^<]*</span></h2>\\s*<input type='text' name='([a-z0-9_]+)'"), "Editor");
        assertTrue(work, work.contains("The user was saved"));

        work = _gui.submit(path, work, GuiPages.find(work, "document.mainform.([a-z0-9_]+), \"x\"\\)'>Groups<"), "x");
        work = _gui.submit(path, work, button(work, "Create group"), "x");
        work = _gui.submit(path, work, GuiPages.find(work, "Group name\\s*</h2>\\s*<input type='text' name='([a-z0-9_]+)'"),
            "editors", button(work, "Search"), "x", allUsers(work), "true");
        work = _gui.submit(path, work, GuiPages.find(work, "<select name='([a-z0-9_]+)'[^>]*class='userSelect'"),
            GuiPages.find(work, "<option value=\"([^\"]*)\"[^>]*>Erin Editor \\(editor\\)<"), button(work, "Add user"), "x");
        work = _gui.submit(path, work, "eventDataClass", ACTION, "$action", "saveAndClose", "$viewId",
            GuiPages.find(work, "\\$action:\"saveAndClose\", \\$viewId:\"([0-9]+)\""));
        assertTrue(work, work.matches("(?s).*Group name.*>editors<.*"));
        work = _gui.submit(path, work, "eventDataClass", ACTION, "$action", "closeAndReturn", "$viewId",
            GuiPages.find(work, "\\$action:\"closeAndReturn\", \\$viewId:\"([0-9]+)\""));

        // the ACL editor of the department's properties: add the user, give it READ on departments, save
        work = _gui.sendAction(path, work, "properties", "2.0");
        String selector = GuiPages.find(work, "Show users and groups</label>&nbsp;\\s*<input type='checkbox' name='([a-z0-9_]+)'");
        work = _gui.submit(path, work, selector, "true");
        work = _gui.submit(path, work, selector, "true", button(work, "Search"), "x", allUsers(work), "true");
        work = _gui.submit(path, work, selector, "true", GuiPages.find(work, "<select name='([a-z0-9_]+)'[^>]*class='userSelect'"),
            GuiPages.find(work, "<option value=\"([^\"]*)\"[^>]*>Erin Editor \\(editor\\)<"), button(work, "Add user"), "x");
        work = departmentTab(path, work);
        work = _gui.sendAction(path, work, "saveAndReturn", "2.0.LATEST-COMMITTED", checked(work, read(work)));
        work = departmentTab(path, _gui.sendAction(path, work, "properties", "2.0"));
        // each permission's tooltip is a text, not its key
        assertTrue(work, work.contains("name='" + read(work) + "' value='true'  id='" + read(work) + "' checked=")
            && !work.contains("cm.permission."));

        _gui.get("/login?invalidate=true");
        String location = _gui.request("/login", "j_username=editor&j_password=secret1&j_uri=%2Fdorvavia%2Fcm%2F")
            .getHeaderField("Location");
        assertTrue(location, location.endsWith("/dorvavia/cm/"));
        Map<String, String> frames = _gui.openWindow();
        String nav = _gui.get(frames.get("nav"));
        assertTrue(nav, nav.contains(">System</a>"));
        String user = _gui.get(frames.get("userSession"));
        assertTrue(user, user.contains("Erin Editor"));
        // The user's own settings offer what the administrator's do, and their view shows no raw components
        String settings = GuiPages.find(user.replace("&quot;", "\""),
            "\\$contentId:\"([^\"]*)\"\\}\\)' id='[^']*' title='Your personal settings'");
        work = _gui.sendAction(frames.get("work"), _gui.get(frames.get("work")), "edit", settings);
        assertTrue(work, work.contains("Skin") && work.contains("Home department") && work.contains("Working sites"));
        work = new GuiPages(_gui, frames.get("work")).act(work, "saveAndView");
        assertTrue(work, work.contains("The content was saved") && !work.contains("pendingPassword"));
    }

    private String departmentTab(String path, String page) throws Exception
    {
        return _gui.submit(path, page, GuiPages.find(page, "document.mainform.([a-z0-9_]+), \"x\"\\)'[^>]*>Department \\(this\\)<"), "x");
    }

    /** The user's first box (READ) in the department's tab. */
    private static String read(String page)
    {
        return GuiPages.find(page, ">Erin Editor \\(editor\\)</a>\\s*</td>\\s*<td>\\s*<input type='checkbox' name='([a-z0-9_]+)'");
    }

    private static String allUsers(String page)
    {
        return GuiPages.find(page, "All users</td><td>\\s*<input type='checkbox' name='([a-z0-9_]+)'");
    }

    /** The name of the hidden field of the button labelled label (OSubmitButton). */
    static String button(String page, String label)
    {
        return GuiPages.find(page, "document\\.mainform\\.([A-Za-z0-9_]+)\\.value=[^>]*>" + Pattern.quote(label) + "<");
    }

    /** The checked boxes of the page and the given ones, as a browser sends them. */
    static String[] checked(String page, String... boxes)
    {
        List<String> values = new ArrayList<String>();
        for (String box : all(page, "<input type='checkbox' name='([a-z0-9_]+)'[^>]*checked='checked'")) {
            values.add(box);
            values.add("true");
        }
        for (String box : boxes) {
            values.add(box);
            values.add("true");
        }
        return values.toArray(new String[values.size()]);
    }

    static String[] all(String page, String regex)
    {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile(regex).matcher(page);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found.toArray(new String[found.size()]);
    }
}
