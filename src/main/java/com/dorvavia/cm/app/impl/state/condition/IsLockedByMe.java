/*
 * Asks LockUtil whether the session's current content is locked by the session's caller. A null
 * content id gives false. Errors, including runtime ones, become a StateMachineException, so a
 * failed lookup is never read as "not locked by me".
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
 * To check if content is locked by the current ContentSessionImpl's user.
 * 
 * @see com.dorvavia.cm.app.util.LockUtil
 */
public class IsLockedByMe implements Condition {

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

            // The lock owner is identified by the caller, not the user id, just as in
            // IsLockedByOther.
            return LockUtil.isLockedByCaller(id, contentSession.getCaller(), contentSession.getPolicyCMServer());
        } catch (Exception e) {
            throw new StateMachineException("Can not check if content is locked", e);
        }
    }
}
