/*
 * Prepares the session for working with users and groups: an OEditUsersAndGroupsWidgetHolder is
 * installed on the current view, which must be an OContentViewWidget. The session's content is
 * then loaded as a policy with an editor widget, and the title comes from a fixed label key.
 * Failures while loading are wrapped in a StateMachineException with the ErrorWhileViewing key.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.orchid.widget.impl.OContentViewWidget;
import com.dorvavia.cm.app.orchid.widget.impl.OEditUsersAndGroupsWidgetHolder;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.util.LocaleUtil;

public class PreEditUsersAndGroupsOperation implements Operation
{
    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {
        ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

        OEditUsersAndGroupsWidgetHolder holder = new OEditUsersAndGroupsWidgetHolder();

        ((OContentViewWidget) viewState.getView()).setPolicyWidgetHolder(holder);

        // Mode 1 is set before loading, so it stays 1 even when loading fails.
        session.setMode(1);

        try {
            Policy mainPolicy = session.getPolicyCMServer().getPolicy(
                    session.getContentId());

            PolicyWidget mainWidget = PolicyWidgetUtil.getEditor(session
                    .getContextName(), mainPolicy);
            mainWidget.setContentSession(session);

            session.setTopPolicy(mainPolicy);
            session.setTopWidget(mainWidget);

            ContentSessionUtil.initialize(session, mainPolicy);

            session.setSessionTitle(LocaleUtil.format("cm.label.UsersAndGroups",
                    session.getMessageBundle()));
        } catch (Exception e) {
            throw new StateMachineException("Error while viewing",
                    "cm.msg.ErrorWhileViewing", e);
        }
    }
}
