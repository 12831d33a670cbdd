/*
 * Shows the content referred to by a ContentReferencePolicy through a child
 * OContextContentViewWidget that uses the "incontext" view.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.ContentReferencePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

/**
 * This widget shows the content referred to by the policy in the "incontext"
 * view.
 */
public class OContentInContextPolicyWidget extends OFieldPolicyWidget implements Editor, Viewer {
	private static final long serialVersionUID = 1L;
	private OContextContentViewWidget _contentInContext;

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		super.initSelf(oc);

		// The policy is cast without checking, and any CMException while resolving the reference
		// is rethrown as OrchidException, failing init.
		ContentReferencePolicy ref = (ContentReferencePolicy) getPolicy();
		try {
			ContentId reference = ref.getReference();
			_contentInContext = new OContextContentViewWidget(reference,
					"incontext");
			_contentInContext.setContentSession(getContentSession());
			// The referenced policy is loaded from the reference policy's own CM server.
			Policy policy = ref.getCMServer().getPolicy(reference);
			_contentInContext.setPolicy(policy);

			this.addAndInitChild(oc, _contentInContext);

		} catch (CMException e) {
			throw new OrchidException(e);
		}
	}
}
