/*
 * Lets a user edit a Calendar through drop-down selects for year, month, day, hour (24-hour, or
 * 12-hour with AM/PM), minute and second, plus an optional link that opens a client-side calendar
 * popup. initSelf builds the selects and the popup script. preRender fills the year range and day
 * count, then selects the options that match the stored Calendar, and localRender writes the
 * visible selects in a horizontal or stacked layout. On submit, postDecode reads each select into
 * a clone of the stored Calendar and copies the result back only when a shown field changed,
 * recording this in a dirty flag that consumeUpdate reads and clears.
 */
package com.dorvavia.gui.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Creates a set of select boxes for date and time.
 * defaultValues are passed as Calendar object.
 * Submitted Values can be retrieved by a Calendar object
 */


@PublicApi
public class OCalendarSelect extends OWidgetBase implements HasJSDependencies {
    
    private static final long serialVersionUID = -8852901776271544172L;
    
    /**
     * The committed value: preRender draws from it, postDecode writes into it, and getCalendar and
     * consumeUpdate return this same object.
     */
    private Calendar cal;
    
    /** used for processing form input data */
    private Calendar tmpCal;
    
    /**
     * Created in initSelf, so every method that touches these selects needs initSelf to have run
     * first.
     */
    private OSelect yearSelect;
    private OSelect monthSelect;
    private OSelect dayOfMonthSelect;
    private OSelect hourOfDaySelect;
    private OSelect hourSelect;
    private OSelect amPmSelect;
    private OSelect minuteSelect;
    private OSelect secondSelect;
    
    /**
     * Each show flag decides both whether its select is rendered and whether a change to that
     * field marks the widget dirty in postDecode.
     */
    private boolean showYear = true;
    private boolean showMonth = true;
    private boolean showDay = true;
    private boolean showHour = true;
    private boolean showMinute = true;
    private boolean showSecond = true;
    /**
     * When true, the hour is read from hourSelect and amPmSelect; when false, from
     * hourOfDaySelect.
     */
    private boolean show12HourFormat = false;
    private boolean horizontalLayout = false;
    private boolean showCalendar = true;
    
    /** The first year to show in year select drop down menu */
    private int startYear = -1;
    
    /** The last year to show in year select drop down menu */
    private int endYear = -1;
    
    private boolean isEnabled = true;
    /**
     * Month names and short weekday names for the context locale, filled in initSelf and reused by
     * initPopupCalendar.
     */
    private String[] months;
    private String[] days;
    
    private OJavaScript javaScript;

    /**
     * Set by postDecode when a shown field changes, and cleared by setCalendar and consumeUpdate.
     */
    private boolean _dirty;
    
    /**
     * Initiates the Widget with the initial date.
     */
    public OCalendarSelect(Calendar calendar)
    {
        cal = calendar;

        // A separate copy so that getDaysOfMonth can move its fields freely without changing the
        // stored date.
        tmpCal = (Calendar) calendar.clone();
    }

    
    /** {@inheritDoc} */
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        yearSelect = new OSelect();
        monthSelect = new OSelect();
        // getMonths can return more than twelve entries; only indices 0 to 11 are used, matching
        // the 0-based Calendar.MONTH values stored as option values.
        months = new DateFormatSymbols(oc.getLocale()).getMonths();

        days = new DateFormatSymbols(oc.getLocale()).getShortWeekdays();

        for (int m = 0; m <= 11; m++) {
            monthSelect.addOption(months[m], ""+m);
        }

        dayOfMonthSelect = new OSelect();

        // Starts with the calendar's greatest possible day count (31 for a Gregorian calendar);
        // preRender replaces these options with the real count for the selected month.
        for (int d = 1; d <= cal.getMaximum(Calendar.DAY_OF_MONTH); d++) {
            dayOfMonthSelect.addOption(""+d, ""+d);
        }

