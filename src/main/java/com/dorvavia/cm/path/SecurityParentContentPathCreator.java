package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * Determines the parent of content by getSecurityParentId(). You can use this
 * path creator if parent/child relationships in your content tree mirror
 * security parent/child relationship.
 * 
 * 
 */
@PublicApi
public class SecurityParentContentPathCreator extends AbstractContentPathCreator {
	private static final Logger logger =
		Logger.getLogger(SecurityParentContentPathCreator.class.getName());

	/**
	 * Return the parent of a policy or null if there is no parent.
	 */
	@Override
	protected Policy getParentPolicy(ContentPolicy policy, PolicyCMServer cmServer) throws CMException {

		try {
			// Only the security parent is consulted. There is no insert-parent lookup here.
			ContentId id = policy.getSecurityParentId();

			if (id != null) {
				logger.fine(
					"Security parent for policy: "
						+ policy.getContentId()
						+ " is "
						+ id);

				return cmServer.getPolicy(id);
			}

			logger.fine(
				"No security parent for policy: "
					+ policy.getContentId()
					+ ", time to panic! :-)");
			// A null security parent ends the path at this content.
			return null;

		} catch (PermissionDeniedException e) {
			logger.warning(
				"PermissionDeniedException while getting parent for policy: "
					+ policy.getContentId()
					+ " message: "
					+ e.getMessage());

			// A denied read also ends the path, so an unreadable ancestor shortens the path
			// instead of failing it. Other CMExceptions propagate.
			return null;
		}
	}
}
