/*
 * Passes the action named in the view state's action data, together with the view state's content
 * session, to the listeners held by that session's manager. Nothing is sent when the session, the
 * action data or the action is missing, and exceptions are logged rather than rethrown.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Notifies all session listeners that are registered in the session manager.
 */
public class NotifySessionListenersOperation implements Operation
{
    private static final String CLASS = NotifySessionListenersOperation.class
            .getName();
    private static Logger logger = Logger.getLogger(CLASS);

    public void execute(ViewState viewState) throws StateMachineException
    {
        logger.entering(CLASS, "execute");

        try {
            ContentSessionImpl contentSession = ContentSessionUtil
                    .getContentSession(viewState);

            if (contentSession != null) {

                String action = null;

                if (viewState.getActionData() != null) {
                    action = viewState.getActionData().getAction();

                    if (action != null) {
                        contentSession.getManager().notifyListeners(contentSession, action);
                    }
                }
            }
        }
        catch (Exception e) {
            // Logging at WARNING without rethrowing means that a listener's failure does not fail
            // the surrounding state transition.
            logger.logp(Level.WARNING, CLASS, "execute",
                    "Exception when notifying session listeners", e);
        }
        finally {
            logger.exiting(CLASS, "execute");
        }
    }
}
