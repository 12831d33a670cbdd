/*
 * Checks that the content session holds every argument an insert needs. The subject and target
 * must be readable as content ids under "insertSubject" and "insertTarget", and a position must be
 * stored under "insertPosition". The checks run in that order and stop at the first missing value,
 * logging it at FINE.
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

public class HasInsertArguments implements Condition {
    protected static final String CLASS = HasInsertArguments.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        ContentSessionImpl session =
                ContentSessionUtil.getContentSession(viewState);

        ContentId insertSubject =
                ContentSessionUtil.getValueAsContentId(
                    "insertSubject", session);
        
        
        if (insertSubject == null) {
            logger.logp(Level.FINE, CLASS, "test",
                    "Has no insertion subject");
            return false;
        }
        
        ContentId insertTarget =
            ContentSessionUtil.getValueAsContentId(
                "insertTarget", session);

        if (insertTarget == null) {
            logger.logp(Level.FINE, CLASS, "test",
                    "Has no insertion target");
            return false;
        }

        Object insertPosition =
                session.getValue("insertPosition");

        // The position may be a String or an Integer. Any other type, such as a Long, fails the
        // same way as a missing value.
        if (insertPosition == null ||
                !(insertPosition instanceof String ||
                  insertPosition instanceof Integer)) {
            logger.logp(Level.FINE, CLASS, "test",
                    "Has no insertion position");
            return false;
        }

        return true;
    }

}
