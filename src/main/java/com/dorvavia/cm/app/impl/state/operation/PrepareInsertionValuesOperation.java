/*
 * Seeds the session value "insertSubject" with the top policy's content id unless a value is
 * already there, so a subject set earlier survives a repeated run of this step.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.policy.Policy;

public class PrepareInsertionValuesOperation
    implements Operation
{

    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {

        ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

        Policy policy = session.getTopPolicy();

        Object insertionSubject = session.getValue("insertSubject");

        // Only a null value is replaced; any non-null value, of any type, is kept as it is.
        if (insertionSubject == null)
        {
            session.setValue("insertSubject", policy.getContentId());
        }

    }

}
