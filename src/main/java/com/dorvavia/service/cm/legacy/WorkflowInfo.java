/*
 * Holds one workflow's states and actions as two arrays, serializable so it can travel between a
 * WorkflowService and its callers. The getters return the stored arrays themselves, not copies.
 */
package com.dorvavia.service.cm.legacy;

import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A workflow: all its states and all its actions.
 */
public class WorkflowInfo implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor and never reassigned, though callers holding the array can still
     * change its elements.
     */
    private final WorkflowAction[] _actions;
    private final WorkflowState[] _states;

    public WorkflowInfo(WorkflowAction[] actions, WorkflowState[] states)
    {
        _actions = actions;
        _states = states;
    }

    public WorkflowAction[] getActions()
    {
        return _actions;
    }

    public WorkflowState[] getStates()
    {
        return _states;
    }

    public String toString()
    {
        // Arrays.toString prints "null" for a null array instead of throwing, so this works even
        // when either array was never given.
        return "WorkflowInfo(STATES:" + Arrays.toString(_states) + ", ACTIONS:" + Arrays.toString(_actions) + ")";
    }
}
