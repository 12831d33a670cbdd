package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The properties of a department show, on request, the content that refers to it, and its
 * versions (a row per version, each viewed on its own, edited as the latest or removed); its view's branches.
 */
public class ContentPropertiesWebTest extends AdminGuiTestBase
{
    private static final String CONTENT = "<content><metadata><contentid><externalid>p.SecurityRootDepartment</externalid></contentid></metadata>"
        + "<component group='dorvavia.Content' name='name'>Security root 2</component></content>"
        + "<content><metadata><contentid><major>AppConfig</major><externalid>test.Referrer</externalid></contentid>"
        + "<security-parent><externalid>p.RootDepartment</externalid></security-parent></metadata>"
        + "<component group='dorvavia.Content' name='name'>The referrer</component>"
        + "<contentref group='links' name='department'><contentid><externalid>p.SecurityRootDepartment</externalid>"
        + "</contentid></contentref></content>";

    public void testVersionsAndReferringContent() throws Exception
    {
        String imported = _gui.importContent(CONTENT);
        assertFalse(imported, imported.contains("Exception"));

        openGui();
        String security2 = department("Security root 2");
        String work = workAction("view", security2);
        work = _gui.sendAction(_frames.get("work"), work, "properties", security2);

        // The referrer shows once it is asked for
        assertFalse(work, work.contains("The referrer"));
        Matcher show = Pattern.compile("mainform\\.(work_[0-9]+)\\.value=\"Show\\+referring").matcher(work);
        assertTrue(work, show.find());
        work = _gui.submit(_frames.get("work"), work, show.group(1), "Show referring content");
        assertTrue(work, work.contains("The referrer"));

        // Two versions, the latest first; the old one is viewed, edited as the latest; the middle one removed
        Matcher rows = Pattern.compile("<td class='tools'>\\s*<input type='hidden' name='(work_[0-9]+)'").matcher(work);
        assertTrue(work, rows.find() && rows.find());
        assertTrue(work, work.indexOf("contentname='Security root 2'") < work.indexOf("contentname='Security root'"));
        String old = _gui.submit(_frames.get("work"), work, rows.group(1), "View");
        Matcher tab = Pattern.compile("<span class='name' title='([^']*)' data-id='([0-9.]+)'").matcher(old);
        assertTrue(old, tab.find());
        assertEquals("Security root", tab.group(1));
        // closed, the content's properties again
        work = _gui.sendAction(_frames.get("work"), old, "close", tab.group(2), "$significantVersion", "true");
        work = _gui.sendAction(_frames.get("work"), work, "properties", security2);
        // The old version edited (its significant version) is saved as the latest
        GuiPages pages = new GuiPages(_gui, _frames.get("work"));
        work = pages.act(pages.press(work, "Edit", 1), "saveAndView");
        // the view's Branches page lists the versions of the branch HEAD
        Matcher branches = Pattern.compile("<select name=['\"]([a-z_0-9]+)['\"][^>]*>\\s*(?:<option[^>]*>[^<]*</option>\\s*)*"
            + "<option value=['\"]([0-9]+)['\"]>Branches<").matcher(work);
        assertTrue(work, branches.find());
        work = pages.press(work, "Choose", 0, branches.group(1), branches.group(2));
        assertTrue(work, work.contains(">HEAD<")
            && work.indexOf("contentname='Security root'") < work.indexOf("contentname='Security root 2'"));
        work = _gui.sendAction(_frames.get("work"), work, "properties", security2);
        Matcher remove = Pattern.compile("mainform\\.(work_[0-9]+)\\.value=\"Remove version\"").matcher(work);
        assertTrue(work, remove.find() && remove.find());
        work = _gui.submit(_frames.get("work"), work, remove.group(1), "Remove version");
        assertTrue(work, work.contains("The version was removed"));
        assertTrue(work, work.contains("contentname='Security root'") && !work.contains("contentname='Security root 2'"));
        // the latest removed in the same session (the edit of the old version left no return state behind)
        remove = Pattern.compile("mainform\\.(work_[0-9]+)\\.value=\"Remove version\"").matcher(work);
        assertTrue(work, remove.find());
        work = _gui.submit(_frames.get("work"), work, remove.group(1), "Remove version");
        remove = Pattern.compile("mainform\\.(work_[0-9]+)\\.value=\"Remove version\"").matcher(work);
        assertTrue(work, remove.find() && !remove.find());
    }
}
