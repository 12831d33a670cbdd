/*
 * Does nothing when the session has no top policy. Boolean settings are stored as the strings from
 * String.valueOf; the three ask flags default to true and insertTargetAsSecurityParent to false
 * when the session has no value. Any CMException inside, including a failed content fetch, becomes
 * a StateMachineException, and no components are written if the fetch fails.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;

import java.util.logging.Logger;

/**
 * A state machine operation which writes the insert information of the
 * session (insert target, content list name and position) as components
 * of the "p.saveTemporary" group on the main content.
 */
public class WriteInsertInfoOperation implements Operation
{
    private static final String CLASS = WriteInsertInfoOperation.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    public void execute(ViewState viewState) throws StateMachineException
    {
        logger.entering(CLASS, "execute");

        try {
            ContentSessionImpl session =
                    ContentSessionUtil.getContentSession(viewState);

            Policy mainPolicy = session.getTopPolicy();

            // With no top policy nothing is written and no error is raised.
            if (mainPolicy != null) {
                try {
                    // Fails with a CMException if the content cannot be fetched
                    session.getPolicyCMServer().getContent(session.getContentId());


                    // Defaults apply when the session holds no value, so a missing askInsertTarget
                    // is stored as "true".
                    boolean askInsertTarget = ContentSessionUtil.getValueAsBoolean("askInsertTarget", true, session);
                    ContentId insertTargetId = ContentSessionUtil.getValueAsContentId("insertTarget", session);
                    boolean insertTargetAsSecurityParent = ContentSessionUtil.getValueAsBoolean("insertTargetAsSecurityParent", false, session);
                    boolean askContentListName = ContentSessionUtil.getValueAsBoolean("askInsertionContentListName", true, session);
                    String insertContentListName = ContentSessionUtil.getValueAsString("insertionContentListName", session);
                    Content content = mainPolicy.getContent();
                    content.setComponent("p.saveTemporary", "askInsertTarget",
                            String.valueOf(askInsertTarget));

                    // Only insertTarget is guarded; with no target, that component is not written
                    // and whatever the content already holds for it is kept.
                    if (insertTargetId != null) {
                        content.setComponent("p.saveTemporary", "insertTarget",
                                insertTargetId.getContentIdString());
                    }

                    content.setComponent("p.saveTemporary", "askInsertionContentListName",
                            String.valueOf(askContentListName));

                    // The list name and, below, the insert position are passed to setComponent
                    // without a null check, unlike insertTarget.
                    content.setComponent("p.saveTemporary", "insertionContentListName",
                            insertContentListName);

                    content.setComponent("p.saveTemporary", "insertTargetAsSecurityParent",
                            String.valueOf(insertTargetAsSecurityParent));
                    // The position settings are read after the earlier writes; none of these
                    // values depend on each other, so the order of reads and writes does not
                    // change the result.
                    boolean askContentListPosition = ContentSessionUtil.getValueAsBoolean("askContentListPosition", true, session);
                    String insertPosition = ContentSessionUtil.getValueAsString("insertPosition", session);

                    content.setComponent("p.saveTemporary", "insertPosition",
                            insertPosition);
                    content.setComponent("p.saveTemporary", "askContentListPosition",
                            String.valueOf(askContentListPosition));
                } catch (CMException cme) {
                    // Uses the draft saving message key cm.msg.ErrorWhileSavingDraft rather than
                    // one about insert info.
                    throw new StateMachineException("Error while saving draft",
                            "cm.msg.ErrorWhileSavingDraft", cme);
                }
            }
        } finally {
            // In finally so the exiting trace is logged even when a StateMachineException or
            // runtime exception leaves execute.
            logger.exiting(CLASS, "execute");
        }
    }
}
