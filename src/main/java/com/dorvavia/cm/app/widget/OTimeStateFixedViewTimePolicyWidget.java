/*
 * Lets the user decide whether a time state applies and, if so, at which date and time, through a
 * checkbox and a calendar selector. initSelf reads the policy's time and display string, checks
 * the box when a time exists, and builds the calendar from policy parameters. localRender shows
 * both controls in edit mode, hiding the calendar cell until the box is checked, and otherwise
 * prints only the time string. storeSelf writes the calendar's time back, or null when the box is
 * unchecked.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.TimeStateFixedViewTimePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.widget.OCalendarSelect;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Widget to display or create Time state.
 */
@PublicApi
public class OTimeStateFixedViewTimePolicyWidget extends OFieldPolicyWidget
        implements Editor, Viewer {
    private static final long serialVersionUID = -2678210313326512966L;

    @SuppressWarnings({"UnusedDeclaration"})
    protected static final String CLASS = OTimeStateFixedViewTimePolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    private OCheckbox useTimeWidget;
    private OCalendarSelect timeWidget;

    private String timeStr;

    public void initSelf(OrchidContext oc)
            throws OrchidException {
        useTimeWidget = new OCheckbox();
        addAndInitChild(oc, useTimeWidget);
        // The onclick script toggles the cell whose id is this widget's compound id plus "_time",
        // the same id localRender gives the calendar cell; it finds the checkbox through a form
        // named "mainform", so the page must sit inside that form.
        useTimeWidget.setOnClick(
                "document.getElementById(\"" + getCompoundId() + "_time\").style.visibility=" +
                        "(document." + "mainform" + "." + useTimeWidget.
                        getCompoundId() +
                        ".checked ? \"visible\" : " + "\"hidden\")");

        // time stays null if reading the policy fails, leaving the checkbox unchecked and the
        // calendar as oc returns it.
        Date time = null;
        try {
            TimeStateFixedViewTimePolicy policy = getTimeStateFixedViewTimePolicy();
            time = policy.getTime();
            timeStr = policy.getTimeString();
        } catch (CMException cme) {
            // The error goes to handleError instead of being thrown, so initialisation carries on
            // with the defaults.
            handleError(cme, oc);
        }

        Calendar calendar = oc.getCalendarInstance();

        if (time != null) {
            calendar.setTime(time);
            useTimeWidget.setChecked(true);
        }

        // With no stored time string, view mode shows the localised
        // "cm.field.TimeState.UseCurrent" message instead.
        if (timeStr == null) {
            timeStr = LocaleUtil.format("cm.field.TimeState.UseCurrent", oc.getMessageBundle());
        }

        timeWidget = new OCalendarSelect(calendar);
        addAndInitChild(oc, timeWidget);
        // Year, month, date, hour and minute are shown unless turned off; seconds and the 12-hour
        // format are shown only when turned on.
        timeWidget.setShowYear(PolicyUtil.getParameterAsBoolean(
                "showYear", true, getPolicy()));
        timeWidget.setShowMonth(PolicyUtil.getParameterAsBoolean(
                "showMonth", true, getPolicy()));
        timeWidget.setShowDate(PolicyUtil.getParameterAsBoolean(
                "showDate", true, getPolicy()));
        timeWidget.setShowHour(PolicyUtil.getParameterAsBoolean(
                "showHour", true, getPolicy()));
        timeWidget.setShowMinute(PolicyUtil.getParameterAsBoolean(
                "showMinute", true, getPolicy()));
        timeWidget.setShowSecond(PolicyUtil.getParameterAsBoolean(
                "showSecond", false, getPolicy()));
        timeWidget.setShow12HourFormat(PolicyUtil.getParameterAsBoolean(
                "show12HourFormat", false, getPolicy()));
        // Both year bounds default to -1 when the policy does not set them.
        timeWidget.setStartYear(PolicyUtil.getParameterAsInt(
                "startYear", -1, getPolicy()));
        timeWidget.setEndYear(PolicyUtil.getParameterAsInt(
                "endYear", -1, getPolicy()));
        timeWidget.setHorizontalLayout(PolicyUtil.getParameterAsBoolean(
                "horizontalLayout", true, getPolicy()));
    }

    /**
     * Logs a warning and returns null, instead of throwing, when the policy is of another class.
     */
    protected TimeStateFixedViewTimePolicy getTimeStateFixedViewTimePolicy() {
        try {
            return (TimeStateFixedViewTimePolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING,
                        CLASS,
                        "getTimeStateFixedViewTimePolicy",
                        "Wrong policy class, got " + getPolicy().getClass().getName() +
                                " expected " + TimeStateFixedViewTimePolicy.class.getName(),
                        cce);
            return null;
        }
    }

    public void storeSelf()
            throws CMException {
        TimeStateFixedViewTimePolicy policy = getTimeStateFixedViewTimePolicy();
        // An unchecked box clears the stored time even while the calendar still holds a date.
        if (useTimeWidget.isChecked()) {
            policy.setTime(timeWidget.getCalendar().getTime());
        } else {
            policy.setTime(null);
        }
    }

    public void localRender(OrchidContext oc)
            throws OrchidException,
            IOException {
        // mode 2 is the content session's edit mode
        boolean editMode = (getContentSession().getMode() == 2);

        Device device = oc.getDevice();
        device.println("<table border='0'>");
        device.println("<tr>");

        // An empty cell with right padding comes before the controls.
        device.println("<td style='padding-right: 8px;'>");
        device.println("</td>");

        if (editMode) {
            device.println("<td valign='top'>");
            useTimeWidget.render(oc);
            device.println("</td>");
            // The cell's starting visibility follows the checkbox state at render time; the
            // onclick script from initSelf changes it afterwards.
            device.println(
                    "<td id='" + getCompoundId() + "_time' " +
                            "style='visibility:" + (useTimeWidget.isChecked() ? "visible" : "hidden") + "' " +
                            "valign='top'>");
            timeWidget.render(oc);
            device.println("</td>");
        } else {
            // Outside edit mode no child widget is rendered; only the string read in initSelf is
            // printed.
            device.println("<td>" + timeStr + "</td>");
        }
        device.println("</tr>");
        device.println("</table>");
    }


}
