/*
 * Holds one state's name, its ordered action definitions, optional operations run when entering
 * and leaving it, and an optional abort action. StateMachine indexes these objects by name and
 * reads them to pick actions and transitions. hasAction answers by a linear name match over the
 * action list.
 */
package com.dorvavia.cm.app.impl.state;

import java.util.ArrayList;
import java.util.List;

/**
 * A state definition represents one state of the state machine.
 *
 */
public class StateDefinition
{
    private String name;
    /**
     * Null when the state has no actions; both hasAction and StateMachine.isFinalState treat null
     * like an empty list, and isFinalState calls such a state final.
     */
    private List actionDefinitions; // List <ActionDefinition> 
    
    private Operation preOperation;
    private Operation postOperation;
    
    private ActionDefinition abortAction;

    public StateDefinition(String name, Operation preOperation,
                           Operation postOperation, ActionDefinition actionDefinition)
    {
      this.name = name;
      this.preOperation = preOperation;
      this.postOperation = postOperation;

      // A non-null action is wrapped in a new one-element list; with a null action the list field
      // is left null.
      if (actionDefinition != null) {
        actionDefinitions = new ArrayList();
        actionDefinitions.add(actionDefinition);
      } else {
        actionDefinition = null;
      }
    }

    public StateDefinition(String name, Operation preOperation,
                           Operation postOperation, List actionDefinitions)
    {
      this.name = name;
      this.preOperation = preOperation;
      this.postOperation = postOperation;
      // The given list is stored as passed, so later changes to it show through
      // getActionDefinitions.
      this.actionDefinitions = actionDefinitions;
    }

    public String getName()
    {
        return name;
    }

    public Operation getPreOperation()
    {
        return preOperation;
    }

    public Operation getPostOperation()
    {
        return postOperation;
    }

    public List<ActionDefinition> getActionDefinitions()
    {
        return actionDefinitions;
    }

    public void setAbortAction(ActionDefinition abortAction)
    {
        this.abortAction = abortAction;
    }

    public ActionDefinition getAbortAction()
    {
        return abortAction;
    }

    @Override
    public String toString()
    {
        return "StateDefinition [name=" + name + ", actionDefinitions="
            + actionDefinitions + ", preOperation=" + preOperation
            + ", postOperation=" + postOperation + ", abortAction="
            + abortAction + "]";
    }

    public boolean hasAction(String action) {
        if (getActionDefinitions() == null) {
            return false;
        }
        // The first name match wins; a null argument matches nothing because equals(null) is
        // false.
        for (ActionDefinition candidate : getActionDefinitions()) {
            if (candidate.getName().equals(action)) {
                return true;
            }
        }

        return false;
    }
}
