package com.dorvavia.cm.app.widget;

import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.AdminGuiTestBase;
import com.dorvavia.test.common.GuiPages;

import java.io.File;
import java.util.Map;

/**
 * A department's edit left unsaved is saved as a draft by the page's poll (OAutoSaveWidget); opened for
 * editing again in a new session, the editor offers the draft, and "Edit the draft" opens it.
 */
public class AutoSaveWebTest extends AdminGuiTestBase
{
    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // the poll is an AJAX event, which the web application takes when started for them
        _gui.stop();
        _gui = new AdminGui(new File(getTempDir(), "ajax"));
        _gui.start("");
    }

    public void testUnsavedEditComesBackAsADraft() throws Exception
    {
        String id = contentId("p.SecurityRootDepartment");
        openGui();
        String work = _frames.get("work");
        String page = new GuiPages(_gui, work).act(workAction("view", id), "edit");
        String name = GuiPages.find(page, "name=['\"]([a-z]+_[0-9]+)['\"][^>]*value=['\"]Security root['\"] size");
        // the page's poll (addPollEvent) with the name changed, as the AJAX bridge sends it
        Map<String, String> form = AdminGui.formFields(page);
        form.put(name, "Security root draft");
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            names.append(names.length() == 0 ? "\"" : ",\"").append(field.getKey()).append('"');
            values.append(values.length() == 0 ? "\"" : ",\"").append(field.getValue().replace("\\", "\\\\")
                .replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")).append('"');
        }
        String poll = String.format("{\"id\":1,\"method\":\"ajaxEvent.trigger\",\"params\":[\"%s\",{\"javaClass\":"
            + "\"com.dorvavia.orchid.ajax.event.PollEvent\"},{\"javaClass\":\"com.dorvavia.orchid.ajax.impl.FormContent\","
            + "\"names\":[%s],\"values\":[%s]},\"%s\",\"%s\",\"work\"]}", GuiPages.find(page, "addPollEvent\\(\"([a-z_0-9]+)\""),
            names, values, form.get("owid"), form.get("ofid"));
        String saved = AdminGui.read(_gui.request("/cm/JSON-RPC", poll));
        assertTrue(saved, saved.contains("notifyAutoSave"));

        // left unsaved: in a new session the first one's lock is released and the content edited again
        GuiPages pages = openGui();
        work = _frames.get("work");
        page = pages.act(pages.act(workAction("view", id), "unlock"), "edit");
        assertTrue(page, page.contains("There is a draft of this content"));
        page = _gui.submit(work, page, AdminGui.submitName(page, "Edit the draft"), "x");
        assertTrue(page, page.contains("You are editing a draft") && page.contains("value='Security root draft'"));
    }
}
