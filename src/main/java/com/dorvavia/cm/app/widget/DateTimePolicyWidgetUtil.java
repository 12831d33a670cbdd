/*
 * Reads a date-time policy's display parameters once and keeps them in final fields that the
 * date-time widgets read through plain getters. Each value comes from PolicyUtil, with the second
 * argument as the fallback default.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.policy.DateTimePolicy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Utils for DateTimePolicy parameters.
 * 
 * Sharing this code between {@link ODateTimeWidget} and {@link ODateTimeClientWidget}
 *
 */
@PublicApi
public class DateTimePolicyWidgetUtil {
    private final boolean showYear;
    private final boolean showMonth;
    private final boolean showDay;
    private final boolean showHour;
    private final boolean showMinute;
    private final boolean showSecond;
    private final boolean show12HourFormat;

    private final int startYear;
    private final int endYear;

    private final boolean horizontalLayout; 
    
    /**
     * Every parameter is read here, so later changes to the policy's parameters do not reach an
     * existing instance; build a new one to pick them up.
     */
    public DateTimePolicyWidgetUtil(DateTimePolicy policy) {
        // Year, month and day, and below hour and minute, default to shown.
        showYear = PolicyUtil.getParameterAsBoolean("showYear", true, policy);
        showMonth = PolicyUtil.getParameterAsBoolean("showMonth", true, policy);
        showDay = PolicyUtil.getParameterAsBoolean("showDay", true, policy);

        showHour = PolicyUtil.getParameterAsBoolean("showHour", true, policy);
        showMinute = PolicyUtil.getParameterAsBoolean("showMinute", true, policy);
        // Seconds and the 12-hour clock stay off unless the policy turns them on.
        showSecond = PolicyUtil
                .getParameterAsBoolean("showSecond", false, policy);
        show12HourFormat = PolicyUtil.getParameterAsBoolean("show12HourFormat",
                false, policy);

        // Both year bounds fall back to -1. The numbers are stored exactly as returned, with no
        // check that startYear is before endYear.
        startYear = PolicyUtil.getParameterAsInt("startYear", -1, policy);
        endYear = PolicyUtil.getParameterAsInt("endYear", -1, policy);

        // Layout defaults to non-horizontal.
        horizontalLayout = PolicyUtil.getParameterAsBoolean("horizontalLayout",
                false, policy);

    }

    public boolean getShowYear() {
        return showYear;
    }

    public boolean getShowMonth() {
        return showMonth;
    }

    public boolean getShowDay() {
        return showDay;
    }

    public boolean getShowHour() {
        return showHour;
    }

    public boolean getShowMinute() {
        return showMinute;
    }

    public boolean getShowSecond() {
        return showSecond;
    }

    public boolean getShow12HourFormat() {
        return show12HourFormat;
    }

    public int getStartYear() {
        return startYear;
    }

    public int getEndYear() {
        return endYear;
    }

    public boolean getHorizontalLayout() {
        return horizontalLayout;
    }
}
