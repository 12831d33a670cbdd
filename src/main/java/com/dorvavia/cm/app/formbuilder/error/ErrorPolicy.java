package com.dorvavia.cm.app.formbuilder.error;

import com.dorvavia.cm.app.formbuilder.input.validation.error.FormError;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Policy for a particular error. An error has an id and a message. To lookup an
 * error in a error bundle we use the id.
 *
 */
public class ErrorPolicy extends ContentPolicy implements FormError, IndexedPolicy
{
    protected final static String CLASS = ErrorPolicy.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Get the error message.
     */
	public String getMessage()
	{
	    try {
	        return ((SingleValuePolicy) getChildPolicy("message")).getValue();
	    }
	    catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "getMessage", "Error getting the error message.", e);
	    }
	    // A read failure yields an empty string rather than null.
	    return "";
	}

    /**
     * Get the id. The id is needed for lookups.
     */
	public int getId()
	{
	    try {
	        // Any failure, including a missing child or a non-numeric value, gives -1.
	        return Integer.parseInt(((SingleValuePolicy) getChildPolicy("id")).getValue());
	    }
	    catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "getId", "Missing or invalid error id.", e);
	    }
	    return -1;
	}
	
    /**
     * Set the error message.
     */
	public void setMessage(String text)
		throws CMException
	{
        ((SingleValuePolicy) getChildPolicy("message")).setValue(text);
	}
	
	public int getIndex()
	{
		// The id doubles as the lookup key used by IndexedDuplicatorPolicy, so changing it needs
		// the index rebuilt.
		return getId();
	}
	
	/**
	 * Stored as decimal text, matching the parse in getId.
	 */
	public void setId(int errorNumber)
		throws CMException
	{
		((SingleValuePolicy) getChildPolicy("id")).setValue(Integer.toString(errorNumber));
	}
}
