/*
 * Edits and displays the optional on and off times of a TimeStatePolicy. initSelf reads both times
 * from the policy, formats them for view mode, and builds one checkbox and one calendar selector
 * per time, configured from policy parameters. localRender writes a two-row table that shows the
 * checkbox and selector in edit mode and the preformatted text otherwise. storeSelf writes the
 * selector times back, or null where a checkbox is cleared. initSelf must run before the other
 * two, since it creates every child widget and both display strings.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.TimeStatePolicy;
import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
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
 * This class is the orchid widget for TimeStatePolicy.
 *
 */
@PublicApi
public class OTimeStatePolicyWidget extends OFieldPolicyWidget implements Editor, Viewer 
{

    private static final long serialVersionUID = -4413105030597364238L;

    protected static final String CLASS = OTimeStatePolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    /**
     * When checked, storeSelf takes the on time from onDate; when cleared, it sets the on time to
     * null. Its click script shows or hides the onDate table cell.
     */
    private OCheckbox useOn;
    
    private OCheckbox useOff;
    
    /**
     * Starts at the policy's on time, or at the context calendar's initial value when no on time
     * is set.
     */
    private OCalendarSelect onDate;
    
    private OCalendarSelect offDate;
    
    /**
     * View-mode text for the on time. It is computed only in initSelf, so it reflects the policy
     * as read then. When no time is set it holds the localized not-set message.
     */
    private String onDateStr;
    
    private String offDateStr;

    public void initSelf(OrchidContext oc) throws OrchidException 
    {
        useOn = new OCheckbox();
        addAndInitChild(oc, useOn);

        // The script finds the cell by getCompoundId() + "_onDate" inside the form named mainform.
        // localRender writes the cell with that same id, so the two must change together.
        useOn.setOnClick("document.getElementById(\""+ getCompoundId() +"_onDate\").style.visibility="
                        +"(document."+ "mainform" +"."+ useOn.getCompoundId() +".checked ? \"visible\" : "
                        + "\"hidden\")");

        useOff = new OCheckbox();
        addAndInitChild(oc, useOff);
        
        useOff.setOnClick("document.getElementById(\""+ getCompoundId() +"_offDate\").style.visibility="
                        +"(document."+ "mainform" +"."+ useOff.getCompoundId() +".checked ? \"visible\" : "
                        + "\"hidden\")");

        Date onTime = null;
        Date offTime = null;

        // A CMException is passed to handleError and leaves both times null. Both checkboxes then
        // stay cleared, and both texts become the not-set message.
        try {
            TimeStatePolicy policy = getTimeStatePolicy();

            onTime = policy.getOnTime();
            offTime = policy.getOffTime();
            DateFormatFactory dateFormatFactory = new DateFormatFactory(policy.getCMServer());
            // The formatter is built from the policy's date format string and the context, so the
            // view text follows the policy's configured pattern.
            ThreadLocalDateFormat dateFormatter = 
            	dateFormatFactory.getDateFormat(policy.getDateFormatString(), oc);
            
            if (onTime != null) {
                onDateStr = dateFormatter.format(onTime);
            }
            
            if (offTime != null) {
                offDateStr = dateFormatter.format(offTime);
            }
        } catch (CMException cme) {
            handleError(cme, oc);
        }

        // Each selector gets a calendar even when no time is set. In that case the calendar is
        // left unchanged and only the checkbox stays cleared.
        Calendar on = oc.getCalendarInstance();
        if (onTime != null) {
            on.setTime(onTime);
            useOn.setChecked(true);
        }
        if (onDateStr == null) {
            onDateStr = LocaleUtil.format("cm.field.TimeState.NotSet", oc.getMessageBundle());
        }

        Calendar off = oc.getCalendarInstance();
        if (offTime != null) {
            off.setTime(offTime);
            useOff.setChecked(true);
        }
        if (offDateStr == null) {
            offDateStr = LocaleUtil.format("cm.field.TimeState.NotSet", oc.getMessageBundle());
        }
        
        onDate = new OCalendarSelect(on);
        addAndInitChild(oc, onDate);
        
        offDate = new OCalendarSelect(off);
        addAndInitChild(oc, offDate);
        
        // Options come from policy parameters. By default year, month, date, hour and minute are
        // shown, seconds are hidden, 12-hour format is off and the layout is horizontal. Start and
        // end year default to -1 when unset.
        onDate.setShowYear(PolicyUtil.getParameterAsBoolean("showYear", true, getPolicy()));
        onDate.setShowMonth(PolicyUtil.getParameterAsBoolean("showMonth", true, getPolicy()));
        onDate.setShowDate(PolicyUtil.getParameterAsBoolean("showDate", true, getPolicy()));
        onDate.setShowHour(PolicyUtil.getParameterAsBoolean("showHour", true, getPolicy()));
        onDate.setShowMinute(PolicyUtil.getParameterAsBoolean("showMinute", true, getPolicy()));
        onDate.setShowSecond(PolicyUtil.getParameterAsBoolean("showSecond", false, getPolicy()));
        
        onDate.setShow12HourFormat(PolicyUtil.getParameterAsBoolean("show12HourFormat", false, getPolicy()));
        
        onDate.setStartYear(PolicyUtil.getParameterAsInt("startYear", -1, getPolicy()));
        onDate.setEndYear(PolicyUtil.getParameterAsInt("endYear", -1, getPolicy()));
        
        onDate.setHorizontalLayout(PolicyUtil.getParameterAsBoolean("horizontalLayout", true, getPolicy()));

        // The off selector reads the same parameter names, so both selectors share one
        // configuration.
        offDate.setShowYear(PolicyUtil.getParameterAsBoolean("showYear", true, getPolicy()));
        offDate.setShowMonth(PolicyUtil.getParameterAsBoolean("showMonth", true, getPolicy()));
        offDate.setShowDate(PolicyUtil.getParameterAsBoolean("showDate", true, getPolicy()));
        offDate.setShowHour(PolicyUtil.getParameterAsBoolean("showHour", true, getPolicy()));
        offDate.setShowMinute(PolicyUtil.getParameterAsBoolean("showMinute", true, getPolicy()));
        offDate.setShowSecond(PolicyUtil.getParameterAsBoolean("showSecond", false, getPolicy()));
        
        offDate.setShow12HourFormat(PolicyUtil.getParameterAsBoolean("show12HourFormat", false, getPolicy()));

        offDate.setStartYear(PolicyUtil.getParameterAsInt("startYear", -1, getPolicy()));
        offDate.setEndYear(PolicyUtil.getParameterAsInt("endYear", -1, getPolicy()));

        offDate.setHorizontalLayout(PolicyUtil.getParameterAsBoolean("horizontalLayout", true, getPolicy()));
    }
    
