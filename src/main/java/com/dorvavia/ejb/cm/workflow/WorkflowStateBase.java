/*
 * Workflow state carrying three flags, setTag, removeTag and useBranches, which are fixed at
 * construction alongside the name, label and description key passed to the superclass.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowState;

public class WorkflowStateBase extends WorkflowState {
    static final long serialVersionUID = -3607233833106792948L;
    
    private boolean setTag;
    private boolean removeTag;
    private boolean useBranches;
    
    public WorkflowStateBase(String name, String label,
            String localizedDescriptionKey, boolean setTag, boolean removeTag, boolean useBranches) {
        super(name, label, localizedDescriptionKey);
        // Setting and removing a tag together is rejected with IllegalArgumentException before any
        // field is stored; having neither flag set is allowed.
        if (setTag && removeTag) {
            throw new IllegalArgumentException("Can not both setTag and removeTag");
        }
        this.setTag = setTag;
        this.removeTag = removeTag;
        this.useBranches = useBranches;
    }
    
    public boolean setTag() {
        return setTag;
    }
    
    public boolean removeTag() {
        return removeTag;
    }
    
    public boolean useBranches() {
        return useBranches;
    }

}
