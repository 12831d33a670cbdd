package com.dorvavia.cm.app.widget;

import com.dorvavia.cli.DorvaviaCommandLineInterfaceClient;
import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.AdminGuiTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GUI-28: a comment (p.moderation.Comment) shows its moderation state in the admin GUI; the editor accepts
 * it and the saved comment is accepted.
 */
public class ModerationStateWebTest extends AdminGuiTestBase
{
    public void testAcceptComment() throws Exception
    {
        File comment = new File(getTempDir(), "comment.xml");
        FileOutputStream out = new FileOutputStream(comment);
        out.write(("<batch xmlns='http://www.dorvavia.com/dorvavia/cm/xmlio'><content><metadata><contentid>"
            + "<major>Content</major><externalid>test.comment</externalid></contentid><input-template>"
            + "<externalid>p.moderation.Comment</externalid></input-template><security-parent>"
            + "<externalid>p.RootDepartment</externalid></security-parent></metadata>"
            + "<component group='comment' name='text'>Nice</component></content></batch>").getBytes("UTF-8"));
        out.close();
        String imported = new JavaMain(getTempDir(), DorvaviaCommandLineInterfaceClient.class.getName(), new String[0],
            "import", "-c", _gui.getHub().getConnectionPropertiesUrl().toString(), "-u", "sysadmin", "-p", "sysadmin",
            comment.getPath()).run("");

        openGui();
        String path = _frames.get("work");
        String work = workAction("view", "test.comment");
        assertTrue(imported + work, work.contains("Public, pending moderation") && !work.contains(">Accept<"));
        String id = find(work, "\\$action:\"edit\", \\$target:\"work\", \\$contentId:\"([0-9.A-Z-]+)\"");
        work = _gui.sendAction(path, work, "edit", id);
        work = _gui.submit(path, work, find(work, "document\\.mainform\\.([A-Za-z0-9_]+)\\.value=[^>]*>Accept<"), "x");
        assertTrue(work, work.contains("Accepted"));
        work = _gui.sendAction(path, work, "saveAndView",
            find(work, "\\$action:\"saveAndView\", \\$target:\"work\", \\$contentId:\"([0-9.A-Z-]+)\""));
        assertTrue(work, work.contains("Accepted") && !work.contains(">Accept<"));
    }

    private static String find(String page, String regex)
    {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(regex + " not in " + page, m.find());
        return m.group(1);
    }
}
