/*
 * Decides whether the top policy may be inserted elsewhere. It first asks
 * CapabilityNames.hasCapability for INSERTABLE on the top policy. A session value "insertable"
 * then overrides that answer, so the capability result serves only as the default. A missing top
 * policy gives false before either check.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.policy.Policy;

public class IsInsertable implements Condition {

    @Override
    public boolean test(ViewState viewState) throws StateMachineException {

        ContentSessionImpl session =
            ContentSessionUtil.getContentSession(viewState);

        Policy policy = session.getTopPolicy();
        if (policy == null) {
            return false;
        }

        boolean insertable =
            CapabilityNames.hasCapability(CapabilityNames.INSERTABLE,
                                          policy.getContentId(),
                                          policy,
                                          session.getPolicyCMServer(),
                                          session.getUserId(),
                                          session.getCaller(),
                                          null);

        // For example, a policy lacking the capability still passes if the session holds
        // insertable=true, and a policy that has it fails with insertable=false.
        insertable = ContentSessionUtil.getValueAsBoolean("insertable", insertable,
                   session);

        return insertable;
    }

}
