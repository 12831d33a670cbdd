/*
 * Creates a new content object from the request's action data and prepares the content session to
 * edit it. execute reads the input template id and a major number from the action data, picks a
 * security parent, creates the content, registers the session with its manager, and installs an
 * editor widget, a title and mode 2 on the session. The explicit checks throw inside the try
 * block, so their exceptions are caught by the catch below and wrapped again, like any other
 * failure, into one StateMachineException with the ErrorWhileCreatingNewContent message key.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Logger;

public class PreCreateAndEditOperation implements Operation {
	private static final String CLASS = PreCreateAndEditOperation.class
			.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	@Override
	public void execute(ViewState viewState) throws StateMachineException {
		logger.entering(CLASS, "execute");

		ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

		VersionedContentId contentId = null;

		try {
			PolicyCMServer contentProvider = session.getPolicyCMServer();

			ActionData actionData = viewState.getActionData();

			ContentId inputTemplateId = ActionDataUtil
					.getInputTemplateId(actionData);

			if (inputTemplateId == null) {
				throw new StateMachineException("Can not get input template id");
			}

			// get input template to check if security parent is already set by
			// default
			InputTemplate inputTemplate = (InputTemplate) contentProvider
					.getContent(inputTemplateId);

			String securityParentIdStr = actionData
					.getValue("securityParent");

			ContentId securityParentId = null;

			// A securityParent value in the action data takes precedence; only when it is absent,
			// or yields null, is the input template's securityParent parameter used.
			if (securityParentIdStr != null) {
				securityParentId = ContentIdFactory
						.createContentId(securityParentIdStr);
			}

			if (securityParentId == null) {
				securityParentId = PolicyUtil.getIdParameter("securityParent",
						inputTemplate);
			}

			ContentId majorId = ActionDataUtil.getContentId(actionData);

			// A major of -1 is rejected in the same way as a missing id, since only the major part
			// is used to create the content.
			if (majorId == null || majorId.getMajor() == -1) {
				throw new StateMachineException("No major id specified");
			}

			int major = majorId.getMajor();

			Policy mainPolicy;

			// Two createContent overloads are used, so content with no security parent from either
			// source is still created.
			if (securityParentId == null) {
				mainPolicy = contentProvider.createContent(major,
						inputTemplateId);
			} else {
				mainPolicy = contentProvider.createContent(major,
						securityParentId, inputTemplateId);
			}

			// The id of the newly created version is stored on the session before the session is
			// handed to its manager.
			contentId = mainPolicy.getContentId();

			session.setContentId(contentId);

			session.getManager().addContentSession(session);

			PolicyWidget mainWidget = PolicyWidgetUtil.getEditor(session
					.getContextName(), mainPolicy);
			mainWidget.setContentSession(session);

			session.setTopPolicy(mainPolicy);
			session.setTopWidget(mainWidget);

			ContentSessionUtil.initialize(session, mainPolicy);

			session.setSessionTitle(LocaleUtil.format((String)session
					.getValue("titleOfNewContent"), session
					.getMessageBundle()));
			// Mode 2 is the value every edit-preparing operation here sets on success; the viewing
			// operations set 1.
			session.setMode(2);
		} catch (Exception e) {
			throw new StateMachineException(
					"Error while preparing new content for editing",
					"cm.msg.ErrorWhileCreatingNewContent", e);
		} finally {
			logger.exiting(CLASS, "execute");
		}
	}
}
