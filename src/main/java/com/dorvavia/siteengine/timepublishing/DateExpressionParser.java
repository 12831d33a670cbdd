package com.dorvavia.siteengine.timepublishing;

import com.dorvavia.common.lang.ThreadLocalDateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between comma separated date text and DateSpan lists, using one date pattern together
 * with a time zone and locale.
 */
public class DateExpressionParser {
    private ThreadLocalDateFormat dateFormat;

    public DateExpressionParser(String dateFormatString) {
        this(dateFormatString, TimeZone.getDefault(), Locale.getDefault());
    }

    public DateExpressionParser(String dateFormatString, Locale locale) {
        this(dateFormatString, TimeZone.getDefault(), locale);
    }

    public DateExpressionParser(String dateFormatString, TimeZone timeZone, Locale locale) {
        dateFormat = new ThreadLocalDateFormat(dateFormatString, timeZone, locale);
    }

    /**
     * Parses a comma separated list of dates and date ranges, where a range
     * is two dates separated by "-".
     * 
     * @param dateExpression
     *            a comma separated list of dates or date ranges in the
     *            configured date format. All white space is ignored. More
     *            than one "-" in an entry is rejected.
     * 
     * @return a list of dates sorted by start date. Will always return a new instance.
     */
    public List<DateSpan> parseDates(String dateExpression) throws InvalidDateExpressionException {
        SimpleDateFormat simpleDateFormat = dateFormat.get();

        // Strict parsing rejects out-of-range fields, such as a month of 13, instead of rolling
        // them into the next period.
        simpleDateFormat.setLenient(false);

        List<DateSpan> dates = new ArrayList<DateSpan>();

        if (dateExpression != null) {
            // All whitespace is stripped first, so "01/02 - 03/04" and "01/02-03/04" parse the
            // same. Patterns that need spaces cannot be used.
            dateExpression = dateExpression.replaceAll("\\p{Space}*", "");

            if (dateExpression.length() > 0) {
                String[] dateSpans = dateExpression.split(",");

                for (int i = 0; i < dateSpans.length; i++) {
                    String dateSpan = dateSpans[i];
                    // Splitting on "-" rules out patterns containing "-". Trailing empty parts are
                    // dropped, so "01/02-" is read as a single date. An empty entry such as in
                    // "a,,b" fails to parse and is rejected.
                    String[] dateStrings = dateSpan.split("-");

                    if (dateStrings.length > 2) {
                        throw new InvalidDateExpressionException();
                    }

                    Date dateFrom;

                    try {
                        dateFrom = simpleDateFormat.parse(dateStrings[0]);
                    } catch (ParseException e) {
                        throw new InvalidDateExpressionException(e);
                    }

                    Date dateTo;

                    if (dateStrings.length > 1) {
                        try {
                            dateTo = simpleDateFormat.parse(dateStrings[1]);
                        } catch (ParseException e) {
                            throw new InvalidDateExpressionException(e);
                        }
                    } else {
                        // A single date becomes a span with equal start and stop.
                        // generateDateExpression relies on this to print it without a range.
                        dateTo = dateFrom;
                    }

                    dates.add(new SimpleDateSpan(dateFrom, dateTo));
                }
            }
        }

        // Sort the list to get better usability.
        Collections.sort(dates, new Comparator<DateSpan>() {
            public int compare(DateSpan date1, DateSpan date2) {
                // Only start dates are compared. A range whose stop precedes its start is kept as
                // given.
                return date1.getStartDate().compareTo(date2.getStartDate());
            }
        });

        return dates;
    }

    /**
     * Builds a date expression from a list.
     * 
     * @param dateSpans
     *            a list of DateSpan objects.
     */
    public String generateDateExpression(List dateSpans) {
        // This is the inverse of parseDates. Single-day spans print as one date, others as "start
        // - stop", joined by ", ". The added spaces are stripped again on parsing.
        StringBuffer dates = new StringBuffer();

        for (Iterator iter = dateSpans.iterator(); iter.hasNext();) {
            DateSpan dateSpan = (DateSpan) iter.next();

            Date startDate = dateSpan.getStartDate();
            SimpleDateFormat simpleDateFormat = dateFormat.get();
            dates.append(simpleDateFormat.format(startDate));

            if (!dateSpan.getStartDate().equals(dateSpan.getStopDate())) {
                Date stopDate = dateSpan.getStopDate();
                dates.append(" - ");
                dates.append(simpleDateFormat.format(stopDate));
            }

            if (iter.hasNext()) {
                dates.append(", ");
            }
        }

        return dates.toString();
    }
}
