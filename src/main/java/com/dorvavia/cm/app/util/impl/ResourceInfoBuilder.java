/*
 * Extends ContentInfoBuilder so that filling a content info attaches the policy's resource data,
 * which is looked up through UIUtil.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.user.server.UserId;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Content info builder that also fills in resource data.
 */
public class ResourceInfoBuilder extends ContentInfoBuilder {

	private static String CLASS = ResourceInfoBuilder.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);
	
	/**
	 * Sets the resource data of the policy on the content info.
	 */
	@Override
	public void fillContentInfo(
        ContentInfo contentInfo,
		ContentId contentId, 
		Policy policy,
		PolicyCMServer cmServer, 
		UserId userId,
		UIContext ui,
		OrchidContext oc
    ) {
	    // The Orchid context is taken from WidgetUtil.getOrchidContext(). Any failure is logged as
	    // a warning, the resource data stays unset and the method returns normally.
	    try {
            contentInfo.setResourceData(
                UIUtil.getResourceData(
                    WidgetUtil.getOrchidContext(), 
                    policy));
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "fillContentInfo", "Could not get resource data", e);            
        }
	}	
	
}
