/*
 * Fills the content session's state action values from parameters of the top policy, reloaded from
 * the policy server by its content id. For each key it copies the base name (state prefix plus
 * key) and its _accesskey and _label variants. Server errors become a StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;

/**
 * Initializes the state actions from the policy parameters. Only keys
 * without a value in the content session are set.
 */
public class InitializeStateActionsFromTemplateOperation implements Operation {
	protected String state;
	protected String[] keys;

	public InitializeStateActionsFromTemplateOperation(String state, String[] keys) {
		this.state = state;
		this.keys = keys;
	}

	public void execute(ViewState viewState) throws StateMachineException {
		ContentSessionImpl contentSession = ContentSessionUtil.getContentSession(viewState);
		Policy p = contentSession.getTopPolicy();

		try {
			Policy policy = contentSession.getPolicyCMServer().getPolicy(p.getContentId());
			for (int i = 0; keys != null && i < keys.length; i++) {
				// Only the base value is checked, and a null keys array skips the loop. If
				// editSave is set, its _accesskey and _label stay as they are. If it is unset, all
				// three are written, with null where the policy lacks the parameter.
				if (contentSession.getValue(state + keys[i]) == null) {
					contentSession.setValue(state + keys[i],						
							PolicyUtil.getParameter(state + keys[i], null, policy));
					
					contentSession.setValue(state + keys[i] + "_accesskey",
							PolicyUtil.getParameter(state + keys[i] + "_accesskey", null, policy));

					contentSession.setValue(state + keys[i] + "_label",
							PolicyUtil.getParameter(state + keys[i] + "_label", null, policy));
				}
			}
		} catch (CMException cme) {
			throw new StateMachineException("Error while setting up state actions ",
					"cm.msg.ErrorWhileInitializingStateActions", cme);
		}
	}
}
