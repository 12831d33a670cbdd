/*
 * Creates a user group for the current caller and adds user id "98" as an owner. It then stores
 * the group id and a "newGroup" flag of "true" as view-state values. Failures inside the try
 * become a StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

public class CreateGroupOperation implements Operation {

	public void execute(ViewState viewState) throws StateMachineException {
		
		// This runs outside the try, so a failed cast to CMApplication escapes unwrapped.
		UserServer userServer = ((CMApplication) ApplicationFactory.getApplication()).getUserServer();
		
		try {
			Caller currentCaller = viewState.getPolicyCMServer().getCurrentCaller();

			Group group = userServer.createGroup(currentCaller.getUserId());
			group.addOwner(new UserId("98"), currentCaller);

			viewState.setValue("groupId", group.getGroupId());
			viewState.setValue("newGroup", "true");
		} catch (Exception re )
		{
			throw new StateMachineException("Could not create new group",
					"cm.msg.CouldNotCreateNewGroup", re);
		}
		
	}

}
