package com.dorvavia.cm.workflow;

import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.test.common.AdminGui;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.TestBase;

import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * GUI-11: the root department follows the workflow p.workflow.Publishing; its view shows its state and the
 * buttons of the actions that leave it, and an action moves it on.
 */
public class WorkflowWebTest extends TestBase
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

    public void testActionMovesState() throws Exception
    {
        _gui.login();
        Map<String, String> frames = _gui.openWindow();
        String work = frames.get("work");
        String root = new ContentRepositoryHttp(new DefaultHttpClient(), _gui.getHub().getContentHubUrl())
            .getContentService().translateExternalId("p.RootDepartment", null).getContentIdString();
        String page = _gui.sendAction(work, _gui.get(work), "view", root);
        assertFalse(page, page.contains("In review") || page.contains("Approve"));

        page = new GuiPages(_gui, work).press(page, "Submit for review", 0);
        assertTrue(page, page.contains("In review"));
        assertTrue(page, page.contains("Approve") && page.contains("Reject"));
        assertFalse(page, page.contains("Submit for review"));
    }
}
