/*
 * Decides whether the session's top policy may be copied. It reads the policy parameter
 * "cloneSecurityParent", which defaults to "home". Only when the value is "current" does it ask
 * Capabilities.isCloneable; any other value allows the copy.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;

public class AllowCopyCondition implements Condition {

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);
        Policy mainPolicy = session.getTopPolicy();

        String securityParentConfigString = PolicyUtil.getParameter("cloneSecurityParent", "home", mainPolicy);

        // A missing parameter yields "home", so copying is allowed without any server call.
        if ("current".equals(securityParentConfigString)) {
            try {
                if (!Capabilities.isCloneable(mainPolicy, session.getPolicyCMServer())) {
                    return false;
                }
            } catch (CMException e) {
                // Server failures are rethrown as StateMachineException rather than read as a
                // denial.
                throw new StateMachineException("CMException while checking permission", e);
            }
        }

        return true;
    }
}
