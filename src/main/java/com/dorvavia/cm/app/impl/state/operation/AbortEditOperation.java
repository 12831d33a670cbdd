package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.LockAssertException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.util.LocaleUtil;

/**
 * Aborts editing.
 */
public class AbortEditOperation
    implements Operation
{
    /**
     * Shown as an info message after a successful abort unless the session value "silentAbort" is
     * true.
     */
    private final String _messageKey;
    /**
     * Message key for the StateMachineException thrown when the abort fails.
     */
    private final String _errorMessageKey;
    private final boolean _removeVersion;


    /**
     * Aborts an edit without removing the version being edited.
     */
    public AbortEditOperation() {
        this("cm.msg.EditingCancelled", "cm.msg.ErrorWhileCancelling",
            false);
    }

    /**
     * @param messageKey the key for the message to set in view's
     * info message. The message is not added if silentAbort is set.
     * 
     * @param removeVersion if true, version being edited is
     * removed.
     */
    protected AbortEditOperation(String messageKey, String errorMessageKey,
        boolean removeVersion)
    {
        _messageKey = messageKey;
        _errorMessageKey = errorMessageKey;
        _removeVersion = removeVersion;
    }

    public void execute(ViewState viewState) throws StateMachineException {
        try {
            ContentSessionImpl session =
                ContentSessionUtil.getContentSession(viewState);

            Policy mainPolicy = session.getTopPolicy();

            // With no top policy nothing is aborted and no message is added.
            if (mainPolicy != null) {
                // A lock held by someone else ends only the abort call; the info message below is
                // still added.
                try {
                    session.getPolicyCMServer().abortContent(mainPolicy,
                        _removeVersion);
                } catch (LockAssertException e) {
                    // Locked by someone else; ignored.
                }

                // Boolean.valueOf ignores case, so only a "silentAbort" value of "true" in any
                // case suppresses the message; it defaults to "false".
                if (!Boolean.valueOf(ContentSessionUtil.getValueAsString(
                    "silentAbort", "false", 
                    session)))
                {
                    viewState.addInfoMessage(LocaleUtil.format(_messageKey,
                        session.getMessageBundle()));
                }
            }
        } catch (Exception e) {
            throw new StateMachineException("Error during abortContent.",
                _errorMessageKey, e);
        }
    }
}
