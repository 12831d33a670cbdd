/*
 * Prepares existing content for editing after checking the lock held on the session's content id.
 * With no lock, or a lock the caller holds without a locked version, or an expired lock held by
 * someone else, assignSessionWritablePolicy supplies a writable policy. If the caller holds a lock
 * on a specific version, that version is reopened and locked again; an unexpired lock held by
 * another user fails with that user's name. The chosen policy then gets an editor widget, a title
 * and mode 2, and any failure aborts the policy if one was obtained.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PreEditOperation implements Operation {
	private static final String CLASS = PreEditOperation.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	@Override
	public void execute(ViewState viewState) throws StateMachineException {
		logger.entering(CLASS, "execute");

		ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

		PolicyCMServer contentProvider = null;
		Policy mainPolicy = null;

		try {
			contentProvider = session.getPolicyCMServer();

			VersionedContentId id = session.getContentId();

			LockInfo lockInfo = contentProvider.getLockInfo(id);

			// A locked version of -1 means a lock without a locked version; a caller holding such
			// a lock is treated like an unlocked content.
			if (lockInfo == null
					|| (lockInfo.getLockedVersion() == -1 && lockInfo
							.isLockedBy(session.getCaller()))) {
				mainPolicy = assignSessionWritablePolicy(viewState, session,
						contentProvider, id);
			} else if (lockInfo.isLockedBy(session.getCaller())) {
				int lockedVersion = lockInfo.getLockedVersion();

				if (mainPolicy == null) {
					// The caller already has a version locked, so editing resumes on that exact
					// version instead of creating a new one.
					mainPolicy = contentProvider
							.getPolicy(id.getOtherVersionId(lockedVersion));
					session.setTopPolicy(mainPolicy);
					// The session's content id is moved to the locked version so later steps work
					// on it.
					session.updateContentId(mainPolicy.getContentId());
					mainPolicy.getContent().lock();
				}
			} else {
				if (!lockInfo.hasExpired()) {
					String lockerName = LockUtil.getLockerName(contentProvider,
							id);

					// This CMException is caught by the catch block below and wrapped with the
					// ErrorWhilePreparingEditing key; the locker name travels inside it.
					throw new CMException("Content is locked by another user",
							"cm.msg.ContentLockedByOtherUser", lockerName);
				} else {
					// An expired lock held by another user is treated like no lock at all.
					mainPolicy = assignSessionWritablePolicy(viewState,
							session, contentProvider, id);
				}
			}

			PolicyWidget mainWidget = PolicyWidgetUtil.getEditor(session
					.getContextName(), mainPolicy);
			mainWidget.setContentSession(session);

			session.setTopPolicy(mainPolicy);
			session.setTopWidget(mainWidget);

			ContentSessionUtil.initialize(session, mainPolicy);

			String title = mainPolicy.getContent().getName();

			// For user data the title is the friendly name built from login name, first name and
			// surname instead of the content name.
			if (mainPolicy instanceof UserData) {
				UserData userData = (UserData) mainPolicy;

				title = CMUserUtil.getFriendlyName(
	                userData.getLoginName(),
	                userData.getFirstname(),
	                userData.getSurname());
			}

			session.setSessionTitle(title);
			session.setMode(2);
		} catch (Exception e) {
			// Only a policy already obtained is aborted; errors while aborting are logged at FINE
			// so the original exception is what gets wrapped.
			if (contentProvider != null) {
				try {
					if (mainPolicy != null) {
						contentProvider.abortContent(mainPolicy);
					}
				} catch (Exception ex) {
					logger.logp(Level.FINE, CLASS, "execute",
							"Could not unlock main policy", ex);
				}
			}

			throw new StateMachineException(
					"Error while preparing content for editing",
					"cm.msg.ErrorWhilePreparingEditing", e);
		} finally {
			logger.exiting(CLASS, "execute");
		}
	}

	/**
	 * Returns a writable policy for id and makes it the session's top policy. The id is first
	 * resolved to the existing version or the latest one; a committed version gets a new version
	 * created from it, while an uncommitted one is locked and edited in place. The session's
	 * content id is updated to whichever version results, and only when a new version was created
	 * is the autosave mark removed, so an uncommitted version keeps its mark.
	 */
	private Policy assignSessionWritablePolicy(ViewState viewState,
			ContentSessionImpl session, PolicyCMServer contentProvider,
			VersionedContentId id) throws CMException, StateMachineException {
		VersionedContentId existingOrLatestContentId = (VersionedContentId) PolicyCMServerVersionUtil
				.getExistingContentIdOrLatestId(contentProvider, id);

		Policy mainPolicy = contentProvider
				.getPolicy(existingOrLatestContentId);

		boolean isCommitted = mainPolicy.getContent().getVersionInfo()
				.isCommitted();

		if (isCommitted) {
			mainPolicy = contentProvider
					.createContentVersion(existingOrLatestContentId);
		} else {
			mainPolicy.getContent().lock();
		}

		session.setTopPolicy(mainPolicy);
		session.updateContentId(mainPolicy.getContentId());

		if (isCommitted) {
			// unmark autosaved content as the user is editing a new version of
			// the content
			AutoSaveOperations.unmark().execute(viewState);
		}
		return mainPolicy;
	}
}
