/*
 * Renders a link that raises an "edit" event targeted at "work" for the current user's content id,
 * wrapped in a span with class userSettings. The tooltip is always the localized
 * user.MySettings.tooltip text. The label is the user's friendly name when the policy parameter
 * userNameAsLabel is true, and the localized user.MySettings text otherwise.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

public class OMySettingsLinkPolicyWidget extends OFieldPolicyWidget 
    implements Editor, Viewer {
	
	private ContentId userId = null;
	private OFrameEventLink userSettingsLink;
	
	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		super.initSelf(oc);
        UserData userData = DorvaviaApplication.getUserData(oc);
        userId = userData.getContentId();
		
        // The event carries the content id read from the current user's data, so the link opens
        // that user's own content for editing.
        EventData ed = EventDataUtil.createContentEventData("edit", "work", userId, null);
		userSettingsLink = new OFrameEventLink();
        addAndInitChild(oc, userSettingsLink);
		userSettingsLink.setEventData(ed);
		userSettingsLink.setTitle(LocaleUtil.format("user.MySettings.tooltip", oc
                .getMessageBundle()));
		String userName;
		
		// The parameter defaults to false when absent. A CMException from building the friendly
		// name is rethrown as an OrchidException, so initialization fails rather than falling back
		// to the default label.
		if (PolicyUtil.getParameterAsBooleanObject("userNameAsLabel", false, getPolicy())) {
	        try {
				
	        	userName = CMUserUtil.getFriendlyName(
	        			userData.getLoginName(), 
	        			userData.getFirstname(),
	        			userData.getSurname());
			} catch (CMException e) {
				throw new OrchidException(e);
			}        
		} else {
			userName = LocaleUtil.format("user.MySettings", oc
					.getMessageBundle());
		}
		
		userSettingsLink.setLabel(userName);
		
	}

	@Override
	public void localRender(OrchidContext oc) throws OrchidException, IOException {
		Device device = oc.getDevice();
		device.println("<span class='userSettings'>");
		userSettingsLink.render(oc);
		device.println("</span>");
	}
}
