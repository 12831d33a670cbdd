/*
 * Renders a small navigator: a content id selector plus View and Edit buttons that send frame
 * events for content actions. In initSelf each button gets its own event data, created for the
 * "view" or "edit" action, and is given the selector's getJSValue as its content id string. The
 * inputs are therefore linked only through that expression and not through any shared field.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.widget.OFrameEventButton;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public class OMajorMinorNavigator extends OWidgetBase {
	private OContentIdInput contentIdInput;
	private OFrameEventButton viewButton;
	private OFrameEventButton editButton;

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		// The field is typed as OContentIdInput but holds an OContentIdSelect instance.
		contentIdInput = new OContentIdSelect();
		addAndInitChild(oc, contentIdInput);
		viewButton = new OFrameEventButton();
		// Button labels come from the message bundle key that ActionNames gives for each action
		// name.
		viewButton.setLabel(oc.getMessageBundle().getString(ActionNames.getBundleKey("view")));
		addAndInitChild(oc, viewButton);
		editButton = new OFrameEventButton();
		editButton.setLabel(oc.getMessageBundle().getString(ActionNames.getBundleKey("edit")));
		addAndInitChild(oc, editButton);
		EventData edView = EventDataUtil.createContentEventData("view");
		// The id is passed as the selector's JS value expression rather than a fixed id, and is
		// stored on the button's event data.
		EventDataUtil.setEvalContentIdString(edView, contentIdInput.getJSValue());
		viewButton.setEventData(edView);
		EventData edEdit = EventDataUtil.createContentEventData("edit");
		EventDataUtil.setEvalContentIdString(edEdit, contentIdInput.getJSValue());
		editButton.setEventData(edEdit);
	}

	public void localRender(OrchidContext orchidContext) throws IOException, OrchidException {
		Device device = orchidContext.getDevice();
		device.println("<fieldset><h2>");
		device.printLocalized("cm.nav.ContentNavigator");
		device.println("</h2>");
		contentIdInput.render(orchidContext);
		device.println("</fieldset>");
		viewButton.render(orchidContext);
		editButton.render(orchidContext);
	}
}
