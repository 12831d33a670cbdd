package com.dorvavia.cm.workflow;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRepositoryHttp;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.client.WorkflowAware;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * GUI-11: the root department follows the workflow p.workflow.Publishing; its view shows its state and the
 * buttons of the actions that leave it, and an action moves it on.
 */
public class WorkflowWebTest extends AdminGuiTestBase
{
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

    /**
     * The hub moves content only by an action that leaves its state, refuses any other, and lists the
     * actions of the state it is in.
     */
    public void testTransitionsAllowedAndRefused() throws Exception
    {
        StandardApplication application = new StandardApplication("check");
        ConnectionProperties connectionProperties = new ConnectionProperties(_gui.getHub().getConnectionPropertiesUrl());
        CmClient client = (CmClient) HttpCmClientHelper.createAndAddToApplication(application, connectionProperties);
        application.readConnectionProperties(connectionProperties);
        application.init();
        try {
            PolicyCMServer cmServer = client.getPolicyCMServer();
            cmServer.setCurrentCaller(client.getUserServer().loginAndMerge("sysadmin", "sysadmin", null));
            WorkflowAware root = (WorkflowAware) cmServer.getContent(new ExternalContentId("p.RootDepartment"));
            assertEquals("draft", root.getWorkflowState().getName());
            try {
                root.doWorkflowAction(new WorkflowAction("approve", null));
                fail("approved a draft");
            } catch (CMException e) {
                assertEquals("draft", root.getWorkflowState().getName());
            }
            root.doWorkflowAction(new WorkflowAction("submit", null));
            assertEquals("review", root.getWorkflowState().getName());
            assertEquals("[approve, reject]", names(root.getWorkflowActions()));
            root.doWorkflowAction(new WorkflowAction("reject", null));
            assertEquals("draft", root.getWorkflowState().getName());
            assertEquals("[submit]", names(root.getWorkflowActions()));
        } finally {
            application.destroy();
        }
    }

    private static String names(WorkflowAction[] actions)
    {
        List<String> names = new ArrayList<String>();
        for (WorkflowAction action : actions) {
            names.add(action.getName());
        }
        return names.toString();
    }
}
