package com.dorvavia.cm.app.impl.state;

/**
 * Throw this when the state machine should stop processing.
 */
public class StopStateMachineException extends StateMachineException
{

    /**
     * changeState and getAvailableActions swallow it; getCurrentAction lets it through.
     */
    public StopStateMachineException(String message)
    {
        super(message);
    }

}
