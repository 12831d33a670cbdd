package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * Decorator around {@link CompoundOperation} that allows adding pre and
 * post operations.
 * 
 * The pre operation is executed before the encapsulated
 * {@link CompoundOperation}; if it fails, the compound operation is skipped.
 * 
 * The post operation is always executed afterwards, even in the case of an
 * exception.
 */
public class PreAndPostEnabledCompoundOperation extends CompoundOperation
{
    private final Operation preOperation;
    private final Operation postOperation;

    /**
     * Both operations must be non-null, since each is called unconditionally.
     */
    public PreAndPostEnabledCompoundOperation(Operation preOperation, Operation postOperation)
    {
        this.preOperation = preOperation;
        this.postOperation = postOperation;
    }
    
    public void execute(ViewState viewState) throws StateMachineException
    {        
        try {
            preOperation.execute(viewState);
            
            super.execute(viewState);
        } finally {
            // This runs even when the pre operation or compound fails. An exception thrown here
            // replaces any earlier one.
            postOperation.execute(viewState);
        }
    }

}
