/*
 * Stores the group being edited by casting the current view to the group edit view and calling
 * store on it. A CMException is rethrown as a StateMachineException with a localizable message
 * key.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.orchid.widget.impl.OEditGroupView;
import com.dorvavia.cm.client.CMException;

public class SaveGroupOperation implements Operation
{

    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {

        try
        {

            ((OEditGroupView)viewState.getView()).store();

        }
        catch (CMException cme)
        {

            throw new StateMachineException(
                "Error while saving content", "cm.msg.ErrorWhileSaving", cme);

        }

    }

}
