/*
 * Removes, for each configured key, four content-session values: the state prefix joined with the
 * key, plus the same name with the _accesskey, _label and _autocommit suffixes.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * Removes state action values from content session.
 */
public class ClearStateActionsOperation implements Operation {
	protected String state;
	protected String[] keys;

	public ClearStateActionsOperation(String state, String[] keys) {
		this.state = state;
		this.keys = keys;
	}

	public void execute(ViewState viewState) throws StateMachineException {
		ContentSessionImpl contentSession = ContentSessionUtil.getContentSession(viewState);
		
		// A null keys array removes nothing. For example, state "edit" and key "Save" clear
		// editSave, editSave_accesskey, editSave_label and editSave_autocommit.
		for (int i = 0; keys != null && i < keys.length; i++)
		{
			contentSession.removeValue(state + keys[i]);
			contentSession.removeValue(state + keys[i] + "_accesskey");
			contentSession.removeValue(state + keys[i] + "_label");
			contentSession.removeValue(state + keys[i] + "_autocommit");
		}
	}
}
