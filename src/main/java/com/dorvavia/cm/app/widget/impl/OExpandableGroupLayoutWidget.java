/*
 * Renders a layout group that the browser can fold and unfold, and keeps each user's fold state
 * for it in that user's stored settings. At init the state is read from the user's
 * "navFrameSettings" component under the widget name plus "_foldState". If that value is missing
 * or empty, the state falls back to the layout parameter "defaultState", whose default is
 * "expanded". The state is held in a hidden field: an Ajax event listener decodes that field and
 * calls tryStore, and decodeSelf also decodes it on ordinary requests. localRender uses the state
 * as a CSS class and passes the group and field ids to the client function p_makeExpandable.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.app.widget.OLayoutWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OHidden;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OExpandableGroupLayoutWidget extends OLayoutWidget {
	private static Logger LOG = LogUtil.getLog();

	private OHidden state;

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		super.initSelf(oc);

		state = new OHidden();
		String foldState = getFoldStateFromUser();
		state.setValue(foldState);

		state.init(oc);

		// triggeredBy returns true, so every Ajax event dispatched to this listener leads to a
		// tryStore call with the freshly decoded state.
		StandardAjaxEventListener ajaxEventListener = new StandardAjaxEventListener() {
			public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
				return true;
			}

			public JSCallback processEvent(OrchidContext oc, AjaxEvent e)
				throws OrchidException {

				tryStore();
				return null;
			}
		};

		// The hidden state field is registered for decoding with the listener, so the value
		// tryStore reads is the one the client sent with the Ajax request.
		ajaxEventListener.addDecodeWidget(state);

		getTree().registerAjaxEventListener(this, ajaxEventListener);
	}

	@Override
	public void decodeSelf(OrchidContext oc) throws OrchidException {
		super.decodeSelf(oc);
		state.decode(oc);
	}

	private String getFoldStateFromUser() {
		String foldState = null;

		try {
			UserData userData = getUserData();
			// A CMException is logged rather than thrown, so a user whose settings cannot be read
			// still gets the layout default below.
			foldState = getFoldState(userData);
		} catch (CMException e) {
			LOG.log(Level.WARNING, "Couldn't get navigation frame settings from user",
					e);
		}

		// An empty stored value counts as unset, so with no defaultState in the layout definition
		// the group starts as "expanded".
		if (foldState == null || foldState.length() == 0) {
			foldState = LayoutUtil.getLayoutParameter("defaultState", "expanded",
					getLayoutDefinition(), getPolicy());

		}

		return foldState;
	}

	public void tryStore() {
		try {
			UserData userData = getUserData();
			String value = state.getValue();

			// Comparing with the stored value first means an unchanged state causes no
			// setComponent and no commit.
			if (!value.equals(getFoldState(userData))) {
				userData.setComponent("navFrameSettings", getName() + "_foldState",
						value);

				userData.commit();
			}
		} catch (CMException e) {
			LOG.log(Level.WARNING,
					"Couldn't save navigation frame settings for user", e);
		}
	}

	private String getFoldState(UserData userData) throws CMException {
		return userData.getComponent("navFrameSettings", getName() + "_foldState");
	}

	private UserData getUserData() throws CMException {
		return PolicyUtil.getCurrentCallerUserData(getContentSession()
				.getPolicyCMServer());
	}

	@Override
	public void localRender(OrchidContext oc) throws IOException, OrchidException {
		if (isHidden())
			return;

		Device device = oc.getDevice();

		// The state value becomes a CSS class on the group div, for example "p-group myLayout
		// expanded". It is HTML-escaped because it is decoded from the request.
		device.print(String.format(
				"<div id=\"%s\" class=\"p-group %s %s\">",
				getCompoundId(),
				getLayoutName(),
				CharConv.CC.toHTML(state.getValue())));

		// The hidden field is wrapped in a div whose id is the group id plus "_state".
		device.print("<div id=\"" + getCompoundId() + "_state\">");
		state.render(oc);
		device.println("</div>");

		device.println("<div class=\"toggleIcon clearfix\"></div>");

		// The client function gets the group id and the hidden field's id once the document is
		// ready, so both elements already exist in the page.
		device.println(
				String.format(
						"<script lang=\"javascript\">$(document).ready(function() {p_makeExpandable('%s', '%s')});</script>",
						getCompoundId(),
						state.getCompoundId()));

		// Child widgets render inside the group div, after the state field and toggle icon.
		super.localRender(oc);

		device.print("</div>");
	}
}