    /**
     * Returns the policy cast to TimeStatePolicy. If the policy is another class, it logs a
     * warning naming both classes and returns null.
     */
    protected TimeStatePolicy getTimeStatePolicy() 
    {
        try {
            return (TimeStatePolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, 
                            CLASS, 
                            "getTimeStatePolicy", 
                            "Wrong policy class, got " 
                            + getPolicy().getClass().getName() 
                            + " expected " 
                            + TimeStatePolicy.class.getName(), 
                            cce);

            return null;
        }
    }

    /**
     * Reads only the checkbox and selector states that initSelf created. A cleared checkbox stores
     * null, which removes that time from the policy.
     */
    public void storeSelf() throws CMException 
    {
        TimeStatePolicy policy = getTimeStatePolicy();

        if (useOn.isChecked()) {
            policy.setOnTime(onDate.getCalendar().getTime());
        } else {
            policy.setOnTime(null);
        }

        if (useOff.isChecked()) {
            policy.setOffTime(offDate.getCalendar().getTime());
        } else {
            policy.setOffTime(null);
        }
    }

    public void localRender(OrchidContext oc) throws OrchidException, IOException 
    {
        // Mode 2 is the edit mode of the content session
        boolean editMode = getContentSession().getMode() == 2;
        Device device = oc.getDevice();

        device.println("<table border='0'>");

        device.println("<tr>");
        
        device.println("<td style='padding-right: 8px;'>");
        device.printLocalized("cm.field.TimeState.onTime");
        device.println("</td>");
        
        if (editMode) {
            device.println("<td valign='top'>");
            useOn.render(oc);
            device.println("</td>");

            // The initial visibility mirrors the checkbox state, so the page matches what the
            // click script would produce. The id must match the one built in initSelf.
            device.println("<td id='"+ getCompoundId() +"_onDate' "
                            +"style='visibility:"+ (useOn.isChecked() ? "visible" : 
                                                    "hidden") +"' "
                            +"valign='top'>");
            onDate.render(oc);
            device.println("</td>");
        } else {
            // Outside edit mode no checkbox or selector is rendered, only the text prepared in
            // initSelf.
            device.println("<td>" + onDateStr  + "</td>");
        }        
        device.println("</tr>");
        
        device.println("<tr>");

        device.println("<td style='padding-right: 8px;'>");
        device.printLocalized("cm.field.TimeState.offTime");
        device.println("</td>");
        
        if (editMode) {
            device.println("<td valign='top'>");
            useOff.render(oc);
            device.println("</td>");

            device.println("<td id='"+ getCompoundId() +"_offDate' "
                            +"style='visibility:"+ (useOff.isChecked() ? "visible" : 
                                                    "hidden") +"' "
                            +"valign='top'>");
            offDate.render(oc);
            device.println("</td>");

        } else {
            device.println("<td>"+ offDateStr +"</td>");
        }
        device.println("</tr>");
        
        device.println("</table>");
    }
}
