/*
 * Edits system-wide settings held by a SystemConfigPolicy: the time zone, the date, time and
 * date-time format strings, the hierarchy model class, and three integer limits on tabs and trail
 * entries. initSelf builds one child widget per setting plus a system status link, help texts and
 * a content-id navigator. It locks the inputs unless the content session is in mode 2 and fills
 * the hierarchy model options from the policy. initValueFromPolicy and storeSelf copy values
 * between the policy and the inputs, parsing the limits as integers on store. localRender lays out
 * each setting in its own fieldset, then renders the child policy widgets.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.impl.OContentIdStringNavigator;
import com.dorvavia.cm.app.policy.impl.SystemConfigPolicy;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.ProductVersion;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OAnchor;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSystemConfigWidget extends OComplexPolicyWidget implements Editor,
		Viewer {

	/**
	 * Used only by getSystemConfigPolicy to log a wrong policy class.
	 */
	private static Logger LOG = LogUtil.getLog();

	/**
	 * Link labelled from cm.label.SystemStatus that opens the relative URL status in a window or
	 * frame named systemstatus.
	 */
	private OAnchor systemStatus;

	private OContentIdStringNavigator stringNavigator;

	private OTextInput timeZone;

	private OTextInput dateFormat;

	private OTextInput timeFormat;

	private OTextInput dateTimeFormat;

	private OTextInput maxNumberOfTabs;
	private OTextInput maxNumberOfTrailLevels;
	private OTextInput maxTrailEntryLength;

	private OSelect hierarchyModelSelect;

	private OTextOutput maxNumberOfTabsHelp;
	private OTextOutput maxNumberOfTrailLevelsHelp;
	private OTextOutput maxTrailEntryLengthHelp;

	public void initSelf(OrchidContext oc) throws OrchidException {

		// SystemStatus

		systemStatus = new OAnchor();
		addAndInitChild(oc, systemStatus);
		systemStatus.setLabel(LocaleUtil.format("cm.label.SystemStatus", oc
				.getMessageBundle()));
		systemStatus.setHref("status");
		systemStatus.setTarget("systemstatus");

		// TimeZone

		timeZone = new OTextInput();
		addAndInitChild(oc, timeZone);

		// DateFormat

		dateFormat = new OTextInput();
		addAndInitChild(oc, dateFormat);

		// DateTimeFormat

		dateTimeFormat = new OTextInput();
		addAndInitChild(oc, dateTimeFormat);

		// TimeFormat

		timeFormat = new OTextInput();
		addAndInitChild(oc, timeFormat);

        // HierarchyModelSelect
		
		hierarchyModelSelect = new OSelect();
		addAndInitChild(oc, hierarchyModelSelect);

		// Max number of tabs
		maxNumberOfTabs = new OTextInput();
		addAndInitChild(oc, maxNumberOfTabs);

		// Max number of trail levels
		maxNumberOfTrailLevels = new OTextInput();
		addAndInitChild(oc, maxNumberOfTrailLevels);

		// Max trail entry length
		maxTrailEntryLength = new OTextInput();
		addAndInitChild(oc, maxTrailEntryLength);

		
		// Max number of tabs help
		maxNumberOfTabsHelp = new OTextOutput();
		// Help texts are resolved from the message bundle once at init, in the locale of that
		// context.
		maxNumberOfTabsHelp.setText(LocaleUtil.format("cm.MaxNumberOfTabs.help", oc.getMessageBundle()));
		addAndInitChild(oc, maxNumberOfTabsHelp);

		// Max number of trail levels help
		maxNumberOfTrailLevelsHelp = new OTextOutput();
		maxNumberOfTrailLevelsHelp.setText(LocaleUtil.format("cm.MaxNumberOfTrailLevels.help", oc.getMessageBundle()));
		addAndInitChild(oc, maxNumberOfTrailLevelsHelp);

		// Max trail entry length help
		maxTrailEntryLengthHelp = new OTextOutput();
		maxTrailEntryLengthHelp.setText(LocaleUtil.format("cm.MaxTrailEntryLength.help", oc.getMessageBundle()));
		addAndInitChild(oc, maxTrailEntryLengthHelp);

		// OContentIdStringNavigator

		stringNavigator = new OContentIdStringNavigator();
		addAndInitChild(oc, stringNavigator);

		// Outside mode 2 every setting input is made read-only; the status link, help texts and
		// navigator are left as they are.
		if (getContentSession().getMode() != 2) {
			timeZone.setEditable(false);
			dateFormat.setEditable(false);
			dateTimeFormat.setEditable(false);
			timeFormat.setEditable(false);
			hierarchyModelSelect.setEnabled(false);
			maxNumberOfTabs.setEditable(false);
			maxNumberOfTrailLevels.setEditable(false);
			maxTrailEntryLength.setEditable(false);
		}

		// Runs last, after the select has been created and added, and needs the policy to be
		// available already at init.
		populateHierarchyModelSelect(oc);

	}

	protected SystemConfigPolicy getSystemConfigPolicy() {
		try {
			// Returns null after logging when the policy is of another class.
			return (SystemConfigPolicy) getPolicy();
		} catch (ClassCastException cce) {
			LOG.logp(Level.WARNING, CLASS, "getSystemConfigPolicy",
					"Wrong policy class, got "
							+ getPolicy().getClass().getName() + " expected "
							+ SystemConfigPolicy.class.getName(), cce);
			return null;
		}
	}

	/**
	 * Copies values from the policy to the ui widgets.
	 * 
	 * @throws CMException
	 */
	public void initValueFromPolicy() throws CMException {
		SystemConfigPolicy thePolicy = getSystemConfigPolicy();

		timeZone.setText(thePolicy.getTimeZoneString());
		dateFormat.setText(thePolicy.getDateFormatString());
		dateTimeFormat.setText(thePolicy.getDateTimeFormatString());
		timeFormat.setText(thePolicy.getTimeFormatString());

		// The select is set by value, which is the class name, not by its localized label.
		String currentModel = thePolicy.getHierarchyModelClassName();
		hierarchyModelSelect.setValue(currentModel);
		
		// Integer limits are shown as decimal text, e.g. 10 becomes "10".
		maxNumberOfTabs.setText(String.valueOf(thePolicy.getMaxNumberOfTabsInternal()));
		maxNumberOfTrailLevels.setText(String.valueOf(thePolicy.getMaxNumberOfTrailLevels()));
		maxTrailEntryLength.setText(String.valueOf(thePolicy.getMaxTrailEntryLength()));
	}

	/**
	 * Copies values from the ui widgets to the policy.
	 * 
	 * @throws CMException
	 */
	public void storeSelf() throws CMException {
		SystemConfigPolicy thePolicy = getSystemConfigPolicy();

		// Stores the selected option value, a class name taken from optionData[1], not its label.
		thePolicy.setHierarchyModelClassName(hierarchyModelSelect.getSelectedValue());
		
		thePolicy.setTimeZoneString(timeZone.getText());
		thePolicy.setDateFormatString(dateFormat.getText());
		thePolicy.setDateTimeFormatString(dateTimeFormat.getText());
		thePolicy.setTimeFormatString(timeFormat.getText());
		// Integer.parseInt throws NumberFormatException for text such as "", " 5" or "ten". The
		// settings stored above are then already applied, and the limits from this line on are
		// not.
		thePolicy.setMaxNumberOfTabs(Integer.parseInt(maxNumberOfTabs.getText()));
		thePolicy.setMaxNumberOfTrailLevels(Integer.parseInt(maxNumberOfTrailLevels.getText()));
		thePolicy.setMaxTrailEntryLength(Integer.parseInt(maxTrailEntryLength.getText()));
	}

	private void populateHierarchyModelSelect(OrchidContext oc) {
		SystemConfigPolicy thePolicy = getSystemConfigPolicy();
		// The option data is a pair of arrays: index 0 holds label message keys, and index 1 holds
		// the matching values.
		Object[] optionData = thePolicy
				.getAvailableOptions("hierarchyModel");
		String[] labels = (String[]) optionData[0];
		for (int i = 0; i < labels.length; i++) {
			// Each key is overwritten in place, in the array returned by the policy, by its text
			// from the bundle.
			labels[i] = LocaleUtil.format(labels[i], oc.getMessageBundle());
		}
		// Labels and values are paired by position, so both arrays are expected to have the same
		// length.
		hierarchyModelSelect.setOptions(labels, (String[]) optionData[1]);
	}

	public void localRender(OrchidContext oc) throws OrchidException,
			IOException {
		Device device = oc.getDevice();

		// The first block shows the product version code string, followed by the system status
		// link.
		device.println("<fieldset class='field' >");
		device.println("<h2>");
		device.printLocalized("cm.label.AboutDorvavia");
		device.println("</h2>");

		device.println("<span>");

		device.printLocalized("cm.label.DorvaviaVersion");
		device.print(" " + ProductVersion.CODE_STRING + " ");
		systemStatus.render(oc);

		device.println("</span>");

		device.println("</fieldset>");

		device.println("<fieldset class='field' ><h2>");
		device.printLocalized("cm.label.OpenContentByContentIdString");
		device.println("</h2>");
		stringNavigator.render(oc);
		device.println("</fieldset>");

		device.println("<fieldset class='field' ><h2>");
		device.printLocalized("cm.label.TimeZone");
		device.println("</h2>");
		timeZone.render(oc);
		device.println("</fieldset>");

		device.println("<fieldset class='field' ><h2>");
		device.printLocalized("cm.label.TimeFormat");
		device.println("</h2>");
		timeFormat.render(oc);
		device.println("</fieldset>");

		device.println("<fieldset class='field' ><h2>");
		device.printLocalized("cm.label.DateFormat");
		device.println("</h2>");
		dateFormat.render(oc);
		device.println("</fieldset>");

		device.println("<fieldset class='field' ><h2>");
		device.printLocalized("cm.label.DateTimeFormat");
		device.println("</h2>");
		dateTimeFormat.render(oc);
		device.println("</fieldset>");

		device.println("<fieldset class='field' ><h2>");
		device.printLocalized("cm.label.HierarchyModel");
		device.println("</h2>");
		hierarchyModelSelect.render(oc);
		device.println("</fieldset>");

		device.println("<fieldset class='field'><h2>");
		device.printLocalized("cm.label.MaxNumberOfTabs");
		device.println("</h2>");
		// Each limit field is preceded by its help text inside an inlinehelp div.
		device.print("<div class='inlinehelp'>");
		maxNumberOfTabsHelp.render(oc);
		device.println("</div>");

		maxNumberOfTabs.render(oc);
		device.println("</fieldset>");

		device.println("<fieldset class='field'><h2>");
		device.printLocalized("cm.label.MaxNumberOfTrailLevels");
		device.println("</h2>");
		device.print("<div class='inlinehelp'>");
		maxNumberOfTrailLevelsHelp.render(oc);
		device.println("</div>");

		maxNumberOfTrailLevels.render(oc);
		device.println("</fieldset>");

		device.println("<fieldset class='field'><h2>");
		device.printLocalized("cm.label.MaxTrailEntryLength");
		device.println("</h2>");
		device.print("<div class='inlinehelp'>");
		maxTrailEntryLengthHelp.render(oc);
		device.println("</div>");

		maxTrailEntryLength.render(oc);
		device.println("</fieldset>");
		
		// Child policy widgets are rendered after all fixed fieldsets, in list order, each cast to
		// OWidget.
		for (int i = 0; i < childPolicyWidgets.size(); i++) {
			OWidget widget = (OWidget) childPolicyWidgets.get(i);
			widget.render(oc);
		}
	}
	
}
