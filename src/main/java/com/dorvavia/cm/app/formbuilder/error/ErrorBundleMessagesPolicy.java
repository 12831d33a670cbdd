package com.dorvavia.cm.app.formbuilder.error;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds a bundle's "errors" duplicator and falls back to a parent bundle for numbers it does not
 * define.
 */
public class ErrorBundleMessagesPolicy extends ContentPolicy {
    protected final static String CLASS = ErrorBundlePolicy.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
	
    // Content fields.
    public static final String ERROR_BUNDLE_REFERENCE = "reference";
    public static final String PARENT_ERROR_BUNDLE = "parentErrorBundle";
    
    private SingleReference parentReference;
    

	@Override
	protected void initSelf() {
		super.initSelf();
        try {
			// Read once at init; a failure is only logged, leaving the reference null so lookups
			// stop at this bundle.
			this.parentReference = getParentErrorBundleReference();
		} catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "initSelf", "Unable to get parent reference", e);
		}
	}
	
	/**
	 * Returns the parent of this error bundle as a SingleReference, which may be
	 * null.
	 */
	public SingleReference getParentErrorBundleReference() 
		throws CMException
	{
		return (SingleReference) getChildPolicy(PARENT_ERROR_BUNDLE);
	}
	
	/**
	 * Returns an error with the given id. If no such error was found in this error bundle,
	 * an error will be searched for in the parent bundle.
	 */
	public ErrorPolicy getError(int errorNumber) {
        try {
			IndexedDuplicatorPolicy errors = (IndexedDuplicatorPolicy) getChildPolicy("errors");

			DuplicatorPolicy.DuplicatorElement duplicatorElement = 
				errors.getDuplicatorElementFromIndex(new Integer (errorNumber).toString());
			ErrorPolicy errorPolicy = null;
			if (duplicatorElement != null) {
				errorPolicy = (ErrorPolicy) duplicatorElement.getChildPolicy("error");
			}
			
			if (errorPolicy != null) {
				return errorPolicy;
			}
			
			/*
			 * We didn't find the error in this bundle. Check in parent error bundle.
			 */
			ContentId parentBundleContentId;
			// A missing reference, or one with no target, ends the search here with null.
			if (parentReference == null || (parentBundleContentId = parentReference.getReference()) == null) {
				return null;
			}
			// The parent is resolved by content id and searched through its own getError, so a
			// chain of bundles is walked until a match or a bundle without parent.
			ErrorBundle errorBundle = (ErrorBundle) getCMServer().getPolicy(parentBundleContentId);
			return errorBundle.getError(errorNumber);
        }
        catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "getError", "Unable to get error.", e);
        }
		// A CMException in this bundle or any parent is logged and reported the same as "not
		// found".
		return null;
	}

	/**
	 * Create an error from an error link.
	 */
	public ErrorPolicy createErrorFromLink(ErrorLinkPolicy policy)
		throws CMException
	{
		DuplicatorPolicy errors = (DuplicatorPolicy) getChildPolicy("errors");

		// Appending at the current count places the new element last; with 3 errors it is added at
		// index 3.
		int index = errors.getCount();
		DuplicatorPolicy.DuplicatorElement duplicatorElement = errors.addChildren(index);
		ErrorPolicy errorPolicy = (ErrorPolicy) duplicatorElement.getChildPolicy("error");
		// Only the id is set here; the caller fills in the message.
		errorPolicy.setId(policy.getErrorNumber());
		
		return errorPolicy;
	}
	
    /**
     * Force view and bean-method accessors to behave as expected.
     */
    @Override
    public void initChildPolicies() 
        throws CMException
    {
        super.initChildPolicies();
        
        Iterator iter;
        // Calling getChildPolicy on every name instantiates all child policies up front.
        iter = childPolicyNames.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            getChildPolicy(name);
        }
    }
}
