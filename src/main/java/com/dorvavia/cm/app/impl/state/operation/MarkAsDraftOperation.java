/*
 * Sets or clears the isDraft component in the p.saveTemporary group of the session's top policy
 * content; the static isDraftVersion reads that flag back from any content.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Marks the current target with the "isDraft" value.
 */
public class MarkAsDraftOperation implements Operation {

    private final static Logger LOG = LogUtil.getLog();
    
    /**
     * True writes "true"; false writes null, which clears the flag.
     */
    private final boolean mark;
    
    public MarkAsDraftOperation(boolean mark)
    {
        this.mark = mark;
    }

    public void execute(ViewState viewState) throws StateMachineException
    {
        ContentSessionImpl session = ContentSessionUtil
            .getContentSession(viewState);

        Policy mainPolicy = session.getTopPolicy();
        // Without a top policy in the session the operation does nothing.
        if (mainPolicy != null) {
            try
            {
                mainPolicy
                    .getContent()
                    .setComponent(
                                  "p.saveTemporary",
                                  "isDraft",
                                  mark ? "true" : null);
            } catch (CMException cme)
            {
                throw new StateMachineException("Error while saving draft",
                    "cm.msg.ErrorWhileSavingDraft", cme);
            }
        }
    }

    /**
     * Check if a specific content is marked as draft
     * @param content the content to check
     * @return true if marked as draft
     */
    public static boolean isDraftVersion(Content content)
    {
        try
        {
            // Boolean.valueOf gives true only for "true" in any case, so a missing component gives
            // false. A read failure is logged and also treated as not draft.
            return Boolean.valueOf(content.getComponent("p.saveTemporary", "isDraft"));
        } catch (CMException e)
        {
            LOG.log(Level.WARNING, "Couldn't get draft status, assuming not draft", e);
            return false;
        }
    }

}
