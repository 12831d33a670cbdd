/*
 * Holds when the content session has a value under "insertTarget" that ContentSessionUtil returns
 * as a content id. Unlike HasInsertArguments, it needs no subject or position.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HasFastInsertArguments implements Condition {
    protected static final String CLASS = HasFastInsertArguments.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        ContentSessionImpl session =
                ContentSessionUtil.getContentSession(viewState);

        ContentId insertTarget =
                ContentSessionUtil.getValueAsContentId(
                    "insertTarget", session);

        // A missing target is logged at FINE and reported as false; no exception is thrown.
        if (insertTarget == null) {
            logger.logp(Level.FINE, CLASS, "test",
                    "Has no insertion target");
            return false;
        }

        return true;
    }
}
