package com.dorvavia.cm.app.desktop.widget;

import com.dorvavia.cli.DorvaviaCommandLineInterfaceClient;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.AdminGuiTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GUI-20: the work frame's background creates the user's desktop and opens it; the URL viewer shows the
 * address set in the desktop's editor. GUI-21: the desktop's inbox shows content flagged for it as it is
 * committed.
 */
public class MyDesktopWebTest extends AdminGuiTestBase
{
    public void testDesktopUrlViewerAndInbox() throws Exception
    {
        _gui.login();
        String path = _gui.openWindow().get("work");
        String work = _gui.get(path);
        assertTrue(work, work.contains("My desktop") && work.contains("Inbox") && !work.contains("<iframe"));
        work = _gui.sendAction(path, work, "edit", find(work, "\\$action:\"edit\", \\$target:\"work\", \\$contentId:\"([0-9.A-Z-]+)\""));
        work = _gui.sendAction(path, work, "saveAndView",
            find(work, "\\$action:\"saveAndView\", \\$target:\"work\", \\$contentId:\"([0-9.A-Z-]+)\""),
            find(work, "Address</h2>\\s*<input type='text' name='([a-z0-9_]+)'"), "http://localhost/status");
        assertTrue(work, work.contains("<iframe id='") && work.contains("src='http://localhost/status'"));

        // GUI-21: content flagged for the inbox, committed meanwhile, comes in through InboxUpdateListener
        File content = new File(getTempDir(), "inbox.xml");
        FileOutputStream out = new FileOutputStream(content);
        out.write(("<batch xmlns='http://www.dorvavia.com/dorvavia/cm/xmlio'><content><metadata><contentid>"
            + "<major>Content</major><externalid>test.inbox</externalid></contentid><input-template>"
            + "<externalid>p.moderation.Comment</externalid></input-template><security-parent>"
            + "<externalid>p.RootDepartment</externalid></security-parent></metadata>"
            + "<component group='dorvavia.Content' name='name'>For the inbox</component>"
            + "<component group='p.Inbox' name='showContent'>true</component></content></batch>").getBytes("UTF-8"));
        out.close();
        new JavaMain(getTempDir(), DorvaviaCommandLineInterfaceClient.class.getName(), new String[0], "import", "-c",
            _gui.getHub().getConnectionPropertiesUrl().toString(), "-u", "sysadmin", "-p", "sysadmin", content.getPath()).run("");
        assertFalse(work, work.contains("For the inbox"));
        for (int i = 0; i < 30 && !work.contains("For the inbox"); i++) {
            Thread.sleep(1000);
            work = _gui.submit(path, work);
        }
        assertTrue(work, work.matches("(?s).*class=\"cm-inbox\".*For the inbox.*"));
    }

    static String find(String page, String regex)
    {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(regex + " not in " + page, m.find());
        return m.group(1);
    }
}