        // Changing year or month submits the form at once, so the next preRender can rebuild the
        // day options for the new month.
        yearSelect.setOnChange("sendForm();");
        addAndInitChild(oc, yearSelect);
        monthSelect.setOnChange("sendForm();");
        addAndInitChild(oc, monthSelect);
        addAndInitChild(oc, dayOfMonthSelect);

        hourOfDaySelect = new OSelect();
        
        for (int h = 0; h <= 23; h++)
            hourOfDaySelect.addOption(""+h, ""+h);
        
        hourSelect = new OSelect();
        
        for (int h = 1; h <= 12; h++)
            hourSelect.addOption(""+h, ""+h);
        
        amPmSelect = new OSelect();
        // Option values 0 and 1 match Calendar.AM and Calendar.PM, so postDecode can write them
        // straight into the AM_PM field.
        amPmSelect.addOption("AM", "0");
        amPmSelect.addOption("PM", "1");

        minuteSelect = new OSelect();
        
        for (int m = 0; m <= 59; m++) {
            if (m < 10) {
                // Minutes below ten are labelled with a leading zero, so 5 shows as "05", while
                // the value stays "5" for parsing.
                minuteSelect.addOption("0"+m, ""+m);
            } else {
                minuteSelect.addOption(""+m, ""+m);
            }
        }

        secondSelect = new OSelect();
        
        for (int s = 0; s <= 59; s++) {
            if (s < 10) {
                secondSelect.addOption("0"+s, ""+s);
            } else {
                secondSelect.addOption(""+s, ""+s);
            }
        }

        addAndInitChild(oc, hourOfDaySelect);
        addAndInitChild(oc, hourSelect);
        addAndInitChild(oc, amPmSelect);
        addAndInitChild(oc, minuteSelect);
        addAndInitChild(oc, secondSelect);
        
