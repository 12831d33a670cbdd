/*
 * Prepares an editor for the properties of the session's content. The main policy is loaded, then
 * a properties input template is looked up: first as the propertiesTemplate reference in the
 * dorvavia.Client group of the config content built from 0 and the content's major, then in the
 * one built from 0 and 0. That result goes through PolicyUtil.getIdParameter with the main policy.
 * The same content is loaded again through the chosen template, and that policy becomes the
 * session's top policy with an editor widget, a "properties for" title and mode 2. On failure the
 * main policy is unlocked before the error is wrapped.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PrePropertiesOperation implements Operation {
	private static final String CLASS = PrePropertiesOperation.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	@Override
	public void execute(ViewState viewState) throws StateMachineException {
		logger.entering(CLASS, "execute");

		ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

		PolicyCMServer cmServer = session.getPolicyCMServer();
		Policy mainPolicy = null;

		VersionedContentId id = session.getContentId();

		try {
			mainPolicy = PolicyCMServerVersionUtil.getPolicy(cmServer, id);

			ContentRead configContent = cmServer
			                .getContent(new ContentId(0, id.getMajor()));
			ContentId propertyInputTemplateId = configContent.getContentReference("dorvavia.Client", "propertiesTemplate");
			// A null reference at the content's own config level falls back to the config content
			// built from 0 and 0.
			if (propertyInputTemplateId == null)
			{
			    configContent = cmServer.getContent(new ContentId(0, 0));
			    propertyInputTemplateId = configContent.getContentReference("dorvavia.Client", "propertiesTemplate");
			}
			  
			// The id found above is passed to getIdParameter together with the main policy, and
			// its result is the template actually used.
			propertyInputTemplateId = PolicyUtil.getIdParameter(
					"propertiesTemplate",
					propertyInputTemplateId, mainPolicy);

			// The same content id is loaded through the properties template, so the editor shows
			// that content's properties, not its regular editing form.
			Policy propertiesPolicy = cmServer.getPolicy(mainPolicy
					.getContentId(), propertyInputTemplateId);

			PolicyWidget propertiesWidget = PolicyWidgetUtil.getEditor(session
					.getContextName(), propertiesPolicy);
			propertiesWidget.setContentSession(session);
			
			session.setTopPolicy(propertiesPolicy);
			session.setTopWidget(propertiesWidget);

			// The session's content id is set back to the id it held on entry.
			session.updateContentId(id);

			session.setSessionTitle(LocaleUtil
					.format("cm.label.PropertiesFor", new Object[] { mainPolicy
							.getContent().getName() }, session.getLocale(), session.getMessageBundle()));
			session.setMode(2);
		} catch (Exception e) {
			if (cmServer != null) {
				try {
					if (mainPolicy != null) {
						mainPolicy.getContent().unlock();
					}
				} catch (Exception ex) {
					logger.logp(Level.FINE, CLASS, "execute",
							"Could not unlock main policy", ex);
				}
			}

			throw new StateMachineException(
					"Error while preparing content properties",
					"cm.msg.ErrorWhilePreparingEditing", e);
		} finally {
			logger.exiting(CLASS, "execute");
		}
	}
}
