/*
 * Hands out one shared StateMachine per variant, each built lazily on first request from the
 * definition list supplied by StateMachineDefinition or ContextStateMachineDefinition. Every
 * getter is static synchronized on the class, so concurrent first calls build each machine at most
 * once, and all callers then share that instance.
 */
package com.dorvavia.cm.app.impl.state;

import java.util.logging.Logger;

/**
 * Singleton factory which builds the state machine. Be sure
 * not to create cyclic dependencies.
 */
public class StateMachineFactory
{
    protected final static String CLASS =
        StateMachineFactory.class.getName();
    protected final static Logger logger =
        Logger.getLogger(CLASS);
    
    /**
     * Null until getDefaultStateMachine is first called; each field here is likewise filled only
     * by its own getter and is never reset.
     */
    private static StateMachine defaultStateMachine;

    private static StateMachine viewAndEditStateMachine;

    private static StateMachine editStateMachine;

    private static StateMachine editInsertStateMachine;

    private static StateMachine editNewStateMachine;


    public static synchronized StateMachine getDefaultStateMachine()
    {
        if(defaultStateMachine == null)
        {
            // If building throws, the field stays null and the next call tries again.
            defaultStateMachine = new StateMachine(StateMachineDefinition.getStateMachineDefinition());
        }
        
        return defaultStateMachine;
    }

    public static synchronized StateMachine getViewAndEditStateMachine()
    {
        if(viewAndEditStateMachine == null)
        {
            viewAndEditStateMachine = new StateMachine(ContextStateMachineDefinition.getViewAndEditStateMachine());
        }
        
        return viewAndEditStateMachine;
    }

    public static synchronized StateMachine getEditStateMachine()
    {
        if(editStateMachine == null)
        {
            editStateMachine = new StateMachine(ContextStateMachineDefinition.getEditStateMachine());
        }
        
        return editStateMachine;
    }

    public static synchronized StateMachine getEditNewStateMachine() {
        if (editNewStateMachine == null) {
            editNewStateMachine = new StateMachine(ContextStateMachineDefinition.getEditNewStateMachine());
        }

        return editNewStateMachine;
    }

    public static synchronized StateMachine getEditInsertStateMachine()
    {
        if(editInsertStateMachine == null)
        {
            editInsertStateMachine =
                new StateMachine(ContextStateMachineDefinition.getEditInsertStateMachine());
        }
        
        return editInsertStateMachine;
    }
}
