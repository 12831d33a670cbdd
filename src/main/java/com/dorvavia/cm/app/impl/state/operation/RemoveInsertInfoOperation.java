/*
 * Clears the insertion settings from the "p.saveTemporary" component group of the top policy's
 * content by setting each of the seven components to null. These are the same seven names that
 * ReadInsertInfoOperation copies into the session. Without a top policy the step does nothing.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

public class RemoveInsertInfoOperation implements Operation
{

    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {

        ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

        Policy mainPolicy = session.getTopPolicy();

        if (mainPolicy != null)
        {

            try
            {
                session.getPolicyCMServer().getContent(session.getContentId());

                // Each component is cleared with its own setComponent call, in order, on the top
                // policy's content.
                mainPolicy.getContent().setComponent(
                    "p.saveTemporary", "askInsertTarget", null);

                mainPolicy.getContent().setComponent(
                    "p.saveTemporary", "insertTarget", null);

                mainPolicy.getContent().setComponent(
                    "p.saveTemporary", "askInsertionContentListName", null);

                mainPolicy.getContent().setComponent(
                    "p.saveTemporary", "insertionContentListName", null);

                mainPolicy.getContent().setComponent(
                    "p.saveTemporary", "askContentListPosition", null);

                mainPolicy.getContent().setComponent(
                    "p.saveTemporary", "insertPosition", null);
                
                // Keep this list in step with ReadInsertInfoOperation: a component read there but
                // not cleared here would stay in the content.
                mainPolicy.getContent().setComponent(
                        "p.saveTemporary", "insertTargetAsSecurityParent", null);
                
            }
            catch (CMException cme)
            {

                // The CMException is kept as the cause; components cleared before the failing call
                // remain cleared.
                throw new StateMachineException(
                    "Error while saving draft", "cm.msg.ErrorWhileSavingDraft", cme);

            }

        }
    }

}
