/*
 * Read-only view of a single point in time, exposed as milliseconds, Date, Calendar and strings
 * formatted with user, default or caller-given patterns.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Calendar;
import java.util.Date;

@PublicApi
public interface DateTimeModelTypeDescription {

    public long getTimeMillis();

    public abstract Date getDate();

    public abstract String getUserFormattedTimeString();

    public abstract String getDefaultFormattedTimeString();

    public abstract String getFormattedTimeString(String format);

    public Calendar getCalendar();

}
