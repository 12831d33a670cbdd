/*
 * Detaches the policy widget holder from the current view by setting it to null. The view must be
 * an OContentViewWidget, or the cast throws ClassCastException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.orchid.widget.impl.OContentViewWidget;

public class ClearPolicyWidgetHolderOperation implements Operation {

	public void execute(ViewState viewState) throws StateMachineException {
		((OContentViewWidget) viewState.getView()).setPolicyWidgetHolder(null);
	}

}
