/*
 * Checks whether a content id's major matches the major that the policy CM server looks up for the
 * configured name. The id comes from the action data when the key is "ACTION", and from the view
 * state's content session otherwise. Missing action data or a missing content id gives false,
 * while any exception raised along the way is wrapped in a StateMachineException.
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

public class IsMajor implements Condition
{
	private String majorName;
	/**
	 * Only the exact value "ACTION" reads the id from action data; null (set by the one-argument
	 * constructor) or any other value reads the content session.
	 */
	private String key;

	public IsMajor(String majorName)
	{
		this.majorName = majorName;
	}

	public IsMajor(String majorName, String key)
	{
		this.majorName = majorName;
		this.key = key;
	}

	public boolean test(ViewState viewState) throws StateMachineException
	{
		try
		{
			int specifiedMajor =
				viewState.getPolicyCMServer().getMajorByName(majorName);

			ContentId contentId = null;
			
			if("ACTION".equals(key))
			{
			    ActionData actionData = viewState.getActionData();
			    
			    if(actionData == null)
			        return false;
			    
			    contentId = ActionDataUtil.getContentId(actionData);
			}
			else
			{
    			ContentSessionImpl contentSession =
    				ContentSessionUtil.getContentSession(viewState);
    			
    			contentId = contentSession.getContentId();
			}
            
            if(contentId == null)
                return false;
            
			int contentMajor = contentId.getMajor();

			if (contentMajor != specifiedMajor)
			{
			    return false;
			}

			return true;
		}
		catch (Exception exception)
		{
			throw new StateMachineException("Could not check major", exception);
		}
	}

	@Override
	public String toString()
	{
		return "IsMajor: majorName=" + majorName + ", key=" + key; 
	}
}
