/*
 * Builds the preview-control panel: a preview-mode select, checkboxes for interactive preview,
 * external-window preview and a fixed preview time, and date and time anchors backed by hidden
 * fields. initSelf creates the child widgets and loads their state from the PreviewControlPolicy
 * for the current caller's user data. postDecode stores that state back when client script has set
 * one of the hidden change flags. updateSelf refreshes the labels and writes the preview-time and
 * interactive-mode cookies, and localRender emits the markup. The hidden date and time fields are
 * the shared state: initValueFromPolicy fills them with formatted strings, the client widget
 * reaches them through the ids in getInitParams, and storeSelf parses them back into a Date, which
 * is also stored when the session logs out.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.policy.impl.PreviewControlPolicy;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.impl.StateChangeListener;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.session.impl.SessionStateImpl;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OAnchor;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

/**
 * JSWidget ties this server widget to a client-side JSPreviewControlWidget, which is built from
 * getInitParams by the script that getInitScript returns.
 */
public class OPreviewControlPolicyWidget extends OFieldPolicyWidget
		implements JSWidget, Viewer, Editor, HasJSDependencies {

	private OCheckbox enableInteractiveMode;
	private OLabel enableInteractiveModeLabel;
	
	private OCheckbox previewTarget;
	private OLabel previewTargetLabel;

	private OCheckbox useFixedTimeForPreview;
	private OLabel useFixedTimeForPreviewLabel;
	private OAnchor fixedDateForPreview;
	/**
	 * Holds the date as yyyy-MM-dd text; fixedDateForPreview only displays it as its label.
	 */
	private OHidden fixedDateForPreviewValue;
	private OAnchor fixedTimeForPreview;
	/**
	 * Holds the time as HH:mm text; storeSelf joins it with the date field to parse the stored
	 * Date.
	 */
	private OHidden fixedTimeForPreviewValue;
	
	/**
	 * Client script sets this to "changed" when the fixed-time checkbox is clicked; postDecode
	 * clears it and stores the policy when it is non-empty.
	 */
	private OHidden timeOrDateChanged;
	/**
	 * Same flag scheme as timeOrDateChanged, but set when the mode select changes.
	 */
	private OHidden previewModeChanged;
	
	private OFrameEventLink updatePreviewButton;
	
	private OSelect modeSelect;

	private static final String DATE_FORMAT_STRING = "yyyy-MM-dd";
	private static final String TIME_FORMAT_STRING = "HH:mm";
	private static final String DATE_AND_TIME_FORMAT_STRING = "yyyy-MM-dd HH:mm";
	/**
	 * Built in initSelf from a DateFormatFactory over the CM server and context, so format and
	 * parse share the same settings.
	 */
	private ThreadLocalDateFormat dateFormat;
	private ThreadLocalDateFormat timeFormat;
	private ThreadLocalDateFormat dateAndTimeFormat;
	private String promptMessage;
	private String alertInvalidTimeMessage;

	public void initSelf(OrchidContext oc) throws OrchidException {
		PolicyCMServer cmServer = getContentSession().getPolicyCMServer();
		DateFormatFactory dateFormatFactory = new DateFormatFactory(cmServer);

		this.dateFormat = dateFormatFactory.getDateFormat(DATE_FORMAT_STRING, oc);
		this.timeFormat = dateFormatFactory.getDateFormat(TIME_FORMAT_STRING, oc);
		this.dateAndTimeFormat = dateFormatFactory.getDateFormat(DATE_AND_TIME_FORMAT_STRING, oc);
		
		modeSelect = new OSelect();
		// The same options array is passed for all three option arguments.
		String [] options = ((PreviewControlPolicy)getPolicy()).getAvailablePreviewModes();
		modeSelect.setOptions(options, options, options);
		
		// With an empty options array nothing is selected, and localRender then leaves the select
		// out.
		if (options.length > 0) {
			modeSelect.setSelectedValue(options[0]);
		}
		
		addAndInitChild(oc, modeSelect);

		previewModeChanged = new OHidden();
		addAndInitChild(oc, previewModeChanged);
		
		// The flag is set before the form is sent so that postDecode can tell a mode change apart
		// from other submits.
		modeSelect.setOnChange(WidgetUtil.getElementId(previewModeChanged, null) +
				".value=\"changed\"; sendForm()");
		
		enableInteractiveMode = new OCheckbox();
		addAndInitChild(oc, enableInteractiveMode);
		// Submits without setting a change flag; updateSelf then writes the checkbox state to the
		// interactive-mode cookie.
		enableInteractiveMode.setOnClick("sendForm();");
		
		enableInteractiveModeLabel = new OLabel();
		addAndInitChild(oc, enableInteractiveModeLabel);
		enableInteractiveModeLabel.setText(
				LocaleUtil.format("cm.label.InteractivePreview", oc.getMessageBundle()));
		enableInteractiveModeLabel.setTitle(
				LocaleUtil.format("cm.title.InteractivePreview", oc.getMessageBundle()));
		// Links the label to the checkbox through its compound id, so clicking the label targets
		// that checkbox.
		enableInteractiveModeLabel.setTargetId(enableInteractiveMode.getCompoundId());

		previewTarget = new OCheckbox();
		addAndInitChild(oc, previewTarget);

		previewTargetLabel = new OLabel();
		addAndInitChild(oc, previewTargetLabel);
		String previewTargetText = 
				LocaleUtil.format("cm.label.PreviewInExternalWindow", oc.getMessageBundle());
		
		previewTargetLabel.setText(previewTargetText);
		previewTargetLabel.setTitle(previewTargetText);
		previewTargetLabel.setTargetId(previewTarget.getCompoundId());
		
		fixedDateForPreview = new OAnchor();
		addAndInitChild(oc, fixedDateForPreview);
		// The client widget is found by this widget's compound id, which getInitScript has
		// registered.
		fixedDateForPreview.setHref("javascript:Jasmine.findWidgetById(\"" + 
				getCompoundId() + "\").setFixedDateForPreview();");
		fixedDateForPreviewValue = new OHidden();
		addAndInitChild(oc, fixedDateForPreviewValue);

		fixedTimeForPreview = new OAnchor();
		addAndInitChild(oc, fixedTimeForPreview);
		fixedTimeForPreviewValue = new OHidden();
		addAndInitChild(oc, fixedTimeForPreviewValue);
		
		timeOrDateChanged = new OHidden();
		addAndInitChild(oc, timeOrDateChanged);
		
		useFixedTimeForPreview = new OCheckbox();
		addAndInitChild(oc, useFixedTimeForPreview);
		useFixedTimeForPreview.setOnClick(WidgetUtil.getElementId(timeOrDateChanged, null) +
				".value=\"changed\"; sendForm()");

		useFixedTimeForPreviewLabel = new OLabel();
		addAndInitChild(oc, useFixedTimeForPreviewLabel);
		useFixedTimeForPreviewLabel.setText(LocaleUtil.format("cm.label.UseFixedTimeForPreview", oc.getMessageBundle()));
		useFixedTimeForPreviewLabel.setTitle(LocaleUtil.format("cm.title.UseFixedTimeForPreview", oc.getMessageBundle()));
		useFixedTimeForPreviewLabel.setTargetId(useFixedTimeForPreview.getCompoundId());
		
		promptMessage = LocaleUtil.format("cm.label.EnterTimeHHMM", oc.getMessageBundle());
		alertInvalidTimeMessage = LocaleUtil.format("cm.label.InvalidTime", oc.getMessageBundle());
		
		// A failed load is only logged, so the panel still renders with the defaults set above.
		try {
			initValueFromPolicy();
		} catch(CMException e) {
			logger.logp(Level.WARNING, CLASS, "initSelf", "Exception when initing", e);
		}

		// Assumes the context is an OrchidContextImpl whose session state is a SessionStateImpl;
		// any other type fails the cast.
		SessionStateImpl sessionState = (SessionStateImpl) ((OrchidContextImpl) oc).getSessionState();

		// Saves the current panel state when the session logs out; a CMException is logged and
		// does not stop the logout event.
		sessionState.addLogoutListener(new StateChangeListener(){
			
			public void processEvent(
					OrchidContext orchidContext, OrchidEvent e) 
			throws OrchidException {

				try {
					storeSelf();
				} catch (CMException ex) {
					logger.logp(Level.WARNING, CLASS, "processEvent", "Exception when storing at logout", ex);
				}
			}
		});
		
		updatePreviewButton = new OFrameEventLink();
		addAndInitChild(oc, updatePreviewButton);
		updatePreviewButton.setTitle(LocaleUtil.format("cm.action.UpdatePreview", oc.getMessageBundle()));
		
		// Event data for an "updatePreview" event on a fixed content id, fired by the update
		// button.
		EventData updatePreviewEventData = EventDataUtil.createContentEventData("updatePreview", new ContentId(2, 1), true);
		
		updatePreviewButton.setEventData(updatePreviewEventData);

	}
	
	public void postDecode(OrchidContext oc) throws OrchidException {
		boolean storeSelf = false;
		
		// Both flags are checked and cleared before storing, so a submit with both set stores once
		// and the next submit does not store again.
		if(timeOrDateChanged.getValue()!=null && timeOrDateChanged.getValue().length()>0) {
			timeOrDateChanged.setValue("");
			storeSelf = true;
		}

		if(previewModeChanged.getValue()!=null && previewModeChanged.getValue().length()>0) {
			previewModeChanged.setValue("");
			storeSelf = true;
		}
			
		if(storeSelf) {
			try {
				storeSelf();
			} catch(CMException e) {
				logger.log(Level.WARNING, "Exception in postDecode", e);
			}			
		}
		
		// The labels are refreshed from the hidden values the client may have edited in this
		// submit.
		fixedTimeForPreview.setLabel(fixedTimeForPreviewValue.getValue());
		
		// The trailing space separates the date anchor from the time anchor when they are
		// rendered.
		fixedDateForPreview.setLabel(fixedDateForPreviewValue.getValue() + " ");
	}

	public void updateSelf(OrchidContext oc) throws OrchidException {
		
		fixedDateForPreview.setLabel(fixedDateForPreviewValue.getValue() + " ");
		
		// String.valueOf turns a null value into "null", and the regex keeps only digits and
		// colons, so "null" becomes "" and "12:30" stays "12:30"; only those characters reach the
		// javascript string below.
		String time = String.valueOf(fixedTimeForPreviewValue.getValue()).replaceAll("[^0-9:]", "");
		fixedTimeForPreview.setLabel(time);
		
		fixedTimeForPreview.setHref("javascript:Jasmine.findWidgetById(\"" + 
				getCompoundId() + "\").setFixedTimeForPreview(\"" +
				time + "\");");
		
		// The date and time anchors are clickable only while a fixed time is chosen.
		fixedTimeForPreview.setEnabled(useFixedTimeForPreview.isChecked());
		fixedDateForPreview.setEnabled(useFixedTimeForPreview.isChecked());
		
		// Any exception while reading the policy time is only logged, so the interactive-mode
		// cookie below is still written.
		try {
			PreviewUtil.setPreviewTimeCookie(oc,
					getPreviewControlPolicy().getTime(getCurrentCallerUserData()));
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "updateSelf", "Could not get preview time");
		}
		
		PreviewUtil.setInteractivePreviewModeCookie(oc,
			enableInteractiveMode.isChecked());

	}

	public void localRender(OrchidContext oc)
	throws OrchidException, IOException {
		Device device = oc.getDevice();

		// The span and div ids group the controls: time and interactive mode first, then mode and
		// target, then the update button.
		device.print("<span id='previewControls'>");
		
		device.print("<span id='timeAndInteractive'>");
		
		device.print("<span id='fixedTime'>");
		renderTimeSelector(oc, device);
		device.print("</span>");

		{
			device.print("<span id='enableInteractive'>");
			enableInteractiveMode.render(oc);
			enableInteractiveModeLabel.render(oc);
			device.print("</span>");
		}
		device.print("</span>");
			
		device.print("<span id='modeAndTarget'>");
		device.print("<div id='modeSelector'>");
		// The select is written only when it has options, matching the empty case in initSelf.
		if(modeSelect.getNumberOfOptions() > 0) {
			device.print("&nbsp;");
			modeSelect.render(oc);
		}
		device.print("</div>");
		
		device.print("<div id='previewTarget'>");
		previewTarget.render(oc);
		previewTargetLabel.render(oc);
		device.print("</div>");
		
		// The hidden change flags are rendered inside the form so that their values come back to
		// postDecode.
		timeOrDateChanged.render(oc);
		previewModeChanged.render(oc);
		device.print("</span>");
		
		device.print("<span id='updatePreview'>");
		updatePreviewButton.render(oc);
		device.print("</span>");
		device.print("</span>");
	}
	
	/**
	 * When a fixed time is on, renders the date and time anchors with their hidden value fields;
	 * otherwise renders only a localized current-time text.
	 */
	private void renderTimeSelector(OrchidContext oc, Device device) throws IOException, OrchidException {

		useFixedTimeForPreview.render(oc);
		device.print("&nbsp;");
		useFixedTimeForPreviewLabel.render(oc);
		device.print(":");
		device.print("&nbsp;");
		
		if(useFixedTimeForPreview.isChecked()) {
			device.print("<span title='");
			device.printLocalized("cm.label.PreviewAtOtherTime");
			device.print("'>");

			fixedDateForPreview.render(oc);
			fixedDateForPreviewValue.render(oc);
			
			device.print("&nbsp;");
			
			fixedTimeForPreview.render(oc);
			fixedTimeForPreviewValue.render(oc);
			device.print("</span>");
		} else {
			device.printLocalized("cm.label.PreviewAtCurrentTime");
		}
		
	}
	
	/**
	 * Returns null when the policy is not a PreviewControlPolicy, after logging the actual class;
	 * initValueFromPolicy and storeSelf then do nothing.
	 */
	private PreviewControlPolicy getPreviewControlPolicy() {
		try {
			return (PreviewControlPolicy) getPolicy();
		} catch (ClassCastException cce) {
			logger.logp(Level.WARNING, CLASS, "getPreviewControlPolicy", 
					"Wrong policy class, got " + getPolicy().getClass().getName() +
							" expected " + PreviewControlPolicy.class.getName(),
					cce);
			
			return null;
		}
	}
	
	public void initValueFromPolicy() throws CMException {
		PreviewControlPolicy policy = getPreviewControlPolicy();

		if (policy != null) {
			UserData userData = getCurrentCallerUserData();
			
			enableInteractiveMode.setChecked(policy.isInteractiveMode(userData));
			previewTarget.setChecked(policy.isPreviewTargetExternal(userData));

			// A null time means "use current time": the checkbox is cleared, but the fields are
			// still filled from the current Date, so turning it on starts from now.
			Date date = policy.getTime(userData);
			if (date == null) {
				date = new Date();
				useFixedTimeForPreview.setChecked(false);
			} else {
				useFixedTimeForPreview.setChecked(true);
			}

			fixedDateForPreviewValue.setValue(dateFormat.format(date));
			fixedTimeForPreviewValue.setValue(timeFormat.format(date));
			
			@SuppressWarnings("unchecked")
			List allValues = modeSelect.getAllValues();
			
			String previewMode = policy.getPreviewMode(userData);
			
			// A missing mode, or one not among the select's options, is replaced by storing the
			// current selection, which is the first option set in initSelf.
			if(previewMode != null && allValues.contains(previewMode)) {
				modeSelect.setSelectedValue(previewMode);
			} else {
				storeSelf();
			}
			
		}
	}

	public void storeSelf() throws CMException {
		PreviewControlPolicy policy = getPreviewControlPolicy();
		
		if (policy != null) {
			// Stays null unless the fixed-time checkbox is checked and parsing succeeds, so a null
			// time is stored whenever no fixed time is in effect.
			Date dateAndTime = null;
			
			try {
				if(useFixedTimeForPreview.isChecked()) {

					String time = fixedTimeForPreviewValue.getValue();
					
					// An empty value leaves the anchor's existing label unchanged.
					if(time.length() > 0) {
						fixedTimeForPreview.setLabel(time);
					}

					String date = fixedDateForPreviewValue.getValue();
					
					if(date.length() > 0) {
						fixedDateForPreview.setLabel(date);
					}

					// Joining with one space gives "yyyy-MM-dd HH:mm", which is the pattern of
					// dateAndTimeFormat.
					String dateAndTimeStr = fixedDateForPreviewValue.getValue() + " " + 
					fixedTimeForPreviewValue.getValue();

					dateAndTime = dateAndTimeFormat.parse(dateAndTimeStr);

				}				
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception in storeSelf", e);
			}

			policy.storeOnUserData(getCurrentCallerUserData(),
					enableInteractiveMode.isChecked(),
					previewTarget.isChecked(),
					dateAndTime,
					modeSelect.getSelectedValue());
		}
	}
	
	private UserData getCurrentCallerUserData() throws CMException {
		return PolicyUtil.getCurrentCallerUserData(getContentSession().getPolicyCMServer());
	}

	public String getJSWidgetClassName() throws OrchidException {
		return "JSPreviewControlWidget";
	}

	public String getFriendlyName() throws OrchidException {
		return "__jsPreviewControl__";
	}

	/**
	 * The values are positional, so reordering them changes what the client widget receives as
	 * each id or message.
	 */
	public String[] getInitParams() throws OrchidException {
		return new String[] {
				JSWidgetUtil.toJSString(enableInteractiveMode.getCompoundId()),
				JSWidgetUtil.toJSString(previewTarget.getCompoundId()),
				JSWidgetUtil.toJSString(fixedDateForPreviewValue.getCompoundId()),
				JSWidgetUtil.toJSString(fixedDateForPreview.getCompoundId()),
				JSWidgetUtil.toJSString(fixedTimeForPreviewValue.getCompoundId()),
				JSWidgetUtil.toJSString(fixedTimeForPreview.getCompoundId()),
				JSWidgetUtil.toJSString(timeOrDateChanged.getCompoundId()),
				JSWidgetUtil.toJSString(DATE_FORMAT_STRING),
				JSWidgetUtil.toJSString(promptMessage),
				JSWidgetUtil.toJSString(alertInvalidTimeMessage)
		};
	}

	public String getInitScript() throws OrchidException {
		return JSWidgetUtil.genInitScript(this);
	}

	/**
	 * The widget's client script is loaded as a dependency of this widget.
	 */
	public String[] getJSScriptDependencies() {
		return new String[] {
			"script/dorvavia-ui.js"
		};
	}

}
