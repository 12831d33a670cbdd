/*
 * Converts the changedSince request parameter to and from a Date. Both directions use the UTC
 * pattern given to the constructor.
 */
package com.dorvavia.cm.webservice.changes;

import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.common.logging.LogUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Format of changedSince param is configurable.
 */
public class ChangedSinceFormatter {
    private static final Logger LOG = LogUtil.getLog();
    private final ThreadLocalDateFormat formatter;

    public ChangedSinceFormatter(String pattern) {
        formatter = TimeUtil.getDateFormatUTC(pattern);
    }

    /**
     * Null or unparseable input returns null. A parse error is only logged at FINE, so callers
     * must handle null.
     */
    public Date parse(String changedSince) {
        Date date = null;
        if (changedSince != null) {
            try {
                date = formatter.parse(changedSince);
            } catch (ParseException e) {
                LOG.log(Level.FINE, "ParseException while parsing changedSince = '" + changedSince + "'.", e);
            }
        }

        return date;
    }

    public String format(long time) {
        // Formats epoch milliseconds with the same UTC pattern, so the output parses back through
        // parse at the pattern's precision.
        return formatter.format(new Date(time));
    }
}
