/*
 * Widget with three buttons that fire create, edit and view events for the content with external
 * id "p.DefaultArticle". initSelf creates the buttons. Each updateSelf resolves that id, builds
 * the event data and enables each button with its event only when Actions.isValid accepts the
 * event for the current user; otherwise the button is disabled.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.widget.OFrameEventButton;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public class ODebug extends OWidgetBase {

	private OFrameEventButton createButton;

	private OFrameEventButton editButton;

	private OFrameEventButton viewButton;

	public ODebug() {
		
	}

	public void initSelf(OrchidContext oc) throws OrchidException {
		createButton = new OFrameEventButton();
		createButton.setLabel("Create");
		
		addAndInitChild(oc, createButton);

		editButton = new OFrameEventButton();
		addAndInitChild(oc, editButton); 
		editButton.setLabel("Edit");

		viewButton = new OFrameEventButton();
		addAndInitChild(oc, viewButton); 
		viewButton.setLabel("View");
	}

	public void updateSelf(OrchidContext oc) throws OrchidException {
		// Any exception thrown by the lookup or the validation is caught, which leaves the buttons
		// as the previous update set them.
		try {

			PolicyCMServer cmServer = 
				DorvaviaApplication.getApplication(oc).getCMServer();

			EventData createArticle = 
				Actions.getCreateEventData(1, 
						cmServer.findContentIdByExternalId(new ExternalContentId("p.DefaultArticle")));
			
			EventData editEvent = 
				Actions.getEditEventData(cmServer.findContentIdByExternalId(new ExternalContentId("p.DefaultArticle")));
			
			EventData viewEvent = 
				Actions.getViewEventData(cmServer.findContentIdByExternalId(new ExternalContentId("p.DefaultArticle")));

			// Only the view event carries the refresh values.
			viewEvent.setValue("ViewState_refresh", "true");
			viewEvent.setValue("ViewState_refresh_title", "r e f r e s h");
			viewEvent.setValue("ViewState_refresh_label", "r e f r e s h");

			if (Actions.isValid(oc, createArticle, 
					DorvaviaApplication.getUser(oc).getUserId(), cmServer)) 
			{
				// Event data is set only on valid events, so a disabled button keeps whatever
				// event data it had before.
				createButton.setEventData(createArticle);
				createButton.setEnabled(true);
			} else {
				createButton.setEnabled(false);
			}

			if (Actions.isValid(oc, editEvent, 
					DorvaviaApplication.getUser(oc).getUserId(), cmServer)) 
			{
				editButton.setEventData(editEvent);
				editButton.setEnabled(true);
			} else {
				editButton.setEnabled(false);
			}

			if (Actions.isValid(oc, viewEvent, 
					DorvaviaApplication.getUser(oc).getUserId(), cmServer)) 
			{
				viewButton.setEventData(viewEvent);
				viewButton.setEnabled(true);
			} else {
				viewButton.setEnabled(false);
			}

			
		} catch (Exception e) {

		}
	}

	public void localRender(OrchidContext oc) throws IOException,
			OrchidException 
	{
		
		// Rendered in the order create, view, edit, which differs from the order of creation.
		createButton.render(oc);

		viewButton.render(oc);

		editButton.render(oc);
	}

}
