/*
 * Treats the session's top policy as published exactly when its content holds a non-null
 * "insertParentId" reference in the "dorvavia.Parent" group.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

/**
 * Checks if the top level policy has been published (current version has a 
 * insertParentId set) 
 *  
 */
public class IsPublished implements Condition
{
	public boolean test(ViewState viewState) throws StateMachineException
	{
		ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

		Policy mainPolicy = session.getTopPolicy();

		// With no top policy there is nothing to inspect, so the answer is false without any CM
		// lookup.
		if (mainPolicy == null)
			return false;

		try
		{
			ContentId insertParentId =
				mainPolicy.getContent().getContentReference(
					"dorvavia.Parent",
					"insertParentId");

			if (insertParentId == null)
				return false;
			else
				return true;
		}
		catch (CMException cme)
		{
			// Lookup failures become a StateMachineException carrying the "cm.msg.error" key
			// together with the message text and the cause.
			throw new StateMachineException(
				"Error while checking if content was published",
				"cm.msg.error",
				cme);
		}
	}
}
