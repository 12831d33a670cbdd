/*
 * Supplies the inherited parent for an error bundle. Every bundle inherits from the content with
 * external id form.error.StandardErrorBundle, except that content itself, which gets null so it
 * doesn't inherit from itself. setPolicy must be called before getInheritedContent, or the policy
 * field is null and the call throws NullPointerException.
 */
package com.dorvavia.cm.app.formbuilder.error;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.impl.InheritanceStrategy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ParentErrorBundleInheritanceStrategy implements InheritanceStrategy {
    protected static final String CLASS = ParentErrorBundleInheritanceStrategy.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
	private Policy policy;
	private ExternalContentId defaultParentErrorBundle =
		new ExternalContentId("form.error.StandardErrorBundle");
	
	public ContentId getInheritedContent() {
		// setPolicy must have been called first.
		// the policy's content id is numeric: compare it with the id the external id names
		String contentIdString = policy.getContentId().getContentId().getContentIdString();
		if (contentIdString != null && 
				contentIdString.equals(getDefaultParentErrorBundleIdString())) {
			// the default parent error bundle doesn't inherit from itself
			return null;
		}
		return defaultParentErrorBundle;
	}

	private String getDefaultParentErrorBundleIdString() {
		try {
			// The external id is resolved through the server to its content id string so it can be
			// compared with the policy's own id. On a CMException, the external id's own string is
			// used for the comparison instead.
			return policy.getCMServer().findContentIdByExternalId(defaultParentErrorBundle).getContentId().getContentIdString();
		} catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "getInheritedContent", "Can not find the default parent error bundle", e);
			return defaultParentErrorBundle.getContentIdString();
		}
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

}
