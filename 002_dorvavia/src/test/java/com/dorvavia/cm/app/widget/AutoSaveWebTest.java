package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.AdminGuiTestBase;
import com.dorvavia.test.common.GuiPages;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * GUI-10: a department's edit left unsaved is saved as a draft by its autosave (OAutoSaveWidget); opened for
 * editing again in a new session, the editor offers the draft, and "Edit the draft" opens it.
 */
public class AutoSaveWebTest extends AdminGuiTestBase
{
    public void testUnsavedEditComesBackAsADraft() throws Exception
    {
        String id = new ContentRepositoryHttp(new DefaultHttpClient(), _gui.getHub().getContentHubUrl())
            .getContentService().translateExternalId("p.SecurityRootDepartment", null).getContentIdString();
        _gui.login();
        String work = _gui.openWindow().get("work");
        String page = new GuiPages(_gui, work).act(_gui.sendAction(work, _gui.get(work), "view", id), "edit");
        String name = GuiPages.find(page, "name=['\"]([a-z]+_[0-9]+)['\"][^>]*value=['\"]Security root['\"] size");
        // the autosave's action (OAutoSaveWidget.autoSave, run by the page's poll) with the name changed
        page = _gui.sendAction(work, page, "saveAuto", id, name, "Security root draft");
        assertTrue(page, page.contains("Security root draft"));

        // left unsaved: in a new session the first one's lock is released and the content edited again
        _gui.login();
        work = _gui.openWindow().get("work");
        GuiPages pages = new GuiPages(_gui, work);
        page = pages.act(pages.act(_gui.sendAction(work, _gui.get(work), "view", id), "unlock"), "edit");
        assertTrue(page, page.contains("There is a draft of this content"));
        page = _gui.submit(work, page, AdminGui.submitName(page, "Edit the draft"), "x");
        assertTrue(page, page.contains("You are editing a draft") && page.contains("value='Security root draft'"));
    }
}
