package com.dorvavia.cm.app.widget;

import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

/**
 * A comment (p.moderation.Comment) shows its moderation state, text and author in the admin GUI; the editor accepts
 * it and the saved comment is accepted.
 */
public class ModerationStateWebTest extends AdminGuiTestBase
{
    public void testAcceptComment() throws Exception
    {
        String imported = _gui.importContent("<content><metadata><contentid>"
            + "<major>Content</major><externalid>test.comment</externalid></contentid><input-template>"
            + "<externalid>p.moderation.Comment</externalid></input-template><security-parent>"
            + "<externalid>p.RootDepartment</externalid></security-parent></metadata>"
            + "<component group='comment' name='text'>Nice</component>"
            + "<component group='comment' name='author'>Ann</component></content>");

        openGui();
        String path = _frames.get("work");
        String work = workAction("view", "test.comment");
        assertTrue(imported + work, work.contains("Public, pending moderation") && !work.contains(">Accept<"));
        // the moderator sees what is moderated: the comment's text and author
        assertTrue(work, work.contains("Nice") && work.contains("Ann"));
        String id = GuiPages.find(work, "\\$action:\"edit\", \\$target:\"work\", \\$contentId:\"([0-9.A-Z-]+)\"");
        work = _gui.sendAction(path, work, "edit", id);
        work = _gui.submit(path, work, GuiPages.find(work, "document\\.mainform\\.([A-Za-z0-9_]+)\\.value=[^>]*>Accept<"), "x");
        assertTrue(work, work.contains("Accepted"));
        work = _gui.sendAction(path, work, "saveAndView",
            GuiPages.find(work, "\\$action:\"saveAndView\", \\$target:\"work\", \\$contentId:\"([0-9.A-Z-]+)\""));
        assertTrue(work, work.contains("Accepted") && !work.contains(">Accept<"));
    }
}
