/*
 * Reports whether the session's current content is locked by anyone, asking LockUtil. A null
 * content id gives false. Any exception is rethrown as a StateMachineException instead of being
 * treated as unlocked.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.LockUtil;

/**
 * To check if content is locked by anyone.
 */
public class IsLocked implements Condition {

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {
        try {
            ContentSessionImpl contentSession = 
            	ContentSessionUtil.getContentSession(viewState);

            ContentId id = contentSession.getContentId();
            if (id == null){
                return false;
            }

            return LockUtil.isLocked(id, contentSession.getPolicyCMServer());
        } catch (Exception e) {
        	// Runtime exceptions are caught and wrapped too, so a failure in the lock check itself
        	// reaches the caller.
        	throw new StateMachineException("Can not check if content is locked", e);
        }
    }
}
