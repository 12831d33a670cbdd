package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.test.common.AdminGuiTestBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Content being edited is locked; another session is told who holds it; the system department's locked
 * content tool lists it with its locker and unlocks it.
 */
public class LockedContentWebTest extends AdminGuiTestBase
{
    public void testListAndUnlock() throws Exception
    {
        openGui();
        workAction("edit", department("Security root"));
        // another session sees who holds the lock when it would edit
        _gui.newBrowser();
        openGui();
        String work = workAction("edit", department("Security root"));
        assertTrue(work, work.contains("The content is locked by System Administrator"));
        work = _gui.sendAction(_frames.get("work"), work, "view", "p.LockedContent");
        Matcher search = Pattern.compile("mainform\\.(work_[0-9]+)\\.value=\"Search\"").matcher(work);
        assertTrue(work, search.find());
        // with articles chosen in the type select, the department's lock is not listed
        Matcher type = Pattern.compile("<select name='(work_[0-9]+)'[^>]*>\\s*<option value=['\"]-1['\"]").matcher(work);
        assertTrue(work, type.find());
        work = _gui.submit(_frames.get("work"), work, type.group(1), "1", search.group(1), "Search");
        assertFalse(work, work.contains("locked by System Administrator until"));
        work = _gui.submit(_frames.get("work"), work, type.group(1), "-1", search.group(1), "Search");
        assertTrue(work, work.contains("locked by System Administrator until"));
        Matcher item = Pattern.compile("<input type='checkbox' name='(work_[0-9]+)' value='([^']*contentId=2\\.2&[^']*)'")
            .matcher(work);
        assertTrue(work, item.find());
        Matcher unlock = Pattern.compile("mainform\\.(work_[0-9]+)\\.value=\"Unlock\"").matcher(work);
        assertTrue(work, unlock.find());
        work = _gui.submit(_frames.get("work"), work, item.group(1), item.group(2), unlock.group(1), "Unlock");
        assertFalse(work, work.contains("locked by System Administrator until"));
        assertTrue(work, work.contains("No content matches"));
    }
}
