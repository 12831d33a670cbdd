package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

/**
 * A department's related content is chosen in the content tree of its reference field and saved.
 */
public class ContentReferenceSelectWebTest extends AdminGuiTestBase
{
    public void testChooseAndSave() throws Exception
    {
        GuiPages work = openGui();
        String security = department("Security root");
        String page = workAction("edit", security);

        // the tree's frame: System chosen as its entry link does (selectEntry: "s" and the entry's id)
        String tree = "/cm/" + GuiPages.find(page, "class='field related'[\\s\\S]*?<iframe [^>]*src='([^']*)'").replace("&amp;", "&");
        String frame = _gui.get(tree);
        String link = "selectEntry\\(document\\.getElementById\\(\"(%s)\"\\), \"(%s)\"\\)'[^>]*>\\s*System<";
        String field = GuiPages.find(frame, String.format(link, "[^\"]*", "?:[0-9]+"));
        String entry = GuiPages.find(frame, String.format(link, "?:[^\"]*", "[0-9]+"));
        new GuiPages(_gui, tree).submit(frame, field, "s" + entry);

        page = work.act(_gui.get(_frames.get("work")), "saveAndView");
        assertTrue(page, page.contains("The content was saved"));
        String related = page.substring(page.indexOf("class='field related'"));
        assertTrue(page, related.substring(0, related.indexOf("</fieldset>")).contains("System"));
    }

    /**
     * A department's resource list takes the clips pasted into it (its script puts them, one a line, in
     * its field of new resources) and drops the one whose delete button puts its index in its field of deleted ones.
     */
    public void testResourceList() throws Exception
    {
        GuiPages work = openGui();
        String security = department("Security root");
        String system = GuiPages.find(_nav, "\\$contentId:(?:'|&#39;|\\\\')([0-9]+\\.[0-9]+)[0-9.A-Z]*[^>]*>System<");
        String page = workAction("edit", security);
        String list = "new JSResourceListWidget\\(\\), 'work', '[^']*', '[^']*', null, '[^']*', null, \\[ ";
        String added = GuiPages.find(page, list + "'([^']*)'");
        String deleted = GuiPages.find(page, list + "'[^']*', '[^']*', '[^']*', '([^']*)' \\]");

        page = work.submit(page, added, "contentId=" + security + "&resourceType=contentId\ncontentId=" + system
            + "&resourceType=contentId");
        assertTrue(page, page.contains("class='resourceList'") && page.contains(">" + system + "<"));
        page = work.act(work.submit(page, deleted, "0"), "saveAndView");
        assertTrue(page, page.contains("The content was saved"));
        ContentRead saved = GuiPages.content(_gui, security);
        assertEquals("1", saved.getComponent("resources", "count"));
        assertEquals(system, saved.getContentReference("resources[0]", "contentId").getContentIdString());
    }
}
