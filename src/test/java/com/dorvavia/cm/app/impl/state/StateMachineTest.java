/*
 * Drives the GUI state machine through ViewState with small hand-built states whose operations
 * only record messages. The test checks which actions a state offers and in what order, and the
 * order in which operations run on a transition. It also checks what happens when an operation
 * throws. A shared log list collects each operation's message, so the asserts compare both the
 * resulting state and the sequence of calls. The CM and user servers are mocks, since these states
 * never touch content.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.KindOfAction;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.condition.And;
import com.dorvavia.cm.app.impl.state.condition.HasViewStateValue;
import com.dorvavia.cm.app.impl.state.condition.IsAction;
import com.dorvavia.cm.app.impl.state.condition.Not;
import com.dorvavia.cm.app.impl.state.condition.True;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.user.server.UserServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mockito.Mockito;

import junit.framework.TestCase;

/**
 * The rules of the GUI's state machine that the work pane's views go through (view, edit, save): a state
 * offers the actions whose conditions hold, in their display order; an action runs the first transition
 * whose trigger holds, with the old state's post operation, the transition's operation and the new state's
 * pre operation; a failing operation leaves the state as it was, or, staying in the state, enters the
 * transition's failure state.
 */
public class StateMachineTest extends TestCase
{
    /**
     * Filled by the operations in the order the state machine runs them; the tests compare its
     * string form.
     */
    private final List<String> _log = new ArrayList<String>();
    private ViewState _viewState;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // View has an entry and an exit operation. "edit" is offered unless "locked" is set, and
        // leads to Edit. "remove" needs "removable" and no "locked", and leads to the final state.
        StateDefinition view = new StateDefinition("View", log("enter View"), log("leave View"), Arrays.asList(
            action("edit", new Not(new HasViewStateValue("locked")),
                new TransitionDefinition(new True(), log("lock"), "Edit")),
            action("remove", new And(new HasViewStateValue("removable"), new Not(new HasViewStateValue("locked"))),
                new TransitionDefinition(new True(), log("remove"), StateMachine.FINAL_STATE_NAME))));
        // Records "save" before throwing, so the log shows that the operation ran even though the
        // transition failed.
        TransitionDefinition failingSave = new TransitionDefinition(new True(), new Operation() {
            public void execute(ViewState viewState) throws StateMachineException
            {
                _log.add("save");
                throw new StateMachineException("refused", "cm.msg.ValidationError");
            }
        }, "View");
        StateDefinition edit = new StateDefinition("Edit", log("enter Edit"), null, Arrays.asList(
            action("save", new True(), failingSave),
            action("abort", new True(), new TransitionDefinition(new True(), log("unlock"), "View"))));
        // The cast selects the constructor overload that takes ActionDefinition, giving a state
        // with no actions that serves only as a failure target.
        StateDefinition editFailed = new StateDefinition("EditFailed", log("enter EditFailed"), null,
            (ActionDefinition) null);
        // The final state is registered under its reserved name so that remove's transition has a
        // state to end in.
        _viewState = new ViewState(new StateMachine(Arrays.asList(view, edit, editFailed,
            new StateDefinition(StateMachine.FINAL_STATE_NAME, null, null, (ActionDefinition) null))),
            Mockito.mock(PolicyCMServer.class), Mockito.mock(UserServer.class));
        // Setting the state directly runs no entry operation, so the log starts empty; the next
        // test expects "leave View" first.
        _viewState.updateState(view);
    }

    public void testAStateOffersTheActionsWhoseConditionsHoldInTheirOrder() throws Exception
    {
        assertEquals("[edit]", names(_viewState.getAvailableActions()));
        _viewState.setValue("removable", "true");
        assertEquals("[edit, remove]", names(_viewState.getAvailableActions()));
        // A view state value named after the state and the action overrides that action's display
        // order; here it moves remove ahead of edit.
        _viewState.setValue("View_remove_order", "1");
        assertEquals("[remove, edit]", names(_viewState.getAvailableActions()));
        // Both conditions require "locked" to be unset, so locking hides every action.
        _viewState.setValue("locked", "true");
        assertEquals("[]", names(_viewState.getAvailableActions()));
    }

    public void testAnActionRunsItsTransitionIntoTheNextState() throws Exception
    {
        assertTrue(_viewState.executeAction(ActionDataUtil.createActionData("edit")));
        assertEquals("Edit", _viewState.getCurrentState().getName());
        // Old state's post operation, then the transition's operation, then the new state's pre
        // operation.
        assertEquals("[leave View, lock, enter Edit]", _log.toString());
        assertTrue(_viewState.executeAction(ActionDataUtil.createActionData("abort")));
        assertEquals("View", _viewState.getCurrentState().getName());
    }

    public void testAFailingOperationKeepsTheStateOrEntersTheFailureState() throws Exception
    {
        _viewState.executeAction(ActionDataUtil.createActionData("edit"));
        StateDefinition edit = _viewState.getCurrentState();
        // The failing transition returns false and keeps the very same state object; Edit is not
        // left.
        assertFalse(_viewState.executeAction(ActionDataUtil.createActionData("save")));
        assertSame(edit, _viewState.getCurrentState());

        // a transition that stays in its state enters its failure state
        _log.clear();
        // Reuses the failing operation but targets the current state itself, which is what makes
        // the failure end state apply.
        ActionDefinition save = new ActionDefinition("save", KindOfAction.Save, 0, null, new True(), new IsAction("save"),
            null, new TransitionDefinition(new True(), edit.getActionDefinitions().get(0).getTransitions().get(0)
                .getOperation(), StateMachine.STAY_IN_STATE));
        save.getTransitions().get(0).setFailureEndState("EditFailed");
        edit.getActionDefinitions().set(0, save);
        // Entering the failure state counts as a completed action, so it returns true. Edit has no
        // post operation, so the log is only the operation and EditFailed's entry.
        assertTrue(_viewState.executeAction(ActionDataUtil.createActionData("save")));
        assertEquals("EditFailed", _viewState.getCurrentState().getName());
        assertEquals("[save, enter EditFailed]", _log.toString());
    }

    /**
     * An operation that records message in the log, in call order.
     */
    private Operation log(final String message)
    {
        return new Operation() {
            public void execute(ViewState viewState)
            {
                _log.add(message);
            }
        };
    }

    private static ActionDefinition action(String name, Condition available, TransitionDefinition transition)
    {
        // Every test action has kind Other, order 0 and no extra data, and triggers when the
        // requested action has its name.
        return new ActionDefinition(name, KindOfAction.Other, 0, null, available, new IsAction(name), null, transition);
    }

    private static String names(List<ActionDefinition> actions)
    {
        List<String> names = new ArrayList<String>();
        for (ActionDefinition action : actions) {
            names.add(action.getName());
        }
        return names.toString();
    }
}
