/*
 * Creates a new user together with its user-data content and prepares the content session to edit
 * that content. execute asks the user server for a new user, loads the user-data content whose id
 * is built from the major named UserData and the user's integer id, sets its input template and,
 * if the session holds one, a home department as security parent, and commits it. It then loads
 * that content as a policy and gives it, for each output template mode of the input template, the
 * first output template listed. Session setup then matches the plain create operation. On any
 * failure the loaded policy is aborted if there is one, the session mode is set to 1 and the error
 * is rethrown wrapped.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PreCreateAndEditUserOperation implements Operation {
    private static final String CLASS = PreCreateAndEditUserOperation.class
            .getName();

    private static Logger logger = Logger.getLogger(CLASS);

    @Override
    public void execute(ViewState viewState) throws StateMachineException {
        logger.entering(CLASS, "execute");

        // Declared outside the try so the catch block can abort the policy; both stay null if the
        // failure comes before they are assigned.
        ContentPolicy mainPolicy = null;
        PolicyCMServer contentProvider = null;

        ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

        try {
            ActionData actionData = viewState.getActionData();

            ContentId inputTemplateId = ActionDataUtil
                    .getInputTemplateId(actionData);

            if (inputTemplateId == null) {
                throw new StateMachineException("Can not get input template id");
            }

            contentProvider = session.getPolicyCMServer();

            UserServer userServer = session.getUserServer();

            User user;
            ContentId userDataId;

            user = userServer.createUser();

            // The user-data content is addressed by the major number looked up by the name
            // UserData plus the new user's integer id, so it is fetched rather than created.
            userDataId = new ContentId(contentProvider
                    .getMajorByName("UserData"), user.getIntegerId());
            Content userData = (Content) contentProvider.getContent(userDataId);

            userData.setInputTemplateId(inputTemplateId);

            // the user will be created under the specified security parent
            String homeDepartmentIdStr = (String) session.getValue("homeDepartmentId");

            if (homeDepartmentIdStr != null) {
                // A malformed homeDepartmentId only logs a warning; the user data is still
                // committed, just without that security parent.
                try {
                    ContentId homeDepartmentId = ContentIdFactory
                            .createContentId(homeDepartmentIdStr);

                    userData.setSecurityParentId(homeDepartmentId);
                } catch (IllegalArgumentException e) {
                    logger
                            .logp(Level.WARNING, CLASS, "execute",
                                    "Could not set security parent id for userdata "
                                            + userDataId + " to "
                                            + homeDepartmentIdStr);
                }
            }
            // The template and security parent changes are committed first, and the policy is then
            // loaded from the same id.
            userData.commit();
            mainPolicy = (ContentPolicy) contentProvider
                    .getPolicy(userDataId);

            InputTemplate inputTemplate = (InputTemplate) contentProvider.getContent(inputTemplateId);

            String[] modes = inputTemplate.getAvailableOutputTemplateModes();

            // The null check sits in the loop condition, so an input template without modes leaves
            // every output template unset and the loop body never runs.
            for (int i = 0; modes != null && i < modes.length; i++) {
                ContentList outputList = inputTemplate
                        .getOutputTemplates(modes[i]);

                if (outputList != null) {
                    try {
                        // Entry 0 is taken as the preferred template for the mode; an empty list
                        // or any other failure here is logged and the loop moves on to the next
                        // mode instead of failing the whole operation.
                        ContentReference preferredOutputTemplate = outputList
                                .getEntry(0);
                        mainPolicy.setOutputTemplateId(modes[i],
                                preferredOutputTemplate.getReferredContentId());
                    } catch (Exception e) {
                        logger.logp(Level.WARNING, CLASS, "execute",
                                "Could not set output template on new user", e);
                    }
                }
            }

            session.setContentId(mainPolicy.getContentId());
            session.getManager().addContentSession(session);

            PolicyWidget mainWidget = PolicyWidgetUtil.getEditor(session
                    .getContextName(), mainPolicy);
            mainWidget.setContentSession(session);

            session.setTopPolicy(mainPolicy);
            session.setTopWidget(mainWidget);

            ContentSessionUtil.initialize(session, mainPolicy);

            session.setSessionTitle(LocaleUtil.format((String) session
                    .getValue("titleOfNewContent"), session
                    .getMessageBundle()));
            session.setMode(2);

        } catch (Exception e) {
            // Abort is attempted only once the policy has been loaded; a failure to abort is
            // logged so the original exception is still the one wrapped and thrown.
            if (contentProvider != null && mainPolicy != null) {
                try {
                    contentProvider.abortContent(mainPolicy);
                } catch (CMException cme) {
                    logger.logp(Level.WARNING, CLASS, "execute",
                            "Could not abort content creation", cme);
                }
            }

            // The mode is reset to 1 on failure, unlike the success path, which sets 2.
            session.setMode(1);

            throw new StateMachineException(
                    "Error while preparing new content for editing",
                    "cm.msg.ErrorWhileCreatingNewContent", e);
        } finally {
            logger.exiting(CLASS, "execute");
        }
    }
}
