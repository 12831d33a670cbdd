/*
 * Formats and parses dates with one SimpleDateFormat per thread, because a single SimpleDateFormat
 * keeps mutable state while it works. initialValue builds each thread's instance from the three
 * final fields. format and parse reach that instance through get().
 */
package com.dorvavia.common.lang;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A thread safe date format: each thread formats and parses with its own SimpleDateFormat of the
 * given pattern, time zone and locale.
 */
public class ThreadLocalDateFormat extends DisposableThreadLocal<SimpleDateFormat> {
    private final String _pattern;
    private final TimeZone _timeZone;
    private final Locale _locale;

    public ThreadLocalDateFormat(String pattern, TimeZone timeZone, Locale locale) {
        _pattern = pattern;
        _timeZone = timeZone;
        _locale = locale;
    }

    /**
     * The time zone is set after construction, so formatted and parsed text follows _timeZone and
     * not the JVM default zone.
     */
    protected SimpleDateFormat initialValue() {
        SimpleDateFormat format = new SimpleDateFormat(_pattern, _locale);
        format.setTimeZone(_timeZone);
        return format;
    }

    public String format(Date date) {
        return get().format(date);
    }

    /**
     * The millisecond value is wrapped in a Date and then formatted like the Date overload.
     */
    public String format(long time) {
        return get().format(new Date(time));
    }

    public Date parse(String source) throws ParseException {
        return get().parse(source);
    }

    public String toPattern() {
        return _pattern;
    }

    public TimeZone getTimeZone() {
        return _timeZone;
    }

    public Locale getLocale() {
        return _locale;
    }
}
