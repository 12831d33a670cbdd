package com.dorvavia.application;

/**
 * Fixed set of lifecycle constants. The private constructor means these five are the only
 * instances, so states can be compared by identity.
 */
public class State
{
    /** The application is new, nothing has been done to it yet */
    public static final State NEW = new State("NEW");
    /** phase: Start init, not done yet */
    public static final State INIT_IN_PROGRESS = new State("INIT_IN_PROGRESS");
    /** phase: Init finished */
    public static final State INITIALIZED = new State("INITIALIZED");
    /** phase: Start destroy, exists no longer in a valid state */
    public static final State DESTROY_IN_PROGRESS = new State("DESTROY_IN_PROGRESS");
    /** phase: Destroy finished, object should not exist anymore */
    public static final State DESTROYED = new State("DESTROYED");
    
    private final String _state;

    private State(String state)
    {
        _state = state;
    }

    public String toString()
    {
        return _state;
    }
}
