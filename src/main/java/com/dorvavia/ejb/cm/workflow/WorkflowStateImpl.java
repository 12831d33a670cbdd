/*
 * Workflow state whose label is its own name, with an empty description key and an integer index
 * returned by getIndex.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowState;

public class  WorkflowStateImpl extends WorkflowState {
    
    private int index;

    public WorkflowStateImpl(String name, int index) {
        super(name, name, "");
        this.index = index;
    }

    public int getIndex() {
        return index;
    } 
}
