/*
 * Renders Copy, Move and Remove buttons stacked in the middle cell of a one-row table between
 * "From" and "To" headings. Labels are fixed English strings, not bundle keys. The class registers
 * no listeners; the buttons are protected so subclasses can reach them.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public class OManagerWidget extends OWidgetBase {
	protected OButton copy;
	protected OButton move;
	protected OButton remove;

	public void initSelf(OrchidContext oc) throws OrchidException {
		copy = new OButton();
		copy.setLabel("Copy");
		addAndInitChild(oc, copy);

		move = new OButton();
		move.setLabel("Move");
		addAndInitChild(oc, move);

		remove = new OButton();
		remove.setLabel("Remove");
		addAndInitChild(oc, remove);
	}

	public void localRender(OrchidContext oc) throws OrchidException,
			IOException {
		Device device = oc.getDevice();

		// The buttons are rendered in the middle cell with line breaks between them, so they stack
		// vertically between the two headings.
		device.println("<table border='0'>");
		device.println("<tr>");
		device.println("<td>");
		device.println("<b>From</b>");
		device.println("</td>");

		device.println("<td>");
		copy.render(oc);
		device.println("<br />");
		move.render(oc);
		device.println("<br />");
		remove.render(oc);
		device.println("</td>");

		device.println("<td>");
		device.println("<b>To</b>");
		device.println("</td>");
		device.println("</tr>");
		device.println("</table>");
	}
}
