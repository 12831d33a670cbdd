package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.context.OrchidContext;

import java.util.logging.Logger;

/**
 * 
 * <p>
 * Creates date formatters.
 * </p>
 * 
 */
public class DateFormatFactory {

    private static Logger LOG = LogUtil.getLog();

    private final PolicyCMServer cmServer;

    public DateFormatFactory(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
    }

    /**
     * Creates a date formatter using the configured system date pattern, or
     * the default pattern if no system configuration is available.
     * @param oc
     *            Context to apply format to.
     * @return The date formatter.
     */
    public ThreadLocalDateFormat getSystemDateFormat(OrchidContext oc) {
        // Uses the configured pattern, falling back to the built-in one when there is no system
        // configuration.
        return getSystemDateFormat(getSystemDateFormatPattern(), oc);
    }

    /**
     * Creates a date formatter using the provided date pattern.
     * @param pattern
     *            Pattern to use for date format. If null, the default system
     *            pattern will be used.
     * @param oc
     *            Context to apply format to.
     * @return The date formatter.
     */
    public ThreadLocalDateFormat getSystemDateFormat(String pattern, OrchidContext oc) {
        // A null pattern means "use the system pattern". A non-null pattern is used as given.
        return getDateFormat(pattern != null ? pattern : getSystemDateFormatPattern(), oc);
    }

    /**
     * Creates a date formatter using the provided date pattern.
     * @param pattern
     *            Pattern to use for date format.
     * @param oc
     *            Context to apply format to.
     * @return The date formatter.
     */
    public ThreadLocalDateFormat getDateFormat(String pattern, OrchidContext oc) {
        // A new formatter is created on every call. Time zone and locale come from the given
        // context, so the same pattern can print differently for different users.
        return new ThreadLocalDateFormat(pattern, oc.getTimeZone(), oc.getLocale());
    }

    /**
     * Returns the configured date-time format when a system configuration exists. Otherwise it
     * returns the built-in minute-precision pattern, which has no seconds.
     */
    public String getSystemDateFormatPattern() {
        SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(cmServer);
        if (systemConfig != null) {
            return systemConfig.getDateTimeFormat();
        }

        return "yyyy-MM-dd HH:mm";
    }

}
