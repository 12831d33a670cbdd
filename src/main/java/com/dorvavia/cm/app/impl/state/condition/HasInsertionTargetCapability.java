/*
 * Decides whether the user holds the INSERT_TARGET capability on the content named by a
 * configurable session key. PolicyCMServerVersionUtil resolves the stored id to an existing or
 * latest id, and the policy for that id is fetched. CapabilityNames.hasCapability is then asked,
 * with the session's top content id as the last argument. Any exception is logged and gives false.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This condition has true if the user has the Insert Target capability
 * on the content referenced by the content session value with the set key.
 *
 */
public class HasInsertionTargetCapability implements Condition {

    private static final String CLASS = HasInsertionTargetCapability.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Session key under which the target content id is looked up.
     */
    private String targetKey;

    public HasInsertionTargetCapability(String targetKey) {
        this.targetKey = targetKey;
    }

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        try {
            ContentSessionImpl session =
                    ContentSessionUtil.getContentSession(viewState);

            ContentId insertTarget =
                    ContentSessionUtil.getValueAsContentId(targetKey, session);

            // The null check below runs on the resolved id, not on the raw session value.
            insertTarget = PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(session.getPolicyCMServer(), insertTarget);
            
            if (insertTarget == null) {
                return false;
            }

            Policy policy = session.getPolicyCMServer().getPolicy(insertTarget);

            // The top policy's content id is passed as context for the capability check. A null
            // top policy throws here and is caught below, giving false.
            ContentRead mainContent = session.getTopPolicy().getContent();

            return CapabilityNames.hasCapability(CapabilityNames.INSERT_TARGET, insertTarget, policy,
                    session.getPolicyCMServer(), session.getUserId(), session.getCaller(), mainContent.getContentId());

        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "test", "Could not test for insertion target capability ", e);

            return false;
        }
    }

}
