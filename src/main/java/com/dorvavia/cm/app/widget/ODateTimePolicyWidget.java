/*
 * Edits a DateTimePolicy through a calendar selector child. initSelf seeds the selector with the
 * policy's time in a calendar taken from the Orchid context, sets visible fields, 12-hour format,
 * year range and layout from DateTimePolicyWidgetUtil, and disables it outside mode 2. storeSelf
 * writes back only when the selector reports a change and then clears its dirty flag, so an
 * unchanged or already stored value is not written again.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.DateTimePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.gui.orchid.widget.OCalendarSelect;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Widget for displaying and editing dorvavia orchid date time policies.
 */
@PublicApi
public class ODateTimePolicyWidget
        extends OSimplePolicyWidget implements Editor, Viewer
{
    protected final static String CLASS = ODateTimePolicyWidget.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    private OCalendarSelect calendar;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // The calendar must be built from the policy first, because the display settings below are
        // applied to the existing child.
        calendar = new OCalendarSelect(getPolicyCalendar(oc));
        addAndInitChild(oc, calendar);


        DateTimePolicy thePolicy = getDateTimePolicy();

        DateTimePolicyWidgetUtil widgetUtil = new DateTimePolicyWidgetUtil(thePolicy);

        calendar.setShowYear(widgetUtil.getShowYear());
        calendar.setShowMonth(widgetUtil.getShowMonth());
        calendar.setShowDate(widgetUtil.getShowDay());
        calendar.setShowHour(widgetUtil.getShowHour());
        calendar.setShowMinute(widgetUtil.getShowMinute());
        calendar.setShowSecond(widgetUtil.getShowSecond());
        calendar.setShow12HourFormat(widgetUtil.getShow12HourFormat());
        calendar.setStartYear(widgetUtil.getStartYear());
        calendar.setEndYear(widgetUtil.getEndYear());
        calendar.setHorizontalLayout(widgetUtil.getHorizontalLayout());

        // Only editable in edit mode
        if (getContentSession().getMode() != 2) {
            calendar.setEnabled(false);
        }
    }

    protected DateTimePolicy getDateTimePolicy() {
        // When the policy is not a DateTimePolicy, this logs the actual class and returns null.
        try {
            return (DateTimePolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getDateTimePolicy",
                    "Wrong policy class, got " +
                    getPolicy().getClass().getName() + " expected " +
                    DateTimePolicy.class.getName(),
                    cce);
            return null;
        }
    }

    private Calendar getPolicyCalendar(OrchidContext oc) {

        Calendar javaCalendar = oc.getCalendarInstance();
        // The context's calendar instance keeps its own time zone and locale; only the instant is
        // replaced with the policy's millisecond value.
        javaCalendar.setTimeInMillis(getDateTimePolicy().getTimeMillis());

        return javaCalendar;
    }

    @Override
    public OWidget getChildWidget() {
        return calendar;
    }

    @Override
    public void storeSelf() throws CMException {
        // The dirty check keeps an untouched selector from overwriting the policy on every store.
        if (calendar.isDirty()) {
            Calendar cal = calendar.getCalendar();
            getDateTimePolicy().setTime(cal);
            calendar.setDirty(false);
        }
    }
}
