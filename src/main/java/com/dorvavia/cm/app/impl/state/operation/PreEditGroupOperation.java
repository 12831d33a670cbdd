/*
 * Opens the group editor: the group id is taken out of the view state and resolved to a group
 * through the application's user server. The group is attached to a fresh OEditGroupView, which
 * becomes the view only when every step succeeds. The id may arrive as a String or a GroupId; a
 * missing id, an id of another type, an unparsable string or a failed lookup each end in a
 * StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.orchid.widget.impl.OEditGroupView;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalIdFactory;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;

import javax.ejb.FinderException;

public class PreEditGroupOperation implements Operation
{
    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {
        OEditGroupView editGroupView = new OEditGroupView(viewState);

        // removeValue consumes the id, so it is gone from the view state after this call whether
        // or not the edit can proceed.
        Object id = viewState.removeValue("groupId");

        if (id == null) {
            throw new StateMachineException("Can not edit a null group",
                                            "cm.msg.Error");
        }


        if (!(id instanceof String) && !(id instanceof GroupId)) {
            throw new StateMachineException("Group id of incorrect type: " + id.getClass().getName(),
                                            "cm.msg.Error");
        }

        // convert String to GroupId if necessary
        if (id instanceof String) {
            String idStr = (String) id;

            // A string that createPrincipalId cannot turn into an id yields null and is reported
            // as an invalid groupId with the offending text.
            id = PrincipalIdFactory.createPrincipalId(idStr);

            if (id == null) {
                throw new StateMachineException("Invalid groupId: " + idStr,
                                                "cm.msg.Error");
            }
        }

        // The user server comes from the global application object rather than from a content
        // session.
        UserServer userServer = ((CMApplication) ApplicationFactory.getApplication()).getUserServer();

        try {
            Group group = userServer.findGroup((GroupId) id);

            editGroupView.setGroup(group);
        }
        catch (FinderException fe) {
            throw new StateMachineException("Could not find group to edit",
                                            "cm.msg.CouldNotFindGroupToEdit",
                                            fe);
        }
        catch (RemoteException re) {
            throw new StateMachineException("Could not find group to edit",
                                            "cm.msg.CouldNotFindGroupToEdit",
                                            re);
        }

        viewState.setView(editGroupView);
    }
}
