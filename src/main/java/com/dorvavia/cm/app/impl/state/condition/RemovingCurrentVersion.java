/*
 * Checks whether the action being handled targets the session's current content version. It
 * compares the "contentIdUpdate" id from the action data with the session's content id,
 * translating a symbolic id to a concrete one first. Any missing piece gives false, and CM errors
 * during translation are wrapped in a StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;

import java.util.logging.Logger;

public class RemovingCurrentVersion implements Condition
{
	protected final static String CLASS = RemovingCurrentVersion.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);
	
	public boolean test(ViewState viewState) throws StateMachineException
	{
		try
		{
			ContentSessionImpl session =
				ContentSessionUtil.getContentSession(viewState);
			
            ActionData actionData = viewState.getActionData();
            ContentId newContentId = null;
            if(actionData != null) {
                newContentId = ActionDataUtil.getContentId(actionData, 
                    "contentIdUpdate");
            }

            ContentId currentId = session.getContentId();
            // Symbolic ids are translated through the CM server first, so that the comparison is
            // made against a concrete id like the one taken from the action.
            if(currentId != null && currentId.isSymbolicId()) {
                currentId = viewState.getPolicyCMServer().
                    translateSymbolicContentId(currentId);
            }
            // Equality uses ContentId.equals; no action data, no update id or no current id each
            // give false.
            if(currentId == null || newContentId == null || 
                    !currentId.equals(newContentId)) {
                return false;
            }
            
            return true;
		} catch(CMException cme) {
		    throw new StateMachineException("Error while checking version", cme);    
		}		
		
	}
	
}
