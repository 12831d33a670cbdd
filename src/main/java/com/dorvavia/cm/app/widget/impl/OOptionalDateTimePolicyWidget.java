/*
 * Edits a date-time policy with a calendar that is optional while the policy has no value. Until a
 * value exists, a checkbox decides whether the calendar is shown and whether its time is stored.
 * Clicking the checkbox fires an Ajax click event that posts this widget's form and re-renders the
 * widget, so the calendar appears or hides without a full page submit. Once the policy has a
 * value, the checkbox is no longer drawn, the calendar always shows, and only edits to it are
 * stored.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.policy.DateTimePolicy;
import com.dorvavia.cm.app.widget.DateTimePolicyWidgetUtil;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.gui.orchid.widget.OCalendarSelect;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Calendar;

/**
 * Gives the user of the widget the option of setting the date via a calendar or not.
 * 
 * Displays the date of the current policy.
 */
public class OOptionalDateTimePolicyWidget extends OFieldPolicyWidget implements Editor {
    private static final long serialVersionUID = -6541982046137785747L;

    private OCheckbox setExplicitDate;
    private OCalendarSelect calendar;
    private OLabel setExplicitDateLabel;
    private StandardAjaxEventListener listener;
    private OAjaxTrigger oAjaxTriggerOnClick;

    /**
     * Initializes the widget with its child widgets
     */
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        // The checkbox must be created first, because the label targets its name and the Ajax
        // trigger is bound to it.
        initCheckboxAndLabel(oc);
        initCalendarWidget(oc);
        initAjaxTriggerAndListener(oc);
    }

    private void initAjaxTriggerAndListener(OrchidContext oc) throws OrchidException {
        // Only clicks on the checkbox fire the request, and this widget is set as the form post
        // source so its state travels with the request.
        oAjaxTriggerOnClick = new OAjaxTriggerOnEvent(setExplicitDate, JsEventTriggerType.CLICK);
        oAjaxTriggerOnClick.setFormPostSource(this);
        addAndInitChild(oc, oAjaxTriggerOnClick);

        // The listener does no work of its own and returns no script callback. Decoding and
        // re-rendering this widget, registered below, is what picks up the new checkbox state and
        // redraws the calendar.
        listener = new StandardAjaxEventListener() {
            @Override
            public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
                return e instanceof ClickEvent;
            }

            @Override
            public JSCallback processEvent(OrchidContext oc, AjaxEvent e) throws OrchidException {
                return null;
            }
        };

        listener.addDecodeWidget(this);
        listener.addRenderWidget(this);
        getTree().registerAjaxEventListener(setExplicitDate, listener);
    }

    private void initCheckboxAndLabel(OrchidContext oc) throws OrchidException {
        setExplicitDate = new OCheckbox();
        addAndInitChild(oc, setExplicitDate);

        setExplicitDateLabel = new OLabel();
        setExplicitDateLabel.setTargetId(setExplicitDate.getName());
        setExplicitDateLabel.setText(LocaleUtil.format("cm.datetime.setExplicitDate", oc
                .getMessageBundle()));
        addAndInitChild(oc, setExplicitDateLabel);
    }

    private void initCalendarWidget(OrchidContext oc) throws OrchidException {
        // Seeded with the policy's current time, then configured from the policy's settings for
        // which fields, year range and layout to show.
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
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        DateTimePolicy dateTimePolicy = getDateTimePolicy();

        // The calendar is shown when the policy already has a value, or when it has none and the
        // checkbox is checked.
        boolean showCalendar = false;
        if (dateNotYetSelected(dateTimePolicy)) {
            setExplicitDate.render(oc);
            setExplicitDateLabel.render(oc);

            if (setExplicitDate.isChecked()) {
                showCalendar = true;
            }

            oAjaxTriggerOnClick.render(oc);
        } else {
            showCalendar = true;
        }

        Device device = oc.getDevice();
        if (!showCalendar) {
            // the calendar is still rendered, but hidden
            device.println("<div style='display:none'>");
        }

        calendar.render(oc);

        if (!showCalendar) {
            device.println("</div>");
        }
    }

    private boolean dateNotYetSelected(DateTimePolicy dateTimePolicy) {
        return !dateTimePolicy.hasValueSet();
    }

    /**
     * Saves the the state in the calendar widget into the policy
     */
    @Override
    public void storeSelf() throws CMException {
        super.storeSelf();

        DateTimePolicy dateTimePolicy = getDateTimePolicy();

        // With no stored value, the calendar time is saved only if the user checked the box;
        // otherwise the policy stays unset. With a stored value, it is saved only when the
        // calendar reports a change, and the dirty flag is then cleared so a later store without
        // edits does not write again.
        if (dateNotYetSelected(dateTimePolicy)) {
            if (setExplicitDate.isChecked()) {
                setTimeFromCalendarWidget(dateTimePolicy);
            }
        } else if (calendar.isDirty()) {
            setTimeFromCalendarWidget(dateTimePolicy);
            calendar.setDirty(false);
        }
    }

    private void setTimeFromCalendarWidget(DateTimePolicy dateTimePolicy) throws CMException {
        getDateTimePolicy().setTime(calendar.getCalendar());
    }

    @Override
    public boolean isAjaxTopWidget() {
        return true;
    }

    private DateTimePolicy getDateTimePolicy() {
        return (DateTimePolicy) getPolicy();
    }

    private Calendar getPolicyCalendar(OrchidContext oc) {
        Calendar javaCalendar = oc.getCalendarInstance();

        // The context supplies the Calendar instance, and only its time is replaced with the
        // policy's stored millisecond value.
        javaCalendar.setTimeInMillis(getDateTimePolicy().getTimeMillis());

        return javaCalendar;
    }

}
