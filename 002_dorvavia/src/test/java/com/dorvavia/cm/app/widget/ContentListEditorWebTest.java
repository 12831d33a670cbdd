package com.dorvavia.cm.app.widget;

import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.TestBase;

import java.util.Map;

/**
 * GUI-6: a department's list of content in its editor: content put into it, moved and removed, saved.
 */
public class ContentListEditorWebTest extends TestBase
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

    public void testPutMoveRemove() throws Exception
    {
        _gui.login();
        Map<String, String> frames = _gui.openWindow();
        GuiPages work = new GuiPages(_gui, frames.get("work"));
        String nav = _gui.get(frames.get("nav"));
        String root = GuiPages.find(nav, "\\$contentId:(?:'|&#39;|\\\\')([0-9.A-Z]+)[^>]*>Root<");
        String page = _gui.sendAction(frames.get("work"), _gui.get(frames.get("work")), "view", "p.LockedContent");
        String tool = GuiPages.find(page, "<span class='name' title='Locked content' data-id='([0-9.]+)'");
        page = _gui.sendAction(frames.get("work"), page, "edit", root);

        // [System, Security root]: the locked content tool pasted first, moved down, Security root removed
        String pasted = GuiPages.find(page, "class='toc'>\\s*<input type='hidden' name='work_[0-9]+'[^>]*/>"
            + "<input type='hidden' name='work_[0-9]+'[^>]*/><input type='hidden' name='(work_[0-9]+)'");
        page = _gui.submit(frames.get("work"), page, pasted, "0:" + tool);
        assertTrue(page, page.indexOf("contentname='Locked content'") < page.indexOf("contentname='System'"));
        String down = GuiPages.find(page, "name='(work_[0-9]+)'[^>]*/><button [^>]*><img [^>]*arrow_down");
        page = _gui.submit(frames.get("work"), page, down, "null");
        page = work.press(page, "Remove from the list", 2);
        page = work.act(page, "saveAndView");
        assertTrue(page, page.contains("cm.msg.ContentWasSaved") || page.contains("The content was saved"));
        assertTrue(page, page.indexOf("contentname='System'") < page.indexOf("contentname='Locked content'"));
        assertFalse(page, page.contains("contentname='Security root'"));
    }
}
