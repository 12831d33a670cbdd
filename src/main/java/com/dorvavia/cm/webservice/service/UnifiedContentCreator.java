/*
 * Creates content, or a new version, by handing a UnifiedContentFactory a ContentCreator callback.
 * The callback checks permission, asks PolicyCMServer to create, and stores the Policy in a
 * one-element array. After the factory returns, CMException is thrown if nothing was stored. Each
 * callback accepts only the operation matching its entry method and allows it once.
 */
package com.dorvavia.cm.webservice.service;

import com.google.inject.Inject;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.PermissionChecker;
import com.dorvavia.unified.content.UnifiedContentConfig;
import com.dorvavia.unified.content.UnifiedContentFactory;

public class UnifiedContentCreator {

	PolicyCMServer cmServer;
	PermissionChecker permissionChecker;

	@Inject
	public UnifiedContentCreator(PolicyCMServer cmServer,
			PermissionChecker permissionChecker) {
		this.cmServer = cmServer;
		this.permissionChecker = permissionChecker;
	}

	public Policy createUnifiedContent(Object contentRepresentation,
			final UnifiedContentConfig unifiedConfig,
			final UnifiedContentFactory factory) throws CMException {
		// A one-element array lets the anonymous callback, which can only capture final locals,
		// hand its Policy back. The check below sees only calls made before delegateCreation
		// returns.
		final Policy[] policyHolder = new Policy[1];

		factory.delegateCreation(contentRepresentation, unifiedConfig,
				new ContentCreator() {
					public void create(int majorVersion,
							ContentId intentedParentId,
							ContentId inputTemplateId) throws CMException {
						// A second call is rejected, so one factory run yields at most one new
						// content.
						if (policyHolder[0] != null) {
							throw new CMException("Content has already been created, create has "
									+ "already been called in " + factory);
						}

						// The CREATE check on the intended parent runs before createContent, so
						// nothing is created unless it returns normally.
						permissionChecker.checkPermission(intentedParentId,
								majorVersion, "CREATE");

						policyHolder[0] = cmServer.createContent(majorVersion,
								intentedParentId, inputTemplateId);
					}

					// Version creation belongs to the update path, so this callback always refuses
					// it.
					public void createVersion(VersionedContentId startVersion,
							ContentId inputTemplateId) throws CMException {
						throw new CMException("Not allowed to create new content in "
								+ "update, this is a programming error in "
								+ factory);
					}
				});

		if (policyHolder[0] == null) {
			throw new CMException("Create not called, this is a programming error in "
					+ factory);
		}

		return policyHolder[0];
	}

	public Policy createUnifiedContentVersion(
			VersionedContentId contentToUpdate, ContentId inputTemplate,
			Object object, final UnifiedContentConfig unifiedConfig,
			final UnifiedContentFactory factory) throws CMException {
		final Policy[] policyHolder = new Policy[1];

		factory.delegateVersionCreation(contentToUpdate, inputTemplate, object,
				unifiedConfig, new ContentCreator() {
					public void createVersion(VersionedContentId startVersion,
							ContentId inputTemplateId) throws CMException {
						if (policyHolder[0] != null) {
							throw new CMException("Content has already been created, create has "
									+ "already been called in " + factory);
						}

						// Updates need WRITE on the starting version rather than CREATE on a
						// parent.
						permissionChecker.checkPermission(startVersion, "WRITE");

						policyHolder[0] = cmServer.createContentVersion(
								startVersion, inputTemplateId);
					}

					public void create(int majorVersion,
							ContentId intentedParentId,
							ContentId inputTemplateId) throws CMException {
						throw new CMException("Not allowed to create new content in "
								+ "update, this is a programming error in "
								+ factory);
					}
				});

		if (policyHolder[0] == null) {
			throw new CMException("createVersion not called, this is a programming error in "
					+ factory);
		}

		return policyHolder[0];
	}
}
