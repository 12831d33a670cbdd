/*
 * Lets the current user pick, create and remove perspectives stored through a
 * PerspectiveControlPolicy, and pairs the server-side widgets with a client-side
 * JSPerspectiveControlWidget. initSelf builds the select from the policy's per-user map and
 * selects the saved or default entry. When a perspective is created, the client fills two hidden
 * fields, which postDecode turns into a new option. updateSelf refreshes the scripts and the
 * remove button, localRender writes the children in a fixed order, and storeSelf writes the
 * options and selection back to the user data, which also happens at logout.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.impl.PerspectiveControlPolicy;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.event.impl.StateChangeListener;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.session.impl.SessionStateImpl;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * The widget for {@link PerspectiveControlPolicy}.
 *
 */
public class OPerspectiveControlPolicyWidget extends OFieldPolicyWidget implements JSWidget, Viewer,
		Editor {

	public static final String SHOW_CREATE_BUTTON = "showCreatePerspectiveButton";
	public static final String SHOW_REMOVE_BUTTON = "showRemovePerspectiveButton";

	private OJavaScript initJSWidget;

	/**
	 * A JavaScript which will be executed once.
	 */
	private OJavaScript postScript;

	/**
	 * A deferred JavaScript which checks whether creating a perspective is enabled.
	 */
	private OJavaScript postScript2;

	private OHidden lowerFramesetCols;
	private OHidden perspectiveName;
	private OButton createPerspectiveButton;
	private OSubmitButton removePerspectiveButton;
	private OSelect availablePerspectives;

	private String createPerspectivePromptText;
	private String proportionsExistAlertText;

	public void initSelf(OrchidContext oc) throws OrchidException {

		// Both buttons are shown unless the policy parameters turn them off. A button that is not
		// shown leaves its field null, and later code checks for that before using it.
		boolean showCreateButton = PolicyUtil.getParameterAsBoolean(SHOW_CREATE_BUTTON, true,
				getPolicy());

		boolean showRemoveButton = PolicyUtil.getParameterAsBoolean(SHOW_REMOVE_BUTTON, true,
				getPolicy());

		initJSWidget = new OJavaScript();
		initJSWidget.setIsDeferred(true);

		addAndInitChild(oc, initJSWidget);

		postScript = new OJavaScript();
		postScript.setIsDeferred(true);

		addAndInitChild(oc, postScript);

		postScript2 = new OJavaScript();
		postScript2.setIsDeferred(true);

		addAndInitChild(oc, postScript2);

		lowerFramesetCols = new OHidden();
		addAndInitChild(oc, lowerFramesetCols);

		perspectiveName = new OHidden();
		addAndInitChild(oc, perspectiveName);

		if (showCreateButton) {
			createPerspectiveButton = new OButton();
			addAndInitChild(oc, createPerspectiveButton);
			createPerspectiveButton.setLabel(LocaleUtil.format("cm.label.CreatePerspective", oc
					.getMessageBundle()));
			createPerspectiveButton.setTitle(LocaleUtil.format("cm.title.CreatePerspective", oc
					.getMessageBundle()));
			// The click is handled in the browser by this widget's script object, which is looked
			// up by compound id.
			createPerspectiveButton.setOnClick("Jasmine.findWidgetById(\"" + getCompoundId()
					+ "\").createPerspective();");
		}

		if (showRemoveButton) {
			removePerspectiveButton = new OSubmitButton();
			addAndInitChild(oc, removePerspectiveButton);
			removePerspectiveButton.setLabel(LocaleUtil.format("cm.label.RemovePerspective", oc
					.getMessageBundle()));
			removePerspectiveButton.setTitle(LocaleUtil.format("cm.title.RemovePerspective", oc
					.getMessageBundle()));
			removePerspectiveButton.addSubmitListener(new WidgetEventListener() {
				@Override
				public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
					// Removing drops the currently selected option on the server, then queues a
					// one-time script so the client switches to whatever perspective is selected
					// afterwards.
					availablePerspectives.removeOptionByValue(availablePerspectives
							.getSelectedValue());
					postScript
							.setRunOnceScript("Jasmine.findWidgetById(\"" + getCompoundId()
									+ "\").changePerspective();");
				}
			});
		}

		availablePerspectives = new OSelect();
		addAndInitChild(oc, availablePerspectives);
		// Changing the selection notifies the client script first, then submits the form so the
		// server sees the new selected value.
		availablePerspectives.setOnChange("Jasmine.findWidgetById(\"" + getCompoundId()
				+ "\").changePerspective(); sendForm();");

		PerspectiveControlPolicy policy = getPerspectiveControlPolicy();

		if (policy != null) {
			UserData userData;
			Map availablePerspectiveMap;
			try {
				userData = getCurrentCallerUserData();
				availablePerspectiveMap = policy.getAvailablePerspectives(userData);
			} catch (CMException e) {
				throw new OrchidException("Unable to get available perspectives.", e);
			}

			// Each map entry goes from label to value. The value is cut at its first colon when
			// that colon is not the first character, and the label is appended, so the option
			// value carries both parts. Example: label L with value a:b becomes option value a:L,
			// displayed as L localized through the message bundle.
			Iterator iter = availablePerspectiveMap.keySet().iterator();
			while (iter.hasNext()) {
				String label = (String) iter.next();
				String val = (String) availablePerspectiveMap.get(label);
				int colon = val.indexOf(':');
				if (colon > 0)
					val = val.substring(0, colon);
				String value = val + ":" + label;
				availablePerspectives.addOption(LocaleUtil.format(label, oc.getMessageBundle()), value);
			}

			availablePerspectives.sortOptionsByLabel();

			String previouslySelected = null;
			try {
				previouslySelected = policy.getSelectedPerspective(userData);
			} catch (CMException e) {
				logger.log(Level.WARNING, "Unable to get selected perspective.", e);
			}

			// The user's saved selection takes precedence; without one, the policy's default
			// perspective is selected.
			if (previouslySelected != null) {
				availablePerspectives.setSelectedValue(previouslySelected);
			} else {
				availablePerspectives.setSelectedValue(policy.getDefaultPerspective());
			}
		}

		// Set on every init, so the client applies the selected perspective once after the first
		// render.
		postScript.setRunOnceScript("Jasmine.findWidgetById(\"" + getCompoundId()
				+ "\").changePerspective();");

		createPerspectivePromptText = LocaleUtil.format("cm.label.NameOfNewPerspective", oc
				.getMessageBundle());

		proportionsExistAlertText = LocaleUtil.format("cm.label.PerspectiveAlreadyExists", oc
				.getMessageBundle());

		// store the perspectives when the user logs out
		SessionStateImpl sessionState = (SessionStateImpl) ((OrchidContextImpl) oc).getSessionState();
		// At logout the listener saves the current options and selection through storeSelf; a
		// CMException there is logged, not thrown. The casts above assume the context and session
		// state are these concrete implementation classes.
		sessionState.addLogoutListener(new StateChangeListener() {
			public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
				try {
					storeSelf();
				} catch (CMException ex) {
					logger.logp(Level.WARNING, CLASS, "processEvent", "Exception when storing at logout",
							ex);
				}
			}
		});

	}

	@Override
	public void postDecode(OrchidContext oc) throws OrchidException {

		// Both hidden fields must be non-empty, which is the case when the client submitted a
		// newly created perspective. The name field becomes the option label and the other field
		// its value, and the new option is selected. Clearing both fields afterwards keeps the
		// same perspective from being added again on a later request.
		if (lowerFramesetCols.getValue() != null && lowerFramesetCols.getValue().length() > 0
				&& perspectiveName.getValue() != null && perspectiveName.getValue().length() > 0) {
			availablePerspectives.addOption(perspectiveName.getValue(), lowerFramesetCols.getValue());
			availablePerspectives.setSelectedValue(lowerFramesetCols.getValue());
			availablePerspectives.sortOptionsByLabel();
		}

		lowerFramesetCols.setValue(null);
		perspectiveName.setValue(null);

	}

	public void updateSelf(OrchidContext oc) throws OrchidException {
		initJSWidget.setScript(getInitScript());
		postScript2.setScript("var widget = Jasmine.findWidgetById(\"" + getCompoundId()
				+ "\"); if (widget && widget.checkEnableCreate) " + " widget.checkEnableCreate();");
		if (removePerspectiveButton != null) {
			// Removal is disabled when one option or none remains, so the last perspective cannot
			// be removed.
			removePerspectiveButton.setEnabled(availablePerspectives.getNoOfOptions() > 1);
		}
	}

	public void localRender(OrchidContext oc) throws OrchidException, IOException {
		initJSWidget.render(oc);
		lowerFramesetCols.render(oc);
		perspectiveName.render(oc);
		availablePerspectives.render(oc);
		if (createPerspectiveButton != null) {
			createPerspectiveButton.render(oc);
		}
		if (removePerspectiveButton != null) {
			removePerspectiveButton.render(oc);
		}
		postScript.render(oc);
		postScript2.render(oc);
	}

	private PerspectiveControlPolicy getPerspectiveControlPolicy() {
		try {
			return (PerspectiveControlPolicy) getPolicy();
		} catch (ClassCastException cce) {
			logger.logp(Level.WARNING, CLASS, "getPerspectiveControlPolicy", "Wrong policy class, got "
					+ getPolicy().getClass().getName() + " expected "
					+ PerspectiveControlPolicy.class.getName(), cce);
			return null;
		}
	}

	/**
	 * getLabel keeps the text after the first colon and getValue keeps the text before it,
	 * splitting the value format built in initSelf. With no colon, both return the input
	 * unchanged. Example: a:L gives label L and value a.
	 */
	private String getLabel(String value) {
		int colon = value.indexOf(':');
		if (colon >= 0 && value.length() >= colon + 1) {
			value = value.substring(colon + 1);
		}
		return value;
	}

	private String getValue(String value) {
		int colon = value.indexOf(':');
		if (colon >= 0) {
			value = value.substring(0, colon);
		}
		return value;
	}

	public void storeSelf() throws CMException {
		PerspectiveControlPolicy policy = getPerspectiveControlPolicy();
		if (policy != null) {
			String[][] options = availablePerspectives.getOptions();
			Map<String, String> perspectives = new HashMap<String, String>();
			// The options are rebuilt into a label-to-value map, so when two options share a label
			// only the later value is kept.
			for (int i = 0; i < options.length; i++) {
				String label = getLabel(options[i][1]);
				String value = getValue(options[i][1]);
				perspectives.put(label, value);
			}
			policy.storeOnUserData(getCurrentCallerUserData(), availablePerspectives.getSelectedValue(),
					perspectives);
		}
	}

	private UserData getCurrentCallerUserData() throws CMException {
		return PolicyUtil.getCurrentCallerUserData(getContentSession().getPolicyCMServer());
	}

	public String getJSWidgetClassName() throws OrchidException {
		return "JSPerspectiveControlWidget";
	}

	public String getFriendlyName() throws OrchidException {
		return null;
	}

	public String[] getInitParams() throws OrchidException {

		// The order of these ids and texts is the order in which the generated init script passes
		// them to the client widget. The create button id is null when that button is not shown.
		return new String[] { JSWidgetUtil.toJSString(lowerFramesetCols.getCompoundId()),
				JSWidgetUtil.toJSString(perspectiveName.getCompoundId()),
				JSWidgetUtil.toJSString(availablePerspectives.getCompoundId()),
				JSWidgetUtil.toJSString(createPerspectiveButton != null ? createPerspectiveButton
						.getCompoundId() : null), JSWidgetUtil.toJSString(createPerspectivePromptText),
				JSWidgetUtil.toJSString(proportionsExistAlertText) };

	}

	public String getInitScript() throws OrchidException {

		return JSWidgetUtil.genInitScript(this);

	}

	public String[] getJSScriptDependencies() {
		return null;
	}

}
