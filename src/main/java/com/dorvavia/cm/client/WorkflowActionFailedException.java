/*
 * Signals that a workflow action failed, as a CMException subtype. Every constructor forwards its
 * arguments unchanged to the matching CMException constructor. Messages, bundle keys, detail
 * values and causes are therefore kept and resolved there.
 */
package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class WorkflowActionFailedException extends CMException {

    /**
     * A fixed serialization id keeps serialized instances compatible for as long as this value
     * stays unchanged.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor with string parameter
     */
    public WorkflowActionFailedException(String message) {
        super(message);
    }

    /**
     * Constructor with throwable parameter
     */
    public WorkflowActionFailedException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructor with message and throwable parameters
     */
    public WorkflowActionFailedException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * This cause-first overload differs from the other bundle-key constructors, which all take the
     * message text before the key.
     */
    public WorkflowActionFailedException(Throwable cause, String bundleKey)
    {
        super(cause, bundleKey);
    }

    public WorkflowActionFailedException(String cause, String bundleKey)
    {
        super(cause, bundleKey);
    }

    public WorkflowActionFailedException(String cause, String bundleKey,
                             Throwable throwable)
    {
        super(cause, bundleKey, throwable);
    }

    public WorkflowActionFailedException(String cause, String bundleKey,
                               Object[] details)
    {
        super(cause, bundleKey, details);
    }

    /**
     * This is the fullest form: message, bundle key, details and cause all reach CMException in
     * one call.
     */
    public WorkflowActionFailedException(String cause, String bundleKey,
                               Object[] details, Throwable throwable)
    {
        super(cause, bundleKey, details, throwable);
    }

};
