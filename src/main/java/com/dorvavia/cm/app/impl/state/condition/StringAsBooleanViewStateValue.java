/*
 * Reads a "true" or "false" string stored in the view state under state_action and turns it into a
 * boolean. If that gives no answer, it tries the key built from the action's deprecated name, and
 * finally falls back to a configured default.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;

public class StringAsBooleanViewStateValue implements Condition
{
    protected String state;
    protected String action;
    /**
     * Returned when state or action is null, or when neither key holds "true" or "false" (ignoring
     * case).
     */
    protected boolean defaultValue = false;

    public StringAsBooleanViewStateValue(String state, String action,boolean defaultValue) {
    	
        this.state = state;
        
        this.action = action;
        
        this.defaultValue = defaultValue;
    }

    public boolean test(ViewState viewState) throws StateMachineException
    {
        if(state != null && action != null)
        {
            String key = state + "_" + action;

            // The value is cast to String, so a non-string value under this key throws
            // ClassCastException; other strings such as "yes" are skipped and lookup moves on.
            String actionAvailable =(String)viewState.getValue(key);
            if (actionAvailable!=null) {
	            if (actionAvailable.equalsIgnoreCase("true")) {
	            	return true;
	            }
	            else if (actionAvailable.equalsIgnoreCase("false")) {
	            	return false;
	            }
            }
            /**
             * Backward compatible with the deprecated keys.
             */
            String backwardCompatibleAction = ContentSessionUtil.getDeprecatedKey(action);
            	
            key = state + "_" + backwardCompatibleAction;
	
            actionAvailable =(String)viewState.getValue(key);
            if (actionAvailable!=null) {
	            if (actionAvailable.equalsIgnoreCase("true")) {
	            	return true;
	            }
	            else if (actionAvailable.equalsIgnoreCase("false")) {
	            	return false;
	            }
            }
        }

        return defaultValue;
    }

}
