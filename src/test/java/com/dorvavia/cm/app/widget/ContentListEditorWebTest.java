package com.dorvavia.cm.app.widget;

import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A department's list of content in its editor: content put into it, moved (by its buttons, and by dragging:
 * the order field), removed, saved.
 */
public class ContentListEditorWebTest extends AdminGuiTestBase
{
    public void testPutMoveRemove() throws Exception
    {
        GuiPages work = openGui();
        String root = department("Root");
        String page = workAction("view", "p.LockedContent");
        String tool = GuiPages.find(page, "<span class='name' title='Locked content' data-id='([0-9.]+)'");
        page = _gui.sendAction(_frames.get("work"), page, "edit", root);

        // [other parts' content, System, Security root]: the locked content tool pasted before System, moved
        // down, Security root removed
        int at = page.substring(0, page.indexOf("contentname='System'")).split("contentname='").length - 1;
        String pasted = GuiPages.find(page, "class='toc'>\\s*<input type='hidden' name='work_[0-9]+'[^>]*/>"
            + "<input type='hidden' name='work_[0-9]+'[^>]*/><input type='hidden' name='(work_[0-9]+)'");
        page = _gui.submit(_frames.get("work"), page, pasted, at + ":" + tool);
        assertTrue(page, page.indexOf("contentname='Locked content'") < page.indexOf("contentname='System'"));
        // the list's count follows the paste, so the next paste goes after it
        assertEquals(page.split("contentname='").length - 1, Integer.parseInt(GuiPages.find(page,
            "class='toc'>\\s*<input type='hidden'[^>]*/><input type='hidden'[^>]* value='([0-9]+)' /><input")));
        Matcher down = Pattern.compile("name='(work_[0-9]+)'[^>]*/><button [^>]*><img [^>]*arrow_down").matcher(page);
        for (int i = 0; i <= at; i++) {
            assertTrue(page, down.find());
        }
        page = _gui.submit(_frames.get("work"), page, down.group(1), "null");
        assertTrue(page, page.indexOf("contentname='System'") < page.indexOf("contentname='Locked content'"));
        page = work.press(page, "Remove from the list", at + 2);
        // dragged back above System: the list's order field (dorvavia-ui.js reorderItems) holds the entries'
        // indexes in their new order
        String order = "";
        for (int i = 0; i < at; i++) {
            order += i + ".";
        }
        page = _gui.submit(_frames.get("work"), page,
            GuiPages.find(page, "class='toc'>\\s*<input type='hidden' name='(work_[0-9]+)'[^>]*/>"
            + "<input type='hidden' name='work_[0-9]+'[^>]*/><input type='hidden'"), order + (at + 1) + "." + at);
        page = work.act(page, "saveAndView");
        assertTrue(page, page.contains("cm.msg.ContentWasSaved") || page.contains("The content was saved"));
        assertTrue(page, page.indexOf("contentname='Locked content'") < page.indexOf("contentname='System'"));
        assertFalse(page, page.contains("contentname='Security root'"));
    }
}
