package com.dorvavia.cm.app.formbuilder.error;

import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Public interface for error bundle objects. Used by the FormBuilder API together
 * with {@link com.dorvavia.cm.app.formbuilder.input.validation.error.FormError}.
 *
 */
@PublicApi
public interface ErrorBundle
{
    /**
     * Looks up an error by its number; the implementations shown return null when neither this
     * bundle nor any parent holds it.
     */
    public ErrorPolicy getError(int errorNumber)
        throws CMException;
    
	/**
	 * Appends a new error carrying the link's error number and returns it, without checking for an
	 * existing one.
	 */
	public ErrorPolicy createErrorFromLink(ErrorLinkPolicy policy)
		throws CMException;
	
	/**
	 * Returns the parent of this error bundle as a SingleReference, which may be
	 * null.
	 */
	public SingleReference getParentErrorBundleReference()
		throws CMException;
}
