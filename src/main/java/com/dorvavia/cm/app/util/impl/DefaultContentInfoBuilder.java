/*
 * Fills a ContentInfo from the content behind a policy: first the id, localized name, version and
 * lock info, then the "iconSrc" and "label" properties. Each stage catches and logs its own
 * failures, so a call never throws and may leave the object only partly filled. A failed optional
 * step, such as a name the user may not read, does not stop the later stages.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.user.server.UserId;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultContentInfoBuilder extends ContentInfoBuilder {
	@SuppressWarnings("unused")
	private static String CLASS = DefaultContentInfoBuilder.class.getName();
	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger(CLASS);

	public void fillContentInfo(final ContentInfo contentInfo,
			ContentId contentId, final Policy policy,
			final PolicyCMServer cmServer, final UserId userId,
			UIContext ui, OrchidContext oc) {
		try {
			// The id is set before any content is read, so it is present even when reading the
			// content fails.
			contentInfo.setId(contentId);
			fillContentInfoFromContent(contentInfo, policy, cmServer, userId,
					ui, oc);
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "fillContentInfo",
					"Could not make ContentInfo", e);
		}
	}

	public void fillContentInfo(final ContentInfo contentInfo,
			final Policy policy, final PolicyCMServer cmServer,
			final UserId userId, UIContext ui, OrchidContext oc) {

		// Convenience overload that takes the content id from the policy.
		fillContentInfo(contentInfo, policy.getContentId(), policy, cmServer,
				userId, ui, oc);
	}

	private void fillContentInfoFromContent(final ContentInfo contentInfo,
			final Policy policy, final PolicyCMServer cmServer,
			final UserId userId, UIContext ui, OrchidContext oc) {
		// A null target is ignored; when called through fillContentInfo, setId has already thrown
		// on null and that failure was logged.
		if (contentInfo == null) {
			return;
		}

		try {
			Content content = policy.getContent();

			try {
				contentInfo.setName(GuiLocalizationUtil
						.getCurrentLocalizedInstance(content, cmServer)
						.getName());
			} catch (PermissionDeniedException e) {
				// No permission to read name - does happen and is okay.
				logger.logp(
						Level.FINER,
						CLASS,
						"fillContentInfo",
						"Does not have permission to access " + content);
			}

			VersionInfo versionInfo = content.getVersionInfo();

			// A version with no commit date is marked significant. A committed one leaves the flag
			// as it was, which is false on a fresh object.
			if (versionInfo.getVersionCommitDate() == null) {
				contentInfo.setSignificantVersion(true);
			}

			contentInfo.setVersionInfo(versionInfo);
			contentInfo.setLockInfo(content.getLockInfo());

			// Skipped if reading the content, its version info or its lock info throws.
			configureContentInfo(policy, contentInfo, cmServer, userId, oc);
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "fillContentInfo",
					"Could not make ContentInfo", e);
		}
	}

	private static void configureContentInfo(Policy policy,
			ContentInfo contentInfo, PolicyCMServer cmServer, UserId userId,
			OrchidContext oc) {
		// Set icon path
		try {
			// Icon and label are tried separately, so a failing icon lookup does not stop the
			// label.
			contentInfo.setProperty("iconSrc",
					UIUtil.getIconSrc(policy, oc));
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "configureContentInfo",
					"Could not get icon for content", e);
		}

		try {
			String label = policy.getContent().getComponent(
					"dorvavia.Client", "label");

			// Empty labels are not stored, so getProperty("label") then returns null.
			if (label != null && label.length() > 0) {
				contentInfo.setProperty("label", label);
			}
		} catch (CMException cme) {
			logger.logp(Level.WARNING, CLASS, "configureContentInfo",
					"Could not get content label", cme);
		}
	}

}