        // Must run after the selects and the months and days arrays exist, because the script
        // embeds the select names and the localized names.
        initPopupCalendar(oc);
    }
    
    private void initPopupCalendar(OrchidContext oc) throws OrchidException {
        // Builds a page function named with this widget's compound id, so several widgets on one
        // page do not clash; it writes the picked date into the form's selects and submits.
        String setMultipleValues = 
            "function setMultipleValues" + getCompoundId() + "(y, m, d) {\n"
            + "    document." + "mainform"
            + "." + yearSelect.getName() + ".value=y;\n"
            + "    document." + "mainform"
            + "." + monthSelect.getName() + ".selectedIndex=m-1;\n"
            + "    document." + "mainform"
            + "." + dayOfMonthSelect.getName() + ".selectedIndex=d-1;\n"
            + "    sendForm();\n}";

        OJavaScriptFunction function = new OJavaScriptFunction();
        
        function.setFunction("setMultipleValues" + getCompoundId(),
            setMultipleValues);
        
        StringBuffer monthSb = new StringBuffer();
        
        for (int m = 0; m <= 11; m++) {
            // Produces a comma-separated JavaScript array body of twelve quoted, upper-cased month
            // names in the context locale.
            monthSb.append("'" + months[m].toUpperCase(oc.getLocale()) + "'");
            
            if (m < 11) {
                monthSb.append(",");
            }
        }
        
        StringBuffer daySb = new StringBuffer();
        
        // Indices 1 to 7 are Calendar.SUNDAY through Calendar.SATURDAY, so the headers run from
        // Sunday, each cut to its first letter and upper-cased.
        int[] weekDays = { 1, 2, 3, 4, 5, 6, 7 };
        
        for (int d = 0; d < weekDays.length; d++) {
            daySb.append("'" + days[weekDays[d]].substring(0, 1).
                    toUpperCase(oc.getLocale()) + "'");
            
            if (d < weekDays.length - 1) {
                daySb.append(",");
            }
        }
        
        String todayText =
            LocaleUtil.format("cm.label.Today", oc.getMessageBundle());
        
        // Creates a popup object named compound id plus "Calendar"; getOpenCalendarJSFunction
        // refers to it by that same name.
        String jsSnippets = "var " + getCompoundId() + "Calendar = new CalendarPopup();\n" +
            getCompoundId() + "Calendar.setReturnFunction(\"setMultipleValues" +
            getCompoundId() + "\");" +
            getCompoundId() + "Calendar.setMonthNames(" + monthSb + ");\n" +
            getCompoundId() + "Calendar.setDayHeaders(" + daySb + ");\n" +
            getCompoundId() + "Calendar.setWeekStartDay(" +
            (cal.getFirstDayOfWeek() - 1) + ");\n" +
            getCompoundId() + "Calendar.setTodayText('" + todayText + "');";
        
        javaScript = new OJavaScript();
        
        // Added as a child before the function and snippet are attached; localRender renders it
        // ahead of the selects.
        addAndInitChild(oc, javaScript);
        
        javaScript.addFunction(function);
        javaScript.addScript(jsSnippets);
    }
    
    /**
     * Returns the actual number of days in the month.
     * @param year
     * @param month
     * @return
     */
    private int getDaysOfMonth(int year, int month) {
        // Avoid the leftover day rolling the date into the next month
        tmpCal.set(Calendar.DAY_OF_MONTH, 1);
        // For month 1 (February) this returns 28 or 29 according to whether the year is a leap
        // year.
        tmpCal.set(Calendar.YEAR, year);
        tmpCal.set(Calendar.MONTH, month);
        return tmpCal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Updates the dayOfMonthSelect.
     *  Takes care of December/November/February and leap years.
     *  Input param month is 0-based.
     */
    private void updateDayOptions(int year, int month) {
        // Clears and refills the options, so the list always has exactly the month's day count,
        // for example 30 for month 3 (April).
        int noOfDays = getDaysOfMonth(year, month);
        dayOfMonthSelect.clearOptions();
        for (int d = 1; d <= noOfDays; d++) {
            dayOfMonthSelect.addOption(""+d, ""+d);
        }
    }

    /**
     * Turns the 12 hour format on if the locale's date/time pattern
     * contains an AM/PM marker, and off otherwise.
     * 
     * @param locale
     */
    public void configureFromLocale(Locale locale) {
    	
        // Uses the medium date-time pattern for the locale, and changes the setting only when the
        // formatter exposes a SimpleDateFormat pattern.
        DateFormat dateFormatter =
        	DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        
        if (dateFormatter instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) dateFormatter).toPattern();
            
            // In SimpleDateFormat patterns the letter "a" is the AM/PM marker, so its presence
            // selects 12-hour mode.
            if (pattern.indexOf("a") >= 0) {
                setShow12HourFormat(true);
            } else {
                setShow12HourFormat(false);
            }
        }
    }

    /**
     * Reads the current Day, Month, Year, Hour, Minute and Second from the
     * OSelect widgets and compares it to the stored date from <code>cal</code>.
     * If any shown date/time value has changed, <code>_dirty</code> is set
     * true and <code>cal</code> will be updated.
     */
    @Override
    public void postDecode(OrchidContext oc) {
    	// Works on a clone so that cal only changes at the end, and only if the dirty flag is set.
    	Calendar decodedCalendar = (Calendar) cal.clone();
        try {
            // Each field sits in its own try block: a missing or non-numeric selection skips just
            // that field and leaves the value from cal in place.
            int newYear = Integer.parseInt(yearSelect.getSelectedValue());
            
            if (setFieldIfChanged(decodedCalendar, Calendar.YEAR, newYear)) {
            	if (showYear) {
                    setDirty(true);
            	}
            }
        } catch (Exception e) {}
        
        try
        {
            int newMonth = Integer.parseInt(monthSelect.getSelectedValue());
            // Shifts by the month difference instead of setting the field; for example, from month
            // 0 to month 2 adds 2. The difference is always within -11 to 11 for values 0 to 11,
            // so the year does not change.
            int ammountToAdd = newMonth - decodedCalendar.get(Calendar.MONTH);
            
            if (ammountToAdd != 0) {
            	// Calendar.add keeps the day within the new month, so the 31st moved to a 30-day
            	// month becomes the 30th.
            	decodedCalendar.add(Calendar.MONTH, ammountToAdd);
            	
            	if (showMonth) {
                    setDirty(true);
            	}
            }
        }
        catch (Exception e) {}
        
        try {
            int newDay = Integer.parseInt(dayOfMonthSelect.getSelectedValue());

            // Clamps a day that the chosen month lacks; for example, 31 with month 3 (April)
            // becomes 30.
            if (newDay > decodedCalendar.getActualMaximum(
                Calendar.DAY_OF_MONTH)) {
                // Important! Make sure year, month have been updated _before_
                // this.
                // If no changes have been made, they will be unchanged.
                newDay = decodedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            
            if (setFieldIfChanged(decodedCalendar, Calendar.DAY_OF_MONTH, newDay)) {
            	if (showDay) {
                    setDirty(true);
            	}
            }            
        }
        catch (Exception e) {}

        // Only one hour representation is read, chosen by the current 12-hour setting, so the
        // other hour select's value is ignored.
        if (!show12HourFormat) {
            try {
                int newHourOfDay = Integer.parseInt(hourOfDaySelect.getSelectedValue());
                
                if (setFieldIfChanged(decodedCalendar, Calendar.HOUR_OF_DAY, newHourOfDay)) {
                	if (showHour) {
                        setDirty(true);
                	}
                }
            }
            catch (Exception e) {}
        } else {
            try {
                int newHour = Integer.parseInt(hourSelect.getSelectedValue());
                
                if (newHour == 12) {
                    // Why 0? Have a look at java.util.Calendar.HOUR
                    newHour = 0;
                }
                
                // Calendar.HOUR runs 0 to 11, so the displayed 12 maps to 0; combined with AM_PM 1
                // this gives noon.
                if (setFieldIfChanged(decodedCalendar, Calendar.HOUR, newHour)) {
                	if (showHour) {
                        setDirty(true);
                	}
                }
            } catch (Exception e) {}
            
            try {
                int newAmPm = Integer.parseInt(amPmSelect.getSelectedValue());
                
                // AM/PM changes count as hour changes and mark the widget dirty only when showHour
                // is set.
                if (setFieldIfChanged(decodedCalendar, Calendar.AM_PM, newAmPm)) {
                	if (showHour) {
                        setDirty(true);
                	}
                }
            } catch (Exception e) {}
        }
        
        try {
        	int newMinute = Integer.parseInt(minuteSelect.getSelectedValue());
        	if (setFieldIfChanged(decodedCalendar, Calendar.MINUTE, newMinute)) {
            	if (showMinute) {
                    setDirty(true);
            	}
            }            
        } catch (Exception e) {}
        
        try {
            int newSecond = Integer.parseInt(secondSelect.getSelectedValue());
            
            if (setFieldIfChanged(decodedCalendar, Calendar.SECOND, newSecond)) {
            	if (showSecond){
                    setDirty(true);
            	}
            }
        }
        catch (Exception e) {}
        
        // Fields that changed while hidden are still in the clone, but they reach cal only if some
        // shown field also changed. Because _dirty is not cleared here, a flag left from an
        // earlier unconsumed change also triggers the copy.
        if (isDirty()) {
        	// Copies only the instant into the existing cal object, so callers holding that
        	// reference see the new value.
        	cal.setTimeInMillis(decodedCalendar.getTimeInMillis());
        }
    }
    
    /**
     * Returns whether the field was actually written. Equal values leave the calendar alone, so
     * unchanged selects never mark the widget dirty.
     */
    private boolean setFieldIfChanged(Calendar cal, int calendarProperty, int value) {
    	if (value != cal.get(calendarProperty)) {
        	cal.set(calendarProperty, value);
    		return true;
    	}
    	return false;
    }
    
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Must be called after initSelf, since the selects are created there. Disabling also hides the
     * calendar link in renderCalendarLink.
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        yearSelect.setEnabled(isEnabled);
        monthSelect.setEnabled(isEnabled);
        dayOfMonthSelect.setEnabled(isEnabled);
        hourSelect.setEnabled(isEnabled);
        hourOfDaySelect.setEnabled(isEnabled);
        amPmSelect.setEnabled(isEnabled);
        minuteSelect.setEnabled(isEnabled);
        secondSelect.setEnabled(isEnabled);
    }
    
    /**
     * @return The stored date. NB! <code>postDecode</code> must be run before
     * retrieving the stored date value.
     */
    public Calendar getCalendar() {
        return cal;
    }

    /**
     * Overwrite the stored date.
     * @param update The new date.
     */
    public void setCalendar(Calendar update) { 
        // Replaces the reference instead of copying into the old object; clearing the flag means
        // this update is not reported by consumeUpdate.
        cal = update; 
        setDirty(false);
    }

    /** <code>_dirty</code> is set true if any of the date/time values have
     * changed during <code>postDecode</code>, i.e. by the user.
     * @return True if <code>cal</code> has been updated in <code>postDecode</code>
     * and false if no changes have been made
     * or a new date has been set using <code>setCalendar(Calendar update)</code>
     */
    public boolean isDirty() { return _dirty; }

    public void setDirty(boolean dirty) {
    	_dirty = dirty;
    }

    /**
     * Checks if <code>cal</code> has been updated by the user. If the
     * return value is null, no update has been made. If the return value is
     * non-null, <code>cal</code> has been updated in <code>postDecode</code>.
     * Calling this method resets the dirty flag.
     * The code below is the preferable way of getting the updated date from
     * a parent component.
     * <pre>
     * OCalendarSelect ocal = ...;
     * Calendar newCal;
     * ocal.postDecode(oc);
     * if ((newCal = ocal.consumeUpdate()) != null)
     * {
     *    // new date! operation
     * }
     * else
     * {
     *    // no date change in child
     * }
     * </pre>
     * @return The updated Calendar if any date/time values in the child
     * component (an instance of this class) have been changed by the user.
     * A null value is returned if no update has been made.
     */
    public Calendar consumeUpdate() {
	// A second call after a consumed change returns null until postDecode marks a new change.
	if (isDirty()) {
	    setDirty(false);
	    return cal;
	}

	return null;
    }

    public boolean getHorizontalLayout() {
    	return horizontalLayout;
    }
    
    public void setHorizontalLayout(boolean horizontalLayout) {
    	this.horizontalLayout = horizontalLayout;
    }
    
    public boolean getShowDate()  {
        // True if any one of the three date parts is shown.
        return showYear | showMonth | showDay;
    }
    
    /**
     * Sets all three date flags at once, overriding earlier per-field settings.
     */
    public void setShowDate(boolean showDate) {
        showYear = showDate;
        showMonth = showDate;
        showDay = showDate;
    }
    
    public boolean getShowYear()  {
        return showYear;
    }
    
    public void setShowYear(boolean showYear) {
        this.showYear = showYear;
    }
    
    public boolean getShowMonth()  {
        return showMonth;
    }
    
    public void setShowMonth(boolean showMonth) {
        this.showMonth = showMonth;
    }
    
    public boolean getShowDay()  {
        return showDay;
    }
    
    public void setShowDay(boolean showDay) {
        this.showDay = showDay;
    }
    
    public boolean getShowTime()  {
    	// True if any one of the three time parts is shown.
    	return showHour | showMinute | showSecond;
    }
    
    /**
     * Sets hour, minute and second together; the AM/PM select follows showHour.
     */
    public void setShowTime(boolean showTime) {
        showHour = showTime;
        showMinute = showTime;
        showSecond = showTime;
    }
    
    public boolean getShowHour()  {
        return showHour;
    }
    
    public void setShowHour(boolean showHour) {
        this.showHour = showHour;
    }
    
    public boolean getShowMinute()  {
        return showMinute;
    }
    
    public void setShowMinute(boolean showMinute) {
        this.showMinute = showMinute;
    }
    
    public boolean getShowSecond()  {
        return showSecond;
    }
    
    public void setShowSecond(boolean showSecond) {
        this.showSecond = showSecond;
    }
    
    public boolean getShow12HourFormat()  {
        return show12HourFormat;
    }
    
    public void setShow12HourFormat(boolean show12HourFormat) {
        this.show12HourFormat = show12HourFormat;
    }

    public int getStartYear() {
        return startYear;
    }

    /**
     * Used only when both bounds are set (greater than -1) and startYear is not after endYear;
     * otherwise preRender falls back to five years either side.
     */
    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }

    public int getEndYear() {
        return endYear;
    }

    public void setEndYear(int endYear) {
        this.endYear = endYear;
    }
    
    /** {@inheritDoc} */
    @Override
    public void preRender(OrchidContext oc) {
    	// All three are read before any select is rebuilt, so the selections reflect the stored
    	// date.
    	int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        yearSelect.clearOptions();

        // With no valid range, a stored year of 2000 gives options 1995 to 2005, eleven in all.
        if (startYear > -1 && endYear > -1 && startYear <= endYear) {
            for (int y = startYear; y <= endYear; y++) {
                yearSelect.addOption("" + y, "" + y);
            }
        } else {
            for (int y = year - 5; y <= year + 5; y++) {
                yearSelect.addOption("" + y, "" + y);
            }
        }

        yearSelect.setSelectedValue(""+year);
        monthSelect.setSelectedValue(""+month);

        // Check how many days there are in this month and update accordingly
        // by asking the internal Calendar-object
        updateDayOptions(year, month);
        // Set after updateDayOptions so that the option for the stored day exists in the rebuilt
        // list.
        dayOfMonthSelect.setSelectedValue(""+day);
        
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        int hour = cal.get(Calendar.HOUR);
        int amPm = cal.get(Calendar.AM_PM);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        
        if (showHour) {
            // Calendar.HOUR gives 0 for midnight and noon, while the 12-hour select offers 1 to
            // 12, so 0 is shown as 12.
            if (hour == 0) {
                hour = 12;
            }
            
            hourSelect.setSelectedValue(""+hour);
            amPmSelect.setSelectedValue(""+amPm);
            // All three hour selects are set, so switching between 12- and 24-hour mode shows a
            // consistent hour.
            hourOfDaySelect.setSelectedValue(""+hourOfDay);
        } else {
            hourSelect.setSelectedValue("0");
            amPmSelect.setSelectedValue("0");
            hourOfDaySelect.setSelectedValue("0");
        }
        
        if (showMinute) {
            minuteSelect.setSelectedValue(""+minute);
        } else {
            minuteSelect.setSelectedValue("0");
        }
        
        if (showSecond) {
            secondSelect.setSelectedValue(""+second);
        } else {
            secondSelect.setSelectedValue("0");
        }
    }

    /**
     * Renders the component, depending on if the inner select elements
     * will be displayed in one row (true) or as rows (false).
     */
    @Override
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException {
    	Device device = oc.getDevice();
    	
        // Rendered first, so the popup object and return function exist on the page before the
        // link that uses them.
        javaScript.render(oc);
        
        // Horizontal puts date, spacer, time and link in one run; the stacked layout puts date and
        // link in one div and time in a second div below it.
        if (horizontalLayout) {
            renderDate(oc);
            
            device.println("&nbsp;&nbsp;");
            
            renderTime(oc);
            
            renderCalendarLink(oc);
        } else {
            device.println("<div>");
            
            renderDate(oc);
            
            renderCalendarLink(oc);
            
            device.println("</div>");
            device.println("<div style='margin-top: 4px;'>");
            
            renderTime(oc);
                        
            device.println("</div>");
        }
    }

    private void renderDate(OrchidContext oc)
    	throws OrchidException, IOException {
        // The centered class is applied to the date selects only in the stacked layout.
        if (!horizontalLayout) {
        	yearSelect.setStylesheetClass("centered");
        	monthSelect.setStylesheetClass("centered");
        	dayOfMonthSelect.setStylesheetClass("centered");
        }
        
        if (getShowDate()) {
            if (showYear) {
                yearSelect.render(oc);
            }

            if (showMonth) {
                monthSelect.render(oc);
            }

            if (showDay) {
                dayOfMonthSelect.render(oc);
            }
        }
    }

    private void renderCalendarLink(OrchidContext oc)
    	throws OrchidException, IOException {
    	Device device = oc.getDevice();

    	// The link appears only when the widget is enabled and showCalendar is set. Its name and
    	// id are the compound id, which the popup call also passes.
    	if (isEnabled && showCalendar) {
            device.print("<a href='#' onclick='" +
                getOpenCalendarJSFunction() +
                "; return false;' name='" + getCompoundId() +
                "' id='" + getCompoundId() + "'>");

            device.print("<img src='" + oc.getPathHandler().getImageDirPath() +
                "/icons/calendar.png" + "'");

            device.print(" alt='");
            device.printLocalized("cm.label.ShowCalendar");
            device.print("' class='centered' />");
            device.println("</a>");
        }
    }

    private void renderTime(OrchidContext oc)
    	throws OrchidException, IOException {
    	Device device = oc.getDevice();
    	
        if (getShowTime()) {
        	if (showHour) {
                if (show12HourFormat) {
                    hourSelect.render(oc);
                    amPmSelect.render(oc);
                } else {
                    hourOfDaySelect.render(oc);
                }

                // A colon follows the hour only when a minute or second select comes after it.
                if (showMinute | showSecond) {
                    device.print(": ");
                }
        	}
            
            if (showMinute) {
                minuteSelect.render(oc);
                
                // A colon follows the minute only when a second select comes after it.
                if (showSecond) {
                    device.print(": ");
                }
            }
            
            if (showSecond) {
                secondSelect.render(oc);
            }
        }
    }

    private String getOpenCalendarJSFunction() throws OrchidException {
        // Builds a call of the form openCalendar(idCalendar, "id", year, month, day), where each
        // date argument is the select's client-side value expression when that select is shown.
        String function = "openCalendar(" + getCompoundId() + "Calendar, \"" +
            getCompoundId() + "\", ";
        
        if (showYear) {
            function = function + yearSelect.getJSValue();
        } else {
            // With the year select hidden, the year is passed as the full year.
            function = function + cal.get(Calendar.YEAR);
        }
        
        function = function + ", ";
        
        if (showMonth) {
            function = function + monthSelect.getJSValue();
        } else {
            // With the month select hidden, the 0-based month from cal is passed as a literal.
            function = function + cal.get(Calendar.MONTH);
        }
        
        function = function + ", ";
        
        if (showDay) {
            function = function + dayOfMonthSelect.getJSValue();
        } else {
            // With the day select hidden, the stored day of the month is passed as a literal.
            function = function + cal.get(Calendar.DAY_OF_MONTH);
        }
        
        function = function + ")";
        
        return function;
    }

    public boolean isShowCalendar() {
        return showCalendar;
    }

    public void setShowCalendar(boolean showCalendar) {
        this.showCalendar = showCalendar;
    }

	@Override
	public String[] getJSScriptDependencies() {
		// Declares the script that must be on the page for CalendarPopup, openCalendar and
		// sendForm, which the generated JavaScript calls.
		return new String[] { "script/dorvavia-ui.js" };
	}
}
