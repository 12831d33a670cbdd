/*
 * Immutable value describing a workflow state by name, display label and description, all set once
 * in the constructor. Equality and hashing both cover all three fields through null-tolerant
 * helpers, so two states built from the same strings work interchangeably as map keys or set
 * members.
 */
package com.dorvavia.cm.workflow;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

@PublicApi
public class WorkflowState implements Serializable {
    /** serialversionUID */
    static final long serialVersionUID = 1120705414162839329L;

    private String name;
    private String stateDescription;
    private String label;
    
    public WorkflowState(String name, String label, String stateDescription) {
        super();
        this.name = name;
        this.label = label;
        this.stateDescription = stateDescription;
    }
    
    public String getName() {
        return name;
    }
    
    public String getLabel() {
        return label;
    }
    
    public String getStateDescription() {
        return stateDescription;
    }
    
    /**
     * The description is left out of this text, so two unequal states can print identically.
     */
    public String toString() {
        return "WorkflowState(label:" + label + ",name:" + name + ")";
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof WorkflowState)) {
            return false;
        }
        
        WorkflowState other = (WorkflowState) o;
        
        String otherName = other.getName();
        // Fields are checked in the order name, label, description, and the first mismatch ends
        // the test.
        if (! compare(name, otherName)) {
            return false;
        }

        String otherLabel = other.getLabel();
        if (! compare(label, otherLabel)) {
            return false;
        }
        
        String otherStateDescription = other.getStateDescription();
        return compare(stateDescription, otherStateDescription);
    }

    /**
     * Null matches only null; otherwise the first argument's equals decides, so a null on the left
     * never throws.
     */
    protected boolean compare(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        } else {
            return o1.equals(o2);
        }
    }

    /**
     * XOR of the three field hashes, with null counting as 0, so equal states hash alike; equal
     * strings cancel out, e.g. name "a", label "a" and a null description give 0.
     */
    public int hashCode() {
        return 
            objectHashCode(name) ^
            objectHashCode(label) ^
            objectHashCode(stateDescription);
    }

    protected int objectHashCode(Object o) {
        if (o == null) {
            return 0;
        } else {
            return o.hashCode();
        }
    }
}
