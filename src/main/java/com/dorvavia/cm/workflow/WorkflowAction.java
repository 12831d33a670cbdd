package com.dorvavia.cm.workflow;

import java.io.Serializable;

/**
 * An action that moves content from one workflow state to another, known by its name and shown
 * with its label.
 */
public class WorkflowAction implements Serializable {
    static final long serialVersionUID = 1L;

    private String name;
    private String label;

    public WorkflowAction(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String toString() {
        return "WorkflowAction(label:" + label + ",name:" + name + ")";
    }

    /**
     * Name and label must match, with null equal only to null.
     */
    public boolean equals(Object o) {
        if (!(o instanceof WorkflowAction)) {
            return false;
        }

        WorkflowAction other = (WorkflowAction) o;

        return compare(name, other.getName()) && compare(label, other.getLabel());
    }

    protected boolean compare(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        } else {
            return o1.equals(o2);
        }
    }

    public int hashCode() {
        return objectHashCode(name) ^ objectHashCode(label);
    }

    /**
     * Null contributes 0 to the hash.
     */
    protected int objectHashCode(Object o) {
        if (o == null) {
            return 0;
        } else {
            return o.hashCode();
        }
    }
}
