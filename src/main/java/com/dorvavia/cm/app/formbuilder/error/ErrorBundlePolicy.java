/*
 * Implements ErrorBundle by handing every call to the ErrorBundleMessagesPolicy child named
 * "errorMessages". That child holds the indexed errors and the parent reference, so lookups that
 * miss fall through to parent bundles there, and new errors are appended there.
 */
package com.dorvavia.cm.app.formbuilder.error;

import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

import java.util.logging.Logger;

/**
 * Container that delegates to its error messages child policy.
 * 
 */
public class ErrorBundlePolicy extends ContentPolicy implements ErrorBundle {
    protected final static String CLASS = ErrorBundlePolicy.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    public ErrorPolicy getError(int errorNumber) throws CMException {
        return getErrorBundleMessagesPolicy().getError(errorNumber);
    }

    public ErrorPolicy createErrorFromLink(ErrorLinkPolicy policy)
            throws CMException {
        return getErrorBundleMessagesPolicy().createErrorFromLink(policy);
    }

    private ErrorBundleMessagesPolicy getErrorBundleMessagesPolicy()
            throws CMException {
        // The child is fetched again on each call rather than cached, and the cast throws
        // ClassCastException if the child is of another type.
        return (ErrorBundleMessagesPolicy) getChildPolicy("errorMessages");
    }

    public SingleReference getParentErrorBundleReference() throws CMException {
        return getErrorBundleMessagesPolicy().getParentErrorBundleReference();
    }
}
