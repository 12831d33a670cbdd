/*
 * Sends one named action to the sub view states of a given view state: the direct sub view states,
 * or the recursive collection when allDescendants is true. For each sub view state that has a
 * content session, it builds a content action for that session's top policy content id, tags it
 * with the parent's main content id, runs it and then refreshes the sub view's views. The first
 * action that fails ends the walk with a StopStateMachineException, so sub view states already
 * handled stay changed and later ones are never reached.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.impl.state.StopStateMachineException;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * A state machine operation which propagates an action to all sub view states.
 */
public class SubViewStateActionOperation implements Operation
{
    /**
     * Used as the source class name in the entering and exiting trace calls.
     */
    private static final String CLASS = SubViewStateActionOperation.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    private String actionString;

    private boolean allDescendants;

    /**
     * Create a new SubViewStateActionOperation.
     *
     * @param action the action to propagate.
     * @param allDescendants if set to false, this operation will only affect
     *   sub forms, not sub sub forms etc.
     */
    public SubViewStateActionOperation(String action, boolean allDescendants)
    {
        actionString = action;
        this.allDescendants = allDescendants;
    }

    public void execute(ViewState viewState)
    throws StateMachineException
    {
        logger.entering(CLASS, "execute");

        try {
            Collection<ViewState> subViewStates;

            // The flag is fixed at construction, so one instance always walks the same kind of
            // collection.
            if (allDescendants) {
                subViewStates = viewState.getSubViewStatesRecursively();
            } else {
                subViewStates = viewState.getSubViewStates();
            }

            Iterator<ViewState> iter = subViewStates.iterator();

            while (iter.hasNext()) {
                ViewState subViewState = iter.next();

                ContentSessionImpl subSession =
                    ContentSessionUtil.getContentSession(subViewState);

                // A sub view state without a content session is skipped silently, with no action
                // run and no view update.
                if (subSession != null) {
                    ActionData action = ActionDataUtil.createContentActionData(actionString, subSession.getTopPolicy().getContentId());

                    // The source value is the parent view state's main content id string, looked
                    // up again on each pass through the loop.
                    action.setValue("FROM_ABOVE_ACTION_SRC", ContentSessionUtil.getContentSession(
                            viewState).getMainContentId().getContentId().getContentIdString());

                    boolean success = subViewState.executeAction(action);

                    // A false result is turned into a StopStateMachineException thrown out of
                    // execute, ending the loop.
                    if (!success) {
                        throw new StopStateMachineException("Could not execute " + actionString + " action");
                    }

                    // Views are refreshed only after the action succeeds, using the current Orchid
                    // context.
                    subViewState.updateViews(OrchidContextImpl.getOrchidContext());
                }
            }
        } finally {
            // In finally so the exiting trace is logged on both normal return and exception.
            logger.exiting(CLASS, "execute");
        }
    }
}
