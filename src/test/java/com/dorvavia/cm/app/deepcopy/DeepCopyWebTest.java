package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.deepcopy.filter.DefaultExportFilter;
import com.dorvavia.cm.app.deepcopy.filter.LayoutDeepCopyFilter;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

/**
 * The properties of a department export it as content XML; a tree copied deeply gets copies of the
 * content in its lists.
 */
public class DeepCopyWebTest extends AdminGuiTestBase
{
    public void testCopyAndExport() throws Exception
    {
        GuiPages work = openGui();
        String security = department("Security root");
        String page = workAction("view", security);
        page = _gui.sendAction(_frames.get("work"), page, "properties", security);

        // the export: one XML file, from the export servlet that the page opens
        String format = GuiPages.find(page, "<input type='radio' name='([^']*)' value='xml'");
        page = work.press(page, "Export", 0, format, "xml");
        String export = _gui.get(GuiPages.find(page, "window\\.open\\(\"/dorvavia(/export\\?[^\"]*)\""));
        assertTrue(export, export.startsWith("200 <?xml") && export.contains("<externalid>p.SecurityRootDepartment</externalid>"));

        // the copy that the tree's chosen department gets (the tree selects by AJAX, which the browser does)
        _gui.getHub().withClient(cmServer -> {
            Policy root = cmServer.getPolicy(new ExternalContentId("p.RootDepartment"));
            Policy copy = ContentDeepCopyUtil.deepCopy(cmServer, root.getContentId(), root.getContentId().getContentId(),
                new DeepCopySettings(new LayoutDeepCopyFilter()), new ExternalContentId("p.SystemDepartment"));
            ContentList children = copy.getContent().getContentList("dorvavia.Department");
            // the root's list as other parts' content fills it; none of the copy's entries is the System department
            assertEquals(root.getContent().getContentList("dorvavia.Department").size(), children.size());
            for (int i = 0; i < children.size(); i++) {
                assertFalse(children.getEntry(i).getReferredContentId().equalsIgnoreVersion(
                    cmServer.getPolicy(new ExternalContentId("p.SystemDepartment")).getContentId()));
            }
            assertEquals("Copy of Root", copy.getContent().getName());
            // the export leaves out content of an input template that its filter excludes
            Policy system = cmServer.getPolicy(new ExternalContentId("p.SystemDepartment"));
            DefaultExportFilter filter = new DefaultExportFilter();
            filter.addExcludedInputTemplate(system.getInputTemplate().getExternalId().getExternalId());
            assertFalse(filter.typeIsCopyable(cmServer, system.getContentId().getContentId()));
            return null;
        });
    }
}
