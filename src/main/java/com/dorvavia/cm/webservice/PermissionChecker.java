package com.dorvavia.cm.webservice;

import com.google.inject.Inject;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.cm.webservice.exception.PermissionDeniedException;

public class PermissionChecker {

	private final PolicyCMServer cmServer;

	@Inject
	public PermissionChecker(PolicyCMServer cmServer) {
		this.cmServer = cmServer;
	}

	/**
	 * Checks permission to act on a content with the given permission for the
	 * given major.
	 *
	 * @throws PermissionDeniedException if the current caller does not have permission
	 */
	public void checkPermission(ContentId contentId, int major, String permissionType) throws CMException {
		// The permission is built from the type name and the major passed in, which may differ
		// from the content id's own major.
		boolean permitted = cmServer.checkPermission(
				contentId, PermissionFactory.create(permissionType, major), false);
		if(!permitted) {
			// The message names the caller, the permission type and the content id.
			throw new PermissionDeniedException(cmServer.getCurrentCaller() + " does not have " +
				"permission to '" + permissionType + "' on content: " + contentId);
		}
	}

	/**
	 * Checks permission to act on a content, using the major of the content id.
	 *
	 * @throws PermissionDeniedException if the current caller does not have permission
	 */
	public void checkPermission(ContentId contentId, String permissionType) throws CMException {
		// Uses the id's own major, so it matches calling the three-argument form with
		// contentId.getMajor().
		checkPermission(contentId, contentId.getMajor(), permissionType);
	}
}
