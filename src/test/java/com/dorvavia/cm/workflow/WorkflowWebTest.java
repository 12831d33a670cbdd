package com.dorvavia.cm.workflow;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.WorkflowAware;
import com.dorvavia.test.common.GuiPages;
import com.dorvavia.test.common.AdminGuiTestBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The root department follows the workflow p.workflow.Publishing; its view shows its state and the
 * buttons of the actions that leave it, and an action moves it on.
 */
public class WorkflowWebTest extends AdminGuiTestBase
{
    public void testActionMovesState() throws Exception
    {
        GuiPages work = openGui();
        String page = workAction("view", contentId("p.RootDepartment"));
        assertFalse(page, page.contains("In review") || page.contains("Approve"));

        page = work.press(page, "Submit for review", 0);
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
        _gui.getHub().withClient(cmServer -> {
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
            return null;
        });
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
