/*
 * Reads the session value "insertTargetAsSecurityParent" as a boolean and returns it, falling back
 * to false when it is absent. No server call is made.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;

public class IsFromQuickCreator implements Condition {

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        ContentSessionImpl session =
            ContentSessionUtil.getContentSession(viewState);

        return ContentSessionUtil.getValueAsBoolean("insertTargetAsSecurityParent", false, session);
    }
}
