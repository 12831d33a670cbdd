package com.dorvavia.cm.app.widget;

import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

/**
 * A department's links, a repeating group of fields (DuplicatorPolicy): a group added, moved up, the
 * other removed, saved; its text blocks, groups of two types (MultiTypeDuplicatorPolicy), the same way.
 */
public class DuplicatorWebTest extends AdminGuiTestBase
{
    public void testAddMoveRemove() throws Exception
    {
        GuiPages work = openGui();
        String security = department("Security root");
        String page = workAction("edit", security);

        page = work.press(page, "Add one more", 0, title(page, 0), "First");
        page = work.press(page, "Move up", 0, title(page, 1), "Second");
        assertEquals("Second", GuiPages.find(page, "name='" + title(page, 0) + "' id='[^']*' value='([^']*)'"));
        page = work.press(page, "Remove", 1);
        page = work.act(page, "saveAndView");
        assertTrue(page, page.contains("The content was saved") && page.contains("Second") && !page.contains("First"));
    }

    /** Groups added in a second edit are kept with those of the first (its count, its values). */
    public void testAddAfterSave() throws Exception
    {
        GuiPages work = openGui();
        String security = department("Security root");
        String page = work.press(workAction("edit", security), "Add one more", 1);
        work.act(page, "saveAndView", title(page, 0), "First", title(page, 1), "Second");
        page = work.press(workAction("edit", security), "Add one more", 1);
        page = work.act(page, "saveAndView", title(page, 2), "Third");
        assertTrue(page, page.contains("First") && page.contains("Second") && page.contains("Third"));
    }

    /** Groups of several types (MultiTypeDuplicatorPolicy): each added group keeps the type chosen for it. */
    public void testTypedGroups() throws Exception
    {
        GuiPages work = openGui();
        String security = department("Security root");
        String page = workAction("edit", security);
        String type = GuiPages.find(page, "class='field blocks'[\\s\\S]*?<select name='([^']*)'");

        page = work.press(page, "Add", 0, type, "paragraph");
        page = work.press(page, "Add", 1, type, "heading", block(page, 0, "paragraph"), "Some text");
        page = work.press(page, "Move up", 0, block(page, 1, "heading"), "A heading");
        // the second group's Remove: the buttons before the field's are other fields'
        int before = page.substring(0, page.indexOf("class='field blocks'")).split("value=\"Remove\"").length - 1;
        page = work.act(work.press(page, "Remove", before + 1), "saveAndView");
        assertTrue(page, page.contains("The content was saved") && page.contains("A heading") && !page.contains("Some text"));
        assertEquals("heading", GuiPages.content(_gui, security).getComponent("blocks[0]", "type"));
    }

    private static String block(String page, int group, String type)
    {
        return GuiPages.find(page, "'blocks\\[" + group + "\\]/" + type + "', null, null, null, \\[ '([^']*)'");
    }

    private static String title(String page, int group)
    {
        return GuiPages.find(page, "'links\\[" + group + "\\]/title', null, null, null, \\[ '([^']*)'");
    }
}
