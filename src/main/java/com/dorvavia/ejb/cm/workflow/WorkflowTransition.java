/*
 * Workflow transition holding a permission, source and target state names, a condition, an
 * operation and a sendEvent flag, all fixed at construction. equals and hashCode combine the
 * superclass's own check with every one of these fields, so two transitions match only when all of
 * them agree.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowAction;

import java.io.Serializable;

/**
 * A single transition between two states within a workflow.
 */
public class WorkflowTransition extends WorkflowAction implements Serializable {
    static final long serialVersionUID = 2373807736468900964L;

    private String permission;
    private String fromStateName;
    private String toStateName;
    private WorkflowCondition condition;
    private WorkflowOperation operation;
    private boolean sendEvent;

    public WorkflowTransition(String actionName, String actionLabel,
                              String permission, String fromStateName, String toState, WorkflowCondition condition,
                              WorkflowOperation operation, boolean sendEvent) {
        // The parameter toState is stored as toStateName. Nothing is validated, so null names, a
        // null condition or a null operation are kept as given.
        super(actionName, actionLabel);
        this.fromStateName = fromStateName;
        this.toStateName = toState;
        this.permission = permission;
        this.condition = condition;
        this.operation = operation;
        this.sendEvent = sendEvent;
    }

    public String getFromStateName() {
        return fromStateName;
    }

    public String getToStateName() {
        return toStateName;
    }

    public String getPermission() {
        return permission;
    }

    public WorkflowCondition getCondition() {
        return condition;
    }

    public WorkflowOperation getOperation() {
        return operation;
    }
    
    public boolean sendEvent() {
        return sendEvent;
    }

    public boolean equals(Object o) {
        if (!(o instanceof WorkflowTransition)) {
            return false;
        }
        WorkflowTransition other = (WorkflowTransition)o;

        // Inherited fields are checked by the superclass first, then each field of this class in
        // turn; the first difference returns false.
        if (!super.equals(o)) {
            return false;
        }

        String otherFromStateName = other.getFromStateName();

        if (!compare(fromStateName, otherFromStateName)) {
            return false;
        }

        String otherToStateName = other.getToStateName();

        if (!compare(toStateName, otherToStateName)) {
            return false;
        }

        String otherPermission = other.getPermission();

        if (!compare(permission, otherPermission)) {
            return false;
        }

        WorkflowCondition otherCondition = other.getCondition();

        if (!compare(condition, otherCondition)) {
            return false;
        }

        WorkflowOperation otherOperation = other.getOperation();

        if (!compare(operation, otherOperation)) {
            return false;
        }

        // sendEvent is a primitive, so it is compared directly rather than through compare.
        if (sendEvent != other.sendEvent()) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // XORs the superclass hash with each field's hash and flips every bit when sendEvent is
        // true, since x ^ -1 is ~x. For example, with all field hashes 0 and a superclass hash of
        // 5, the result is 5, or -6 when sendEvent is set. Equal from and to names cancel out,
        // because h ^ h is 0.
        return super.hashCode() ^ objectHashCode(fromStateName) ^
            objectHashCode(toStateName) ^ objectHashCode(permission) ^
            objectHashCode(condition) ^ objectHashCode(operation) ^
            (sendEvent ? -1 : 0 );
    };

    /**
     * Shows only the name and the two state names, so transitions that differ in permission,
     * condition, operation or sendEvent print alike.
     */
    public String toString() {
        return "[WorkflowTransition: name=" + getName() + ", from state " + getFromStateName() +
            " to " + getToStateName() + "]";
    }
}
