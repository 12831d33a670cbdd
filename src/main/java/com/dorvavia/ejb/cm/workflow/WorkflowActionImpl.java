/*
 * Workflow action that stores an integer nextState, passes a null second argument to the
 * superclass, and returns nextState from getNextIndex.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowAction;

public class  WorkflowActionImpl extends WorkflowAction {
    
    private int nextState;
    
    public WorkflowActionImpl(String name, int nextState) {
        super(name, null);
        this.nextState = nextState;
    }

    public int getNextIndex() {
        return nextState;
    } 
}
