package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.app.widget.OLayoutWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OStatefulPane;
import com.dorvavia.orchid.widget.impl.OSelectPaneHandler;

import java.io.IOException;

/**
 * This layout widget has a subwidget switcher implemented as a select menu, containing a label
 * for the subwidget.
 *
 */
public class OPageSelectLayoutWidget extends OLayoutWidget {

	private OSelectPaneHandler paneHandler;

	public void initSelf(OrchidContext oc) throws OrchidException {
		// Only the pane handler is created here. Child policy widgets arrive later through
		// addAndInitChildPolicyWidget.
		this.paneHandler = new OMySelectPaneHandler();

		addAndInitChild(oc, paneHandler);
	}

	/**
	 * Before we add a widget we need to do some initialization
	 */
	@Override
	public void addAndInitChildPolicyWidget(OrchidContext oc, OPolicyWidget widget)
			throws CMException, OrchidException {

		// Every child must be an OAbstractPolicyWidget. Its localized label becomes the widget's
		// entry in the select.
		String label = ((OAbstractPolicyWidget) widget).getLocalizedLabel();

		OStatefulPane pane = (OStatefulPane) paneHandler.createSelectPane(label, widget);

		// The pane is initiated before it is handed to the pane handler.
		pane.initiate(oc);

		paneHandler.addPane(oc, pane);

		// The widget is also kept in childPolicyWidgets, in addition to being wrapped in a pane.
		this.childPolicyWidgets.add(widget);
	}

	/**
	 * The select pane handler we use, whose switcher renders a localized prompt before the select.
	 */
	private class OMySelectPaneHandler extends OSelectPaneHandler {

		@Override
		public OSelectPaneHandler.OSelectPaneSwitcher createPaneSwitcher() {
			return new OSelectPaneHandler.OSelectPaneSwitcher() {

				@Override
				public void localRender(OrchidContext oc) throws IOException, OrchidException {
					Device device = oc.getDevice();

					// The switcher prints a localized prompt, then a spaced dash, then the select
					// itself.
					device.printLocalized("cm.label.SelectTypeOfInformationToShow");

					device.println("&nbsp;-&nbsp;");

					renderChildren(oc);
				}
			};
		}
	}
}
