package com.dorvavia.statistics.time;

import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A time unit, plus a count n for FREE_SECONDS and FREE_MINUTES, and a Calendar whose time zone
 * and first day of week decide where intervals begin. It maps points in time to interval starts
 * and steps between those starts.
 */
@PublicApi
public class TimeResolution implements Serializable {

    static final long serialVersionUID = -2459928340390955671L;

    //time resolution constants

    public static final int SECOND = 1;
    /**
     * These codes are written by write(), accepted as numbers by createTimeResolution and compared
     * by subtraction in compareTo. Changing a value changes stored data and sort order. The order
     * is by code, not by length: MINUTE (2) sorts before FREE_SECONDS (3).
     */
    public static final int FREE_SECONDS = 3;
    public static final int MINUTE = 2;
    public static final int FREE_MINUTES = 4;   //two-min buckets for example
    public static final int HOUR = 6;
    public static final int DAY = 8;   //calendar date
    public static final int WEEK = 10;  //calendar weeks
    public static final int MONTH = 12;
    public static final int YEAR = 16;
    public static final int FOREVER = 100;


    /**
     * Keys are exactly the constant names, matched case-sensitively by parseResolutionName.
     * getAllResolutionNames returns them in Hashtable order, which is unspecified.
     */
    private static final Hashtable<String, Integer> nameToResolution  = new Hashtable<String, Integer>();
    static {
        nameToResolution.put("SECOND", new Integer(SECOND));
        nameToResolution.put("FREE_SECONDS", new Integer(FREE_SECONDS));
        nameToResolution.put("MINUTE", new Integer(MINUTE));
        nameToResolution.put("FREE_MINUTES", new Integer(FREE_MINUTES));
        nameToResolution.put("HOUR", new Integer(HOUR));
        nameToResolution.put("DAY", new Integer(DAY));
        nameToResolution.put("MONTH", new Integer(MONTH));
        nameToResolution.put("WEEK", new Integer(WEEK));
        nameToResolution.put("YEAR", new Integer(YEAR));
        nameToResolution.put("FOREVER", new Integer(FOREVER));
    }

    private int resolution; //as defined by above constants
    private int n;   //the "n" part in "n times unit". -1 if not applicable.
    private Calendar calendar;

    /**
     * Values are stored unchecked, so any int is accepted as resolution. getStartTime and
     * getDeltaStartTime clone the calendar, so those methods need it non-null.
     */
    public TimeResolution (int resolution, int n, Calendar calendar) {
        this.resolution=resolution;
        this.n=n;
        this.calendar = calendar;
    }

    /** Creates a TimeResolution with n=-1 */
    public TimeResolution (int resolution, Calendar calendar) {
        this(resolution, -1, calendar);
    }

    /** Creates a TimeResolution with n=-1 and the platform default TZ */
    public TimeResolution (int resolution) {
        this(resolution, TimeUtil.getPlatformDefaultCalendar());
    }

    /** Create a TimeResolution with the platform default TZ */
    public TimeResolution (int resolution, int n) {
        this(resolution, n, TimeUtil.getPlatformDefaultCalendar());
    }


    /**
     * Returns -1 for an unknown name. A null name throws NullPointerException from Hashtable.
     */
    public static int parseResolutionName (String name) {
        Integer i = nameToResolution.get(name);
        if (i == null) return -1;
        return i.intValue();
    }

    /** Can handle both unit names, such as FREE_MINUTES, and integers, such as 4. Parameter n,
     * if specified, is added by a comma as in FREE_MINUTES,5 .  */
    public static TimeResolution createTimeResolution (String spec, Calendar calendar) {
        // Splits at the first comma only: "FREE_MINUTES,5" gives code 4 with n=5, and "4" gives
        // code 4 with n=-1. A leading comma is not a separator. An empty or non-numeric parameter,
        // as in "FREE_MINUTES,", throws IllegalArgumentException.
        int commaIndex = spec.indexOf(",");
        int res = -1;
        int n = -1;
        String idStr, paramStr;
        if (commaIndex > 0) {
            idStr = spec.substring(0, commaIndex);
            paramStr = spec.substring(commaIndex+1);
        } else {
            idStr = spec;
            paramStr = null;
        }
        if (paramStr != null) {
            try {
                n = Integer.parseInt(paramStr);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid param " + paramStr);
            }
        }
        try {
            // Numeric ids win and are not checked against the constants, so "7" yields resolution
            // 7. Names are tried only when the id is not a number.
            res = Integer.parseInt(idStr);
        } catch (NumberFormatException e) {
            res = parseResolutionName(idStr);
            if (res < 0) throw new IllegalArgumentException("No time resolution named " + idStr);
        }
        return new TimeResolution(res, n, calendar);
    }

