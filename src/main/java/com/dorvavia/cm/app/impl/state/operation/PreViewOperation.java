/*
 * Prepares read-only viewing of the session's content: the policy is loaded, given a viewer widget
 * and installed as the session's top policy. The title is the content name, or the full name for
 * user data. The finally block sets mode 1 whether loading succeeds or fails.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.logging.Logger;

public class PreViewOperation implements Operation {
	private static final String CLASS = PreViewOperation.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	@Override
	public void execute(ViewState viewState) throws StateMachineException {
		logger.entering(CLASS, "execute");

		ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

		try {
			PolicyCMServer cmServer = session.getPolicyCMServer();

			ContentId id = session.getContentId();

			Policy mainPolicy = PolicyCMServerVersionUtil.getPolicy(cmServer,
					id);

			// getViewer is used here where the editing operations use getEditor, so the widget
			// shows the content without editing it.
			PolicyWidget mainWidget = PolicyWidgetUtil.getViewer(session
					.getContextName(), mainPolicy);
			mainWidget.setContentSession(session);

			session.setTopPolicy(mainPolicy);
			session.setTopWidget(mainWidget);

			ContentSessionUtil.initialize(session, mainPolicy);

			String title = mainPolicy.getContent().getName();

			if (mainPolicy instanceof UserData) {
				UserData userData = (UserData) mainPolicy;

				// Unlike editing, which uses the friendly name with the login name, viewing builds
				// the title from first name and surname only.
				title = CMUserUtil.getFullName(userData.getFirstname(),
						userData.getSurname());
			}

			session.setSessionTitle(title);
		} catch (Exception e) {
			throw new StateMachineException("Error while viewing",
					"cm.msg.ErrorWhileViewing", e);
		} finally {
			// Being in finally, the mode is set to 1 even when the exception above is being
			// thrown.
			session.setMode(1);

			logger.exiting(CLASS, "execute");
		}
	}
}
