/*
 * Holds when LockUtil reports the current content locked by someone other than the session's
 * caller. A null content id gives false. Errors, including runtime ones, become a
 * StateMachineException rather than a false result.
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
 * To check if content is locked, but not by the current ContentSessionImpl's user.
 */
public class IsLockedByOther implements Condition {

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

            // Together with IsLockedByMe, this splits the locked state by owner, with both checks
            // keyed by the same caller object.
            return LockUtil.isLockedByOtherThanCaller(id, contentSession.getCaller(), contentSession.getPolicyCMServer());
        } catch (Exception e) {
        	throw new StateMachineException("Can not check if content is locked", e);
        }
    }
}
