package com.dorvavia.cm.app.impl.state;

import com.dorvavia.util.LocalizedException;

/**
 * Thrown when an internal state-machine error occurs.
 *
 */
public class StateMachineException extends LocalizedException implements LogAware
{
    /**
     * getMessage appends this as given. Setting null appends the text "null".
     */
    private String debugMessage = "";
    /**
     * Starts true. The constructors that take a root cause copy the cause's flag when the cause is
     * LogAware.
     */
    private boolean shouldLog = true;
    
    /**
     * @param message Message presented without localization.
     */
    public StateMachineException(String message) 
    {
        super(message);
    }

    public StateMachineException(String message, Throwable rootCause) 
    {
        super(message, rootCause);
        
        initShouldLogFlag(rootCause);
    }

    /**
     * @param message Message presented to developers.
     * @param localizedMessageName Name of loc message displayed to user.
     */
    public StateMachineException(String message, String localizedMessageName)
    {
        super(message, localizedMessageName);
    }

    /**
     * @param message Message presented without localization.
     * @param localizedMessageName Name of loc message displayed to user.
     */
    public StateMachineException(String message, String localizedMessageName,
        Throwable rootCause)
    {
        super(message, localizedMessageName, rootCause);
        
        initShouldLogFlag(rootCause);
    }

    /**
     * @param message Message presented without localization.
     * @param localizedMessage Name of loc message displayed to user.
     * @param messageArguments To be used as substitutions in the localized message.
     */
    public StateMachineException(String message, String localizedMessage,
        Object ... messageArguments)
    {
        super(message, localizedMessage, messageArguments);
    }
    
    /**
     * Sets a debug message to append to the message of this exception. This
     * must not contain sensitive information (such as object ids since this might
     * be shown to the user).
     */
    public void setDebugMessage(String debugMessage)
    {
        this.debugMessage = debugMessage;
    }
    
    /**
     * Every caller of getMessage gets the debug message too, including anything shown to the user.
     */
    public String getMessage()
    {
        return super.getMessage() + this.debugMessage;
    }
    
    public boolean isShouldLog()
    {
        return shouldLog;
    }
    
    public void setShouldLog(boolean shouldLog)
    {
        this.shouldLog = shouldLog;
    }
    
    /**
     * A null or non-LogAware cause leaves the flag as it was, true by default.
     */
    private void initShouldLogFlag(Throwable cause)
    {
        if (cause instanceof LogAware)
            this.shouldLog = ((LogAware) cause).isShouldLog();
    }
}
