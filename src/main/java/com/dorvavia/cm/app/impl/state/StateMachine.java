/*
 * Drives a view state through states built from StateDefinition lists: getCurrentAction picks the
 * action whose trigger fires, getAvailableActions lists the actions to offer, and changeState runs
 * the chosen action's transitions. Definitions sit in a name-keyed map filled once in the
 * constructor and only read afterwards. A state change runs the action's prepare operation, tests
 * transitions in list order, resolves the target (by name, the current state, or a return state
 * from the view state's stack) and then runs the leave, transition and enter operations before
 * recording the new state. A StateMachineException during the transition leaves the view state on
 * the current state or moves it to the transition's failure state.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.util.LocaleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

public class StateMachine
{
    protected final static String CLASS =
        StateMachine.class.getName();
    protected final static Logger logger =
        Logger.getLogger(CLASS);
    
    /**
     * Reserved success end state name: the transition operation runs, but neither the current
     * state's post nor pre operation does.
     */
    public final static String STAY_IN_STATE = "stayInState";
    /**
     * Reserved name targeting the top return state, which stays on the stack until the transition
     * operation has run and is popped only then.
     */
    public final static String RETURN_TO_RETURN_STATE = "returnToReturnState";
    /**
     * Reserved name targeting the top return state, which is removed before the transition runs,
     * so it stays removed even if the transition fails.
     */
    public final static String GO_TO_RETURN_STATE = "goToReturnState";
    
    private StateDefinition initialState;
    /**
     * Maps state name to StateDefinition; when two definitions share a name, the later one in the
     * constructor list replaces the earlier one.
     */
    private Map stateMap = new HashMap(); // String, StateDefinition
    
    /**
     * Looked up as the target when a return state is requested but peekReturnState gives null.
     */
    public final static String FINAL_STATE_NAME = "FinalState";

    /**
     * Builds a new immutable state machine.
     *
     * @param stateDefinitions first element must be the initial state
     */
    public StateMachine(List<StateDefinition> stateDefinitions)
    {
        for (Iterator i = stateDefinitions.iterator(); i.hasNext();) {
            StateDefinition curState = (StateDefinition) i.next();
            stateMap.put(curState.getName(), curState);
        }

        // An empty list throws IndexOutOfBoundsException here, after the loop has done nothing.
        initialState = stateDefinitions.get(0);
    }

    /**
     * Returns the first action of the current state, in list order, whose trigger condition tests
     * true. It returns null when there is no current state, no action list or no trigger fires;
     * exceptions thrown by a condition reach the caller.
     */
    public ActionDefinition getCurrentAction(ViewState viewState) throws StateMachineException
    {
        StateDefinition stateDefinition = viewState.getCurrentState();

        if (stateDefinition == null) {
            logger.logp(WARNING, CLASS, "getCurrentAction", "No state definition found for " +
                viewState);
            return null;
        }
        else {
            logger.logp(FINER, CLASS, "getCurrentAction", "current state definition: " +
                        stateDefinition.getName());
        }

        List<ActionDefinition> actionDefinitions = stateDefinition.getActionDefinitions();

        if (actionDefinitions != null) {
            for (ActionDefinition actionDef : actionDefinitions) {

                Condition triggerCondition = actionDef.getTriggerCondition();

                logger.logp(FINER, CLASS, "getCurrentAction", "Testing action " + actionDef.getName() +
                    " for trigger condition " + triggerCondition.toString());

                if (triggerCondition.test(viewState)) {
                    logger.logp(FINER, CLASS, "getCurrentAction", "Action " + actionDef.getName() + " was trigged");
                    return actionDef;
                }
            }
        }

        logger.logp(FINER, CLASS, "getCurrentAction", "No action found");

        return null;
    }

    /**
     * Actions with a display order value, read from the view state under state name + "_" + action
     * name + "_order", come first, sorted by that string; the rest follow in definition order.
     * Example: A (order "2"), B (none), C (order "1") give [C, A, B]. Orders compare as strings,
     * so "10" sorts before "2", and a repeated order value makes the later action replace the
     * earlier one.
     */
    public List<ActionDefinition> getAvailableActions(ViewState viewState) throws StateMachineException
    {
        ArrayList<ActionDefinition> availableActions = new ArrayList<ActionDefinition>();
        SortedMap<String,ActionDefinition> orderedActions = new TreeMap<String,ActionDefinition>();

        StateDefinition stateDefinition = viewState.getCurrentState();

        if (stateDefinition == null) {
            logger.logp(SEVERE, CLASS, "getAvailableActions", "No state definition found for " +
                viewState);

            // This path returns an immutable empty list, whereas the other paths return a new
            // ArrayList.
            return Collections.<ActionDefinition> emptyList();
        }
        else {
            logger.logp(FINER, CLASS, "getAvailableActions", "current state definition: " +
                        stateDefinition.getName());
        }

        List<ActionDefinition> actionDefinitions = stateDefinition.getActionDefinitions();

        if (actionDefinitions != null) {
            if (actionDefinitions.isEmpty()) {
                logger.logp(FINER, CLASS, "getAvailableActions", "No actions available");
            }

            for (ActionDefinition actionDef : actionDefinitions) {

                Condition availableCondition = actionDef.getAvailableCondition();

                logger.logp(FINER, CLASS, "getAvailableActions", "Testing action " + actionDef.getName() +
                                                                 " for available condition " + availableCondition.toString());

                // A StopStateMachineException from the condition only drops this action from the
                // result; other StateMachineExceptions leave the method.
                try {
                    if (availableCondition.test(viewState)) {
                        logger.logp(FINER, CLASS, "getAvailableActions", "Action " + actionDef.getName() +
                                                                         " is available");

                        String displayOrder = (String) viewState.getValue(stateDefinition.getName() + "_" +
                                actionDef.getName() + "_order");

                        if (displayOrder != null) {
                            orderedActions.put(displayOrder, actionDef);
                        }
                        else {
                            availableActions.add(actionDef);
                        }    
                    }
                } catch (StopStateMachineException stm) {
                    logger.logp(FINER, CLASS, "getAvailableActions", "Caught stop exception, disregarding.", stm);
                }
            }

        }

        availableActions.addAll(0, orderedActions.values());

        return availableActions;
    }

    /**
     * Changes the state to the next state depending on the current state and
     * the status set by other triggers.
     *
     * Uses synchronized(viewState) since we don't want the testCondition to change.
     *
     * @param viewState
     * @throws StateMachineException
     */
    public void changeState(final ViewState viewState) throws StateMachineException
    {
        // Locks on the view state, so two changeState calls on the same view state run one after
        // the other instead of interleaving.
        if(viewState != null)
        {
            synchronized (viewState)
            {
                changeStateInternal(viewState);
            }
        }
        else
        {
            changeStateInternal(viewState);
        }
    }
    
    public void changeStateInternal(ViewState viewState) throws StateMachineException
    {
        StateDefinition currentStateDefinition = null;
        ActionDefinition currentAction = null;
        TransitionDefinition transitionDef = null;
        StateDefinition nextStateDefinition = null;
        
        try {
            currentStateDefinition = viewState.getCurrentState();
            boolean peekedReturnState = false;
            
            
            // The action must already be set on the view state; this method does not call
            // getCurrentAction itself.
            currentAction = viewState.getCurrentAction();
            if (currentAction == null) {
                logger.logp(FINER, CLASS, "changeState", "No valid action in view state.");
                return;
            }
            
            // Runs once, before any transition is tested, and also when the action has no
            // transitions.
            Operation prepareActionOperation = currentAction.getPrepareOperation();
            if(prepareActionOperation != null)
            {
                prepareActionOperation.execute(viewState);
            }
            
            List<TransitionDefinition> transitionDefinitions = currentAction.getTransitions();
            if(transitionDefinitions == null)
            {
                return;
            }
            
            // The first transition whose trigger fires is used. Each transition's prepare
            // operation runs right before its own test, so earlier transitions that did not fire
            // have still run theirs.
            for(int i = 0; i < transitionDefinitions.size(); i++)
            {
                transitionDef = transitionDefinitions.get(i);
    
                Operation prepareTransitionOperation = transitionDef.getPrepareOperation();
                if(prepareTransitionOperation != null)
                {
                    prepareTransitionOperation.execute(viewState);
                }
    
                Condition triggerCondition = transitionDef.getTriggerCondition();
    
                logger.logp(FINER, CLASS, "changeState", "Testing transition " +
                    " for trigger condition " + triggerCondition.toString());
    
                if (triggerCondition.test(viewState))
                {
                    logger.logp(FINER, CLASS, "changeState", "Transition was trigged");
                    
                    String nextStateName = transitionDef.getSuccessEndState();
                    // A triggered transition without a success end state becomes a
                    // RuntimeException, which the handler below logs and rethrows.
                    if (nextStateName == null) {
                        logger.logp(SEVERE, CLASS, "changeState",
                                   "Next state name is null. " + getDebugString(currentStateDefinition, currentAction,
                                        transitionDef, nextStateDefinition));
                        throw new RuntimeException("Next state name is null");
                    }
                    else if (nextStateName.equals(STAY_IN_STATE)) {
                        logger.logp(FINER, CLASS, "changeState",
                                   "Staying. " + getDebugString(currentStateDefinition, currentAction, 
                                        transitionDef, nextStateDefinition));
                        performTransitionAndStay(viewState, currentAction, currentStateDefinition, transitionDef);
                        return;
                    } else if (nextStateName.equals(GO_TO_RETURN_STATE)
                            || nextStateName.equals(RETURN_TO_RETURN_STATE))
                    {
                        // Peeking leaves the stack untouched; RETURN_TO_RETURN_STATE sets the flag
                        // so performTransition pops after the transition operation, while
                        // GO_TO_RETURN_STATE calls removeReturnState now.
                        nextStateDefinition = viewState.peekReturnState();
                        if(nextStateDefinition == null)
                        {
                            nextStateDefinition = (StateDefinition) stateMap.get(FINAL_STATE_NAME);
                        } else if (nextStateName.equals(RETURN_TO_RETURN_STATE)) {
                            peekedReturnState = true;
                        } else {
                            viewState.removeReturnState();
                        }
                    }
                    
                    // Reached for ordinary names, and for the return names only when neither the
                    // stack nor the FinalState entry supplied a definition.
                    if(nextStateDefinition == null)
                    {
                        StateDefinition nextStateDef = (StateDefinition) stateMap.get(nextStateName);
                        if(nextStateDef == null)
                        {
                            logger.logp(SEVERE, CLASS, "changeState",
                                "No next state definition was found. " +
                                getDebugString(currentStateDefinition, currentAction, transitionDef, nextStateDefinition));
                            // An unknown state name is logged, and the view state is left
                            // unchanged without an exception.
                            return;                      
                        }
                        else
                        {
                            nextStateDefinition = nextStateDef;
                        }
                    }
                    
                    break;
                }
                else
                {
                    continue;
                }
                    
            }
            // Null here means no transition fired, so the call ends without changing state.
            if(nextStateDefinition == null)
            {
                logger.logp(FINER, CLASS, "changeState",
                    "No next state found when performing '" + currentAction.getName() + "' on '"
                        + currentStateDefinition.getName() + "'");
                return;
            }
            
            logger.logp(FINER, CLASS, "changeState",
                        getDebugString(currentStateDefinition, currentAction, transitionDef, nextStateDefinition));
            
            performTransition(viewState, currentAction, 
                    currentStateDefinition, nextStateDefinition, transitionDef, peekedReturnState);
    
            logger.logp(FINEST, CLASS, "changeState", "State is: " + nextStateDefinition.getName());
        } catch(StopStateMachineException stme) {
            logger.logp(FINER, CLASS, "changeState", "Stopping state machine", stme);
        } catch(StateMachineException e) {
            throw e;
        } catch(RuntimeException e) {
            logger.logp(WARNING, CLASS, "changeState", "RuntimeException. " + 
                getDebugString(currentStateDefinition, currentAction, transitionDef, nextStateDefinition), e);
            throw e;
        }
    }

    /**
     * Moves the view state into the failure state. An error from the state's pre operation is
     * logged and dropped.
     */
    private void enterFailureState(ViewState viewState, StateDefinition failureState)
    {
        try {
            Operation preOperation = failureState.getPreOperation();
            if(preOperation != null)
            {
                preOperation.execute(viewState);
            }
        } catch(StateMachineException e) {
            logger.logp(INFO, CLASS, "enterFailureState", "Error while entering failure state", e);
            // Discard exception, since failure state has already entered with an error.
            return;
        } finally {
            // Runs even after the early return in the catch, so a failing pre operation never
            // skips the state update.
            viewState.updateState(failureState);
            logger.logp(FINER, CLASS, "enterFailureState", "State is: " + failureState.getName());
        }
    }
    
    /**
     * Handles STAY_IN_STATE by running the transition operation (called without a null check),
     * recording the current state again and adding the action's success message formatted with the
     * view state's bundle. On a StateMachineException, a set failure end state is entered and the
     * error reported through the error util; otherwise the current state is recorded and the
     * exception rethrown.
     */
    private void performTransitionAndStay(ViewState viewState,
        ActionDefinition currentAction,
        StateDefinition currentState,
        TransitionDefinition transitionDef)
        throws StateMachineException
    {
        try {
            Operation transitionOperation = transitionDef.getOperation();
            transitionOperation.execute(viewState);
            
            viewState.updateState(currentState);
            
            if(currentAction.getSuccessMessage() != null)
            {
                viewState.addInfoMessage(LocaleUtil.format(currentAction.getSuccessMessage(), viewState.getMessageBundle()));
            }
            
        } catch(StateMachineException sme) {
            logger.logp(FINER, CLASS, "performTransition", "Exception while performing transition", sme);
            
            // The exception might cause us to transit to a failure state and
            // set it's messages.
            String failureStateName = transitionDef.getFailureEndState();
            if(failureStateName != null)
            {
                StateDefinition failureState = (StateDefinition) stateMap.get(failureStateName);
                enterFailureState(viewState, failureState);
                viewState.getErrorUtil().reportError(sme);
            }
            else
            {
                // Roll back the operations we did this far.
                viewState.updateState(currentState);
                throw sme;
            }
        } finally {
            logger.logp(FINER, CLASS, "performTransitionAndStay", "State is still: " + currentState.getName());
        }
    }
    
    /**
     * Order of steps: the old state's post operation, a NEW_STATE_TRANSITION marker command, the
     * transition operation, the deferred return-state pop, the next state's pre operation, then
     * the state update and the success message. Because the update comes last, any failing step
     * leaves the new state unrecorded.
     */
    private void performTransition(ViewState viewState, ActionDefinition currentAction,
        StateDefinition currentState, StateDefinition nextState,
        TransitionDefinition transitionDef, boolean popReturnState)
        throws StateMachineException
    {
        try {            
            Operation postOldStateOperation = currentState.getPostOperation();
            if (postOldStateOperation != null) {
                postOldStateOperation.execute(viewState);
            }
            
            // add marker command to keep track of where a transition occurred in the command queue
            ActionData command = ActionDataUtil.createActionData("NEW_STATE_TRANSITION");
            viewState.addCommand(command);
            
            Operation transitionOperation = transitionDef.getOperation();
          
            transitionOperation.execute(viewState);
            
            if(popReturnState)
            {
                viewState.popReturnState();
            }
            
            Operation preNextStateOperation = nextState.getPreOperation();
            if(preNextStateOperation != null)
            {
                preNextStateOperation.execute(viewState);
            }
            
            viewState.updateState(nextState);
            
            if (currentAction.getSuccessMessage() != null) {
                viewState.addInfoMessage(LocaleUtil.format(currentAction.getSuccessMessage(), viewState.getMessageBundle()));
            }
        } catch(StateMachineException e) {
            // Only the current state is recorded again before rethrowing; the transition's failure
            // end state is not used on this path.
            logger.logp(FINER, CLASS, "performTransition", "Exception while performing transition", e);
            
            // should we jump to an abort action, or do we simply throw the exception?
            viewState.updateState(currentState);
            
            throw e;
        } finally {
            logger.logp(FINER, CLASS, "performTransition", "State is: " +
              (nextState == null ? "null" : nextState.getName()));
        }
    }

    /**
     * A state counts as final when it has no actions, whether its list is null or empty; the name
     * FinalState plays no part in this test.
     */
    public boolean isFinalState(StateDefinition state) {
        if (state.getActionDefinitions() == null ||
                state.getActionDefinitions().size() == 0) {
            return true;
        } else {
            return false;
        }
    }

  public StateDefinition getInitialState() {
    return initialState;
  }
  
  /**
   * Builds log context from whichever parts are non-null; the transition is shown only by its
   * class name.
   */
  private String getDebugString(StateDefinition stateDef, ActionDefinition actionDef, 
            TransitionDefinition transitionDef, StateDefinition nextStateDef) {
      StringBuffer sb = new StringBuffer();
      if (stateDef != null) {
          sb.append("Current state definition: " + stateDef.getName() + ". ");
      }
      if (actionDef != null) {
          sb.append("Current action: " + actionDef.getName() + ". ");
      }
      if (transitionDef != null) {
          sb.append("Current transition: " + transitionDef.getClass().getName() + ". ");
      }
      if (nextStateDef != null) {
          sb.append("Next state definition: " + nextStateDef.getName() + ". ");
      }
    
      return sb.toString(); 
  }

}
