/*
 * Checks whether the current caller may perform one configured action on a content, translating
 * symbolic ids first. On refusal it adds an authorization challenge header, writes a 401 error to
 * the response and then throws, so a normal return always yields true.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class PermissionHandlerImpl implements PermissionHandler {

	private final PolicyCMServer cmServer;
	private final Authenticator authenticator;
	private final ResponseErrorHandler responseErrorHandler;

	private final String action;

	public PermissionHandlerImpl(String action, Authenticator authenticator,
			PolicyCMServer cmServer, ResponseErrorHandler responseErrorHandler) {
		this.action = action;
		this.authenticator = authenticator;
		this.cmServer = cmServer;
		this.responseErrorHandler = responseErrorHandler;
	}

	@Override
	public boolean checkPermission(ContentId contentId,
	        HttpServletResponse response) throws CMException, IOException {
		// The permission is checked against the translated versioned id, while the error message
		// below still shows the id as the caller sent it.
		VersionedContentId translatedContentId =
			cmServer.translateSymbolicContentId(contentId);

		boolean permitted =
			cmServer.checkPermission(
			        translatedContentId,
			        PermissionFactory.create(action, translatedContentId),
			        false);

		if (!permitted) {
			authenticator.setAuthorizationChallengeHeader(response);

			responseErrorHandler.handleError(
			        response, HttpServletResponse.SC_UNAUTHORIZED,
			        "Permission to " + action + " "
			                + contentId.getContentIdString() + " denied", null);
			// Throwing after the response has been written keeps the caller from going on with the
			// request.
			throw new OperationNotAllowedException("Permission denied.");
		}

		return permitted;
	}

}
