package com.dorvavia.cm.app.formbuilder.error;

import com.dorvavia.cm.app.formbuilder.FormBuilderPolicy;
import com.dorvavia.cm.app.formbuilder.input.validation.error.FormError;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Policy for the error link. Points to an error in the error bundle. Can set the message
 * for the error.
 *
 */
public class ErrorLinkPolicy extends SingleValuePolicy implements FormErrorFactory
{
    /**
     * Returned when the stored value is not a number, until setDefaultErrorNumber supplies another
     * default.
     */
    private int defaultErrorNumber = -1;
    private FormBuilderPolicy parentFormBuilder;
    protected final static String CLASS = ErrorLinkPolicy.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    public ErrorLinkPolicy()
    {
    }

    /**
     * Get the error from the error bundle.
     */
    public ErrorPolicy getError() 
        throws CMException
    {
    	int errorNumber = getErrorNumber();
    	ErrorPolicy error = getErrorBundlePolicy().getError(errorNumber);
    	return error;
    }
    
    /**
     * Set a new error value.
     */
    public void setErrorNumber(int errorNumber)
        throws CMException
    {
        setValue(Integer.toString(errorNumber));
    }

    /**
     * Get the error number value.
     */
    public int getErrorNumber() 
    	throws CMException
    {
    	try {
            // An empty, null or non-numeric stored value falls back to the default number.
            return Integer.parseInt(getValue());
    	}
    	catch (NumberFormatException e) {
    		return defaultErrorNumber;
    	}
    }
     
    /**
     * Set the default error number to be used if no valid error number is stored.
     */
    public void setDefaultErrorNumber(int errorNumber) {
    	this.defaultErrorNumber = errorNumber;
    }
    
    /**
     * Set the message of the error. If the error does not exist it will be created.
     */
    public ErrorPolicy setMessage(String text)
    	throws CMException
    {
    	ErrorBundle errorBundlePolicy = getErrorBundlePolicy();
    	int errorNumber = getErrorNumber();
    	ErrorPolicy error = errorBundlePolicy.getError(errorNumber);
    	
    	// A missing error is created under this link's current number, so later lookups with the
    	// same number find it.
    	if (error == null) {
    		error = errorBundlePolicy.createErrorFromLink(this);
    	}
    	error.setMessage(text);
    	
    	return error;
    }
    
    private ErrorBundle getErrorBundlePolicy() 
    	throws CMException
    {
    	// The nearest enclosing form builder acts as the error bundle.
    	return getParentFormBuilderPolicy();
    }
    
    private FormBuilderPolicy getParentFormBuilderPolicy()
    	throws CMException
    {
        // Cached after the first walk up the parent chain; with no FormBuilderPolicy above, the
        // loop ends on null, nothing is cached and the walk repeats on every call.
        if (parentFormBuilder == null) {
        	Policy parent = this;
        	while ((parent = parent.getParentPolicy()) != null) {
        		if (parent instanceof FormBuilderPolicy) {
        			break;
        		}
        	}
        	parentFormBuilder = (FormBuilderPolicy) parent;
        }
        return parentFormBuilder;
    }
    
    /**
     * Returns the linked error, or null if it can't be read.
     */
	public FormError createFormError() {
		try {
			// ErrorPolicy is itself a FormError, so the found error is returned as is; null when
			// the bundle lacks it.
			return getError();
		}
		catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "createFormError", "Error getting error", e);
		}
		return null;
	}
}
