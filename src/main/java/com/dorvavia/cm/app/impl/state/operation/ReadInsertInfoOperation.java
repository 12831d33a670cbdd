/*
 * Copies the insertion settings kept as components in the "p.saveTemporary" group of the top
 * policy's content into session values under the same names. The ask flags and
 * insertTargetAsSecurityParent become Booleans, while the target, content list name and position
 * are copied as strings. With no top policy nothing happens. A CMException while reading is
 * rethrown as a StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

public class ReadInsertInfoOperation implements Operation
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

                session.getPolicyCMServer().getContent(session.getContentId().getLatestVersionId());

                // Each setting is read from the same component group; the component names match
                // the ones RemoveInsertInfoOperation clears.
                String askInsertTarget = mainPolicy.getContent().getComponent(
                    "p.saveTemporary", "askInsertTarget");

                String insertTarget = mainPolicy.getContent().getComponent(
                    "p.saveTemporary", "insertTarget");

                String askContentListName = mainPolicy.getContent().getComponent(
                    "p.saveTemporary", "askInsertionContentListName");

                String insertContentListName = mainPolicy.getContent().getComponent(
                    "p.saveTemporary", "insertionContentListName");

                String insertTargetAsSecurityParent = mainPolicy.getContent()
                    .getComponent("p.saveTemporary", "insertTargetAsSecurityParent");

                // Boolean.valueOf yields true only for a case-insensitive "true"; a missing
                // component (null) or any other text becomes false.
                session.setValue(
                    "askInsertTarget", Boolean.valueOf(askInsertTarget));

                // Stored as read, so a missing component leaves a null session value rather than
                // an empty string.
                session.setValue("insertTarget", insertTarget);

                session.setValue("askInsertionContentListName",
                    Boolean.valueOf(askContentListName));

                session.setValue(
                    "insertionContentListName", insertContentListName);

                session.setValue("insertTargetAsSecurityParent",
                    Boolean.valueOf(insertTargetAsSecurityParent));

                String askContentListPosition = mainPolicy.getContent().getComponent(
                    "p.saveTemporary", "askContentListPosition");

                String insertPosition = mainPolicy.getContent().getComponent(
                    "p.saveTemporary", "insertPosition");

                session.setValue("insertPosition", insertPosition);
                session.setValue("askContentListPosition", Boolean
                    .valueOf(askContentListPosition));
            }
            catch (CMException cme)
            {

                // The CMException is kept as the cause, and the key selects the localized text
                // shown to the user.
                throw new StateMachineException(
                    "Error while opening draft", "cm.msg.ErrorWhileOpeningDraft", cme);

            }

        }
    }

}
