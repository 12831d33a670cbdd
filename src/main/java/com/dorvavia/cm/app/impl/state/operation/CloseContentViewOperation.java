/*
 * Closes the view's content session and deregisters it from its manager, and does nothing when no
 * session is found.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;

/**
 * Closes the view.
 */
public class CloseContentViewOperation implements Operation {

	public void execute(ViewState viewState) {
		ContentSessionImpl contentSession = ContentSessionUtil.getContentSession(viewState);
		// Without a session there is nothing to close or deregister, so no error is raised.
		if (contentSession != null)
		{
			contentSession.close();
			contentSession.getManager().removeContentSession(contentSession);
		}
	}

}
