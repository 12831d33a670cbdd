/*
 * Base type for strategies that fill a caller-supplied ContentInfo for one content item, drawing
 * on its policy, the CM server, the user, and the UI and Orchid contexts.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.user.server.UserId;

import java.util.logging.Logger;

abstract public class ContentInfoBuilder {
	@SuppressWarnings("unused")
	private static String CLASS = ContentInfoBuilder.class.getName();
	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger(CLASS);

	/**
	 * Fills the given object in place; implementations report nothing back through a return value.
	 */
	public abstract void fillContentInfo(final ContentInfo contentInfo,
			ContentId contentId, final Policy policy,
			final PolicyCMServer cmServer, final UserId userId,
			UIContext ui, OrchidContext oc);
}