    public int getResolution() {
        return resolution;
    }


    public int getResolutionParam() {
        return n;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Ignores the calendar, and ignores n except for FREE_MINUTES and FREE_SECONDS. hashCode
     * follows the same rule, so equal objects hash alike.
     */
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof TimeResolution) {
            TimeResolution other = (TimeResolution)obj;
            if (resolution != other.resolution) return false;
            if (resolution == FREE_MINUTES && n != other.n) return false;
            if (resolution == FREE_SECONDS && n != other.n) return false;
            return true;
        }
        return false;
    }

    /** Compares first the resolution, then the integer parameter. */
    public int compareTo (Object obj) {
        TimeResolution other = (TimeResolution)obj;
        // A non-TimeResolution argument gives a ClassCastException. TimeSelection.covers uses the
        // sign of this result to decide which resolution is finer.
        int d = resolution - other.resolution;
        if (d != 0) return d;
        if (resolution != FREE_MINUTES &&
                resolution != FREE_SECONDS) return 0;
        return n - other.n;
    }

    public int hashCode() {
        // might also use hash code of calendar here
        if (resolution != FREE_MINUTES &&
                resolution != FREE_SECONDS) return 117*resolution;
        // Example: FREE_MINUTES with n=5 hashes to 117*4+5 = 473.
        return 117*resolution + n;
    }

    /** Get the start of applicable time aggregation interval, according to the time resolution,
     * for the given point in time.
     */
    public long getStartTime(long time) {
        // Works on a clone so the shared calendar is not moved. Day, week and month boundaries
        // follow the calendar's time zone.
        Calendar calendar = (Calendar)this.calendar.clone();
        calendar.setTime(new Date(time));
        if (resolution == SECOND) {
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            // Seconds are kept for SECOND and FREE_SECONDS. Every other resolution starts on a
            // whole minute, so the later branches only clear coarser fields.
            if (resolution != FREE_SECONDS) {
                calendar.set(Calendar.SECOND, 0);
            }
            calendar.set(Calendar.MILLISECOND, 0);
            {
                if (resolution == FREE_SECONDS) {
                    int seconds = n;
                    // An n of zero or below counts as 1, which also avoids division by zero.
                    // Buckets restart at each minute: with n=15, second 47 rounds to 45; with
                    // n=25, starts are at 0, 25 and 50.
                    if (n <= 0) seconds = 1;
                    int f = calendar.get(Calendar.SECOND);
                    f = f / seconds;
                    f = f * seconds;
                    calendar.set(Calendar.SECOND, f);
                }
                else if (resolution == MINUTE) {
                    calendar.set(Calendar.SECOND, 0);
                } else if (resolution == FREE_MINUTES) {
                    // Same rounding within the hour: with n=15, minute 52 rounds to 45.
                    int minutes = n;
                    if (n <= 0) minutes = 1;
                    int f = calendar.get(Calendar.MINUTE);
                    f = f / minutes;
                    f = f * minutes;
                    calendar.set(Calendar.MINUTE, f);

                } else if (resolution == HOUR) {
                    calendar.set(Calendar.MINUTE, 0);
                } else if (resolution == DAY) {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                } else if (resolution == WEEK) {
                    // Moves to the calendar's first day of week inside the current week, so week
                    // starts depend on the calendar's locale settings.
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                } else if (resolution == MONTH) {
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                } else if (resolution == YEAR) {
                    calendar.set(Calendar.DAY_OF_YEAR, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                } else if (resolution == FOREVER) {
                    // Every time maps to the same start, 1 January of year 1, so FOREVER has a
                    // single bucket.
                    calendar.set(Calendar.YEAR, 1);
                    calendar.set(Calendar.DAY_OF_YEAR, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                }
            }
        }
        return calendar.getTime().getTime();
    }


    /** Return the time of the TimeSelection(this,x) for x=time+delta */
    public long getDeltaStartTime (long time, int delta) {
        // The time is not aligned first, so the result is a bucket start only if the given time is
        // one. Calendar.add keeps wall-clock fields, so a DAY step across a daylight-saving change
        // spans 23 or 25 hours.
        Calendar calendar = (Calendar)this.calendar.clone();
        calendar.setTime(new Date(time));
        if (resolution == SECOND) {
            calendar.add(Calendar.SECOND, delta);
        } else if (resolution == FREE_SECONDS) {
            int seconds = n;
            if (n <= 0) seconds = 1;
            // Same fallback to 1 as getStartTime, so stepping and rounding use the same bucket
            // width.
            calendar.add(Calendar.SECOND, seconds*delta);
        }
        else if (resolution == MINUTE) {
            calendar.add(Calendar.MINUTE, delta);
        } else if (resolution == FREE_MINUTES) {
            int minutes = n;
            if (n <= 0) minutes = 1;
            calendar.add(Calendar.MINUTE, minutes*delta);
        } else if (resolution == HOUR) {
            calendar.add(Calendar.HOUR, delta);
        } else if (resolution == DAY) {
            calendar.add(Calendar.DATE, delta);
        } else if (resolution == WEEK) {
            // Adding WEEK_OF_MONTH moves whole weeks, 7 days per unit, across month ends.
            calendar.add(Calendar.WEEK_OF_MONTH, delta);
        } else if (resolution == MONTH) {
            calendar.add(Calendar.MONTH, delta);
        } else if (resolution == YEAR) {
            calendar.add(Calendar.YEAR, delta);
        } else if (resolution == FOREVER) {
            // delta is ignored here: both next and previous give year 9999 with the other fields
            // kept.
            calendar.set(Calendar.YEAR, 9999);  //--it's short after 9999 but we don't know for sure how many years after 9999...
        }
        return calendar.getTime().getTime();
    }


    /** Return the time of the TimeSelection(this,x) which preceeds TimeSelection(this,startTime) */
    public long getPreviousStartTime (long startTime) {
        return getDeltaStartTime(startTime, -1);
    }




    /** Return the time of the TimeSelection(this,x) which follows TimeSelection(this,startTime) */
    public long getNextStartTime (long startTime) {
        return getDeltaStartTime(startTime, 1);
    }

    public TimeSelection createSelection (long time) {
        return new TimeSelection (this, getStartTime(time));
    }

    /** Create a time selection that ends on the given point in time (millis), partial, that
     * is, the last interval may be cut off.
     */
    public TimeSelection createUpToSelection (long time) {
        // upToTime is the given time itself and is exclusive. For HOUR at 10:20, the selection
        // runs from 10:00 up to but not including 10:20.
        return new TimeSelection (this, getStartTime(time), time);
    }

    public String toString() {
        return getResolutionName();
    }

    public static String timeToString(long time) {
        return new Date(time).toString();
    }


    /** Return the next time resolution "down" in a hierarchy from this, or null if
     * none exists.
     */
    public TimeResolution getLower() {
        // Lower resolutions are created with n=-1 and share this calendar object. FREE_MINUTES
        // drops straight to SECOND.
        if (resolution == SECOND ||
                resolution == FREE_SECONDS) return null;
        else if (resolution == MINUTE) return new TimeResolution(SECOND, calendar);
        else if (resolution == FREE_MINUTES) return new TimeResolution(SECOND, calendar);
        else if (resolution == HOUR) return new TimeResolution(MINUTE, calendar);
        else if (resolution == DAY) return new TimeResolution(HOUR, calendar);
        else if (resolution == WEEK) return new TimeResolution(DAY, calendar);
        else if (resolution == MONTH) return new TimeResolution(DAY, calendar);
        else if (resolution == YEAR) return new TimeResolution(MONTH, calendar);
        else if (resolution == FOREVER) return new TimeResolution(YEAR, calendar);
        return null;
    }

    /** Return the next time resolution "up" in a hierarchy from this, or null if
     * none exists.
     */
    public TimeResolution getHigher() {
        // Not the reverse of getLower: WEEK goes up to YEAR and DAY to MONTH, since weeks do not
        // nest in months. The FREE kinds go up to the fixed unit.
        if (resolution == SECOND ||
                resolution == FREE_SECONDS) return new TimeResolution(MINUTE, calendar);
        else if (resolution == MINUTE) return new TimeResolution(HOUR, calendar);
        else if (resolution == FREE_MINUTES) return new TimeResolution(HOUR, calendar);
        else if (resolution == HOUR) return new TimeResolution(DAY, calendar);
        else if (resolution == DAY) return new TimeResolution(MONTH, calendar);   //very optional to add weekly since a week is < month
        else if (resolution == WEEK) return new TimeResolution(YEAR, calendar);
        else if (resolution == MONTH) return new TimeResolution(YEAR, calendar);
        else if (resolution == YEAR) return new TimeResolution(FOREVER, calendar);
        else if (resolution == FOREVER) return null;
        return null;
    }


    public String getResolutionName() {
        // FREE kinds yield names like "FREE_MINUTES,5", and unknown codes yield names like "7,-1".
        // createTimeResolution accepts both forms back.
        String name = getResolutionName(resolution);
        if (resolution == FREE_MINUTES) {
            name = "FREE_MINUTES" + "," + n;
        }
        if (resolution == FREE_SECONDS) {
            name = "FREE_SECONDS" + "," + n;
        }
        if (name == null) {
            name = String.valueOf(resolution) + "," + String.valueOf(n);
        }
        return name;
    }


    /** Returns a name for the resolution constant, not including the resolution parameter
     * for resolutions with an embedded parameter such as FREE_MINUTES .
     */
    public static String getResolutionName(int resolution) {
        if (resolution == SECOND) return "SECOND";
        if (resolution == FREE_SECONDS) return "FREE_SECONDS";
        else if (resolution == MINUTE) return "MINUTE";
        else if (resolution == FREE_MINUTES) return "FREE_MINUTES";
        else if (resolution == HOUR) return "HOUR";
        else if (resolution == DAY) return "DAY";
        else if (resolution == WEEK) return "WEEK";
        else if (resolution == MONTH) return "MONTH";
        else if (resolution == YEAR) return "YEAR";
        else if (resolution == FOREVER) return "FOREVER";
        else return null;
    }


    /** Translate a resolution name (as returned by getResolutionName) to a
     * localized resolution name, looked up in the bundle under the key
     * "statistics." followed by the resolution name. Falls back to the given name.
     */
    public static String getLocalResolutionName(ResourceBundle bundle, String resolutionName) {
        // Catching Exception covers a missing key and also a null bundle; both fall back to the
        // plain name.
        try {
            return bundle.getString("statistics." + resolutionName);
        } catch (Exception e) {
            return resolutionName;
        }
    }

    public String getLocalResolutionName(ResourceBundle bundle) {
        return getLocalResolutionName(bundle, getResolutionName());
    }


    /** A date format for the parts within one interval of this resolution. So if the
     * timeresolution is MONTH, return a format that formats only the day of month. */
    public SimpleDateFormat getMinimalDateFormat(Locale locale) {
        SimpleDateFormat df = null;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (resolution == YEAR) {
            df = new SimpleDateFormat("MMMM", locale);
        } else if (resolution == MONTH) {
            df = new SimpleDateFormat("dd", locale);
        } else if (resolution == WEEK) {
            df = new SimpleDateFormat("EEEE", locale);
        } else if (resolution == DAY) {
            df = new SimpleDateFormat("HH:00", locale);
        } else if (resolution == HOUR) {
            df = new SimpleDateFormat("HH:mm", locale);
        } else {
            // MINUTE and FREE_MINUTES get SECOND's time-only pattern "HH:mm.ss". SECOND and
            // FREE_SECONDS have no lower resolution and use their own time-only pattern.
            TimeResolution lower = getLower();
            df = (lower != null ? lower : this).getDateFormat(locale,false,false,false);
        }
        return df;
    }

    /** Format a java Date given this TimeResolution as a period interval.
     * For example, if the date is 2005-02-01 01:00 and the resolution is DAY,
     * the formatted string might be "1 Feb 2005" and if the resolution
     * was WEEK, the string might be "31 Jan-6 Feb".
     */
    public String formatDateAsPeriod(Locale locale, Date date) {
        String str = null;
        if (locale == null) {
            locale = Locale.getDefault();
        }

        str = date.toString();

        String fm;
        SimpleDateFormat df;

        // Expects date to be a week start. The end is the next week start minus one day, so 31 Jan
        // gives "31 Jan-6 Feb".
        if (resolution == WEEK) {
            df = new SimpleDateFormat("d MMM", locale);
            df.setTimeZone(calendar.getTimeZone());
            str = df.format(date);
            str += "-";
            Calendar end = Calendar.getInstance(locale);
            end.setTime(new Date(getNextStartTime(date.getTime())));
            end.add(Calendar.DAY_OF_YEAR, -1);   //send us back to last day of the week
            str += df.format(end.getTime());
        } else {
            if (resolution == DAY) {
                fm = "d MMM yyyy";
            }
            else if (resolution == HOUR) {
                fm = "HH:mm d MMM yyyy";
            }
            else if (resolution == MONTH) {
                fm = "MMMM yyyy";
            }
            else if (resolution == YEAR) {
                fm = "yyyy";
            }
            else if (resolution == MINUTE) {
                fm = "HH:mm d MMM yyyy";
            }
            else if (resolution == SECOND) {
                fm = "HH:mm:ss d MMM yyyy";
            }
            else {
                // FREE_SECONDS, FREE_MINUTES, FOREVER and unknown codes have no period format.
                throw new IllegalArgumentException("Can't format dates as period for resolution " + this);
            }
            df = new SimpleDateFormat(fm, locale);
            df.setTimeZone(calendar.getTimeZone());
            str = df.format(date);
        }
        return str;
    }


    public SimpleDateFormat getDateFormat() {
        return getDateFormat(null,true,true,true);
    }


    public SimpleDateFormat getDateFormat(Locale locale, boolean year, boolean month, boolean day) {
        StringBuffer fmt = new StringBuffer();
        if (year) fmt.append("yyyy");
        // The flags only choose the date parts; the time part follows the resolution. With all
        // flags set: YEAR "yyyy", MONTH "yyyy-MM", DAY "yyyy-MM-dd", HOUR "yyyy-MM-dd HH:00", WEEK
        // "yyyy-MM-dd 'v'w".
        if (resolution != YEAR) {
            if (month) {
                if (fmt.length() > 0) fmt.append("-");
                fmt.append("MM");
            }
            if (resolution != MONTH) {
                if (day) {
                    if (fmt.length() > 0) fmt.append("-");
                    fmt.append("dd");
                }
                if (resolution == WEEK) {
                    if (fmt.length() > 0) fmt.append(" ");
                    // The quoted 'v' is literal text, followed by the week-of-year number.
                    fmt.append("'v'w");
                }
                else if (resolution == MINUTE || resolution == FREE_MINUTES) {
                    if (fmt.length() > 0) fmt.append(" ");
                    fmt.append("HH:mm");
                }
                else if (resolution == HOUR) {
                    if (fmt.length() > 0) fmt.append(" ");
                    fmt.append("HH:00");
                } else if (resolution == DAY) {
                } else {
                    // SECOND, FREE_SECONDS, FOREVER and unknown codes all end up here.
                    if (fmt.length() > 0) fmt.append(" ");
                    fmt.append("HH:mm.ss");
                }
            }
        }

        SimpleDateFormat simple;
        if (locale != null) {
            simple = new SimpleDateFormat(fmt.toString(), locale);
        } else {
            simple = new SimpleDateFormat(fmt.toString());
        }
        if (calendar != null) {
            // Formatting then follows this resolution's calendar and time zone instead of the
            // default.
            simple.setCalendar(calendar);
        }
        return simple;
    }

    /** Format a time, typically from getStartTime, according to this TimeResolution. */
    public String timeToResolutionString(long time) {
        SimpleDateFormat sdf = getDateFormat();
        return sdf.format(new Date(time));
    }

    /** Format a time, typically from getStartTime, according to this TimeResolution,
     * but in a shorter form, leaving out year and month. Example:
     * "07 03:15" for MINUTE.
     */
    public String timeToResolutionStringShort(long time) {
        // Day only, e.g. "dd HH:mm" for MINUTE.
        SimpleDateFormat sdf = getDateFormat(null, false, false, true);
        return sdf.format(new Date (time));
    }


    /** Takes a period such as "1H30M" and returns the number of milliseconds. Format, simplified:
     * amount:number of amount is a number. unit: H|HOUR, D|DAY, S|SECOND, M|MINUTE, MO|MONTH,
     * W|WEEK, Y|YEAR
     * period:amount(unit)* where * is zero or more repeats of an amount/unit pair.
     */
    public static long parseTimePeriod(String spec) {
        // Parts alternate digit runs and letter runs: "1H30M" is 1*3,600,000 + 30*60,000 =
        // 5,400,000 ms. Units match by prefix and are case-sensitive. An unknown or missing unit
        // counts as milliseconds, so "500" is 500. An empty spec gives 0; any parse failure,
        // including a leading unit or null, gives -1.
        long period = 0;
        try {
            int start;
            for (start = 0; start < spec.length();) {
                int pos = getPart(spec, start);
                int pos2 = getPart(spec, pos);
                if (pos > start) {
                    int part1 = Integer.parseInt(spec.substring(start, pos));
                    String res = spec.substring(pos, pos2);
                    long intervalMillisec=1;
                    if (pos2 > pos) {
                        if (res.startsWith("H")) {
                            intervalMillisec = 60*60*1000;
                        } else if (res.startsWith("D")) {
                            intervalMillisec = 24*60*60*1000;
                        } else if (res.startsWith("MO")) {
                            // Fixed lengths: a month is 30 days and a year 365 days.
                            intervalMillisec = 30L*24*60*60*1000;
                        } else if (res.startsWith("M")) {
                            intervalMillisec = 60*1000;
                        } else if (res.startsWith("S")) {
                            intervalMillisec = 1000;
                        }  else if (res.startsWith("W")) {
                            intervalMillisec = 7*24*60*60*1000;
                        } else if (res.startsWith("Y")) {
                            intervalMillisec = 365L*24*60*60*1000;
                        }
                    }
                    period += intervalMillisec * part1;
                }
                start = pos2;
            }
            return period;
        } catch (Exception e) { }
        return -1;
    }

    /**
     * Returns the index just past the run of digits or non-digits that begins at pos, or pos when
     * at the end. Example: getPart("1H30M", 2) is 4.
     */
    protected static int getPart(String s, int pos) {
        int i;
        boolean isDigits = true;
        for (i = pos; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean digs = Character.isDigit(c);
            if (i == pos) {
                isDigits = digs;
            } else if (digs != isDigits) {
                break;
            }
        }
        return i;
    }

    /**
     * Only code and n are written, in that order, matching read and create. The calendar is not
     * stored; the reader supplies it.
     */
    public void write(DataOutput dos) throws IOException {
        dos.writeInt(resolution);
        dos.writeInt(n);
    }

    /**
     * Overwrites code and n in place; the calendar is left as it was.
     */
    public void read(DataInput dis) throws IOException {
        resolution = dis.readInt();
        n = dis.readInt();
    }

    public static TimeResolution create(DataInputStream dis, Calendar cal) throws IOException {
        int res = dis.readInt();
        int n = dis.readInt();
        return new TimeResolution(res, n, cal);
    }

    /** Returns a complete list of resolution names supported, such as "MINUTE" and "FREE_SECONDS". */
    public static String[] getAllResolutionNames() {
        return nameToResolution.keySet().toArray(new String[nameToResolution.size()]);
    }
}
