/*
 * Describes one outgoing path of an action: a trigger condition, an optional prepare operation run
 * before the trigger is tested, the operation run when the trigger fires, and target state names
 * for success and, optionally, failure. All values are fixed at construction except the failure
 * target, which has a setter.
 */
package com.dorvavia.cm.app.impl.state;

/**
 * A transition definition defines one path in an exiting state.
 *
 */
public class TransitionDefinition
{
    private Condition triggerCondition;
    private Operation operation;
    
    private Operation prepareOperation;
    
    /**
     * Either a state name or one of StateMachine's reserved names STAY_IN_STATE,
     * GO_TO_RETURN_STATE or RETURN_TO_RETURN_STATE; null makes changeState throw.
     */
    private String successEndState;
    /**
     * Stays null unless setFailureEndState is called, and is consulted only when the transition
     * stays in its state.
     */
    private String failureEndState;

    public TransitionDefinition(Condition triggerCondition, Operation operation, String successEndState)
    {
        this.triggerCondition = triggerCondition;
        this.operation = operation;
        this.successEndState = successEndState;
    }

    public TransitionDefinition(Condition triggerCondition,
        Operation prepareOperation,
            Operation operation, String successEndState)
    {
        this.triggerCondition = triggerCondition;
        this.prepareOperation = prepareOperation;
        this.operation = operation;
        this.successEndState = successEndState;
    }

    public Condition getTriggerCondition()
    {
        return triggerCondition;
    }

    public Operation getOperation()
    {
        return operation;
    }

    public Operation getPrepareOperation()
    {
        return prepareOperation;
    }

    public String getSuccessEndState()
    {
        return successEndState;
    }

    public void setFailureEndState(String name)
    {
        this.failureEndState = name;
    }
    
    public String getFailureEndState()
    {
        return failureEndState;
    }
    
    @Override
    public String toString()
    {
        return "TransitionDefinition [triggerCondition=" + triggerCondition
            + ", operation=" + operation + ", prepareOperation="
            + prepareOperation + ", successEndState=" + successEndState
            + ", failureEndState=" + failureEndState + "]";
    }
}
