package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.app.widget.DateTimePolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A policy that holds a date and time value.
 *
 * The time and date is stored in the field named <i>date</i>
 * as the time in milliseconds since epoch.
 *
 * The user format is given by the optional <i>format</i> parameter
 * as a {@link SimpleDateFormat} pattern, formatted with the system locale.
 */
@PublicApi
public class DateTimePolicy extends ChildlessPolicyImplBase implements DateTimeModelTypeDescription {
    protected static final String CLASS = DateTimePolicy.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /** Component holding the time in milliseconds since epoch */
    public static final String DATE_COMPONENT = "date";
    /** Component holding the time formatted with the system format */
    public static final String DEFAULT_FORMAT_COMPONENT = "defaultFormat";
    /** Component holding the time formatted with the user format, or the system format if none is given. */
    public static final String USER_FORMAT_COMPONENT = "userFormat";

    /** The time format used for stating the date and time in XML. */
    private static final String XML_FORMAT = "yyyyMMddHHmm";

    /** Parameter holding a path to a default value in the policy model */
    private static final String MODEL_PATH_PARAMETER = "defaultModelPath";

    /** Path to a default value in the policy model, as understood by {@link ModelPathUtil}, or null */
    private String modelPath;

    /** Null until initialized */
    private Long time;

    /** The time read from the date component, null if non existing */
    private Long originalTime;

    /**
     * Set the time to the current time on commit when no date is stored,
     * if the parameter <i>saveDefaultValue</i> is <C>commitTime</C>
     */
    private boolean setTimeOnFirstCommit = false;

    /**
     * Set when saveDefaultValue is "initValue". Commit then stores the time computed at init if no
     * date component exists yet.
     */
    private boolean saveTimeOnCommit = false;

    private DateTimePolicyWidgetUtil dateTimePolicyWidgetUtil;

    /**
     * From the resetOnCopy parameter. When true, postCreateSelf discards the stored date and
     * computes the default again.
     */
    private boolean resetOnCopy;

    /**
     * Stays false for a committed version when a model path is set, so the time is computed again
     * on each access.
     */
    private boolean initialized = false;

    @Override
    protected void initSelf() {
        super.initSelf();
        dateTimePolicyWidgetUtil = new DateTimePolicyWidgetUtil(this);

        resetOnCopy = PolicyUtil.getParameterAsBoolean("resetOnCopy", false, this);
        modelPath = PolicyUtil.getParameter(MODEL_PATH_PARAMETER, this);
    }

    private void lazyInit() throws CMException {
        if (!initialized) {
            String dateComponentValue = getDateComponent();

            if(dateComponentValue != null) {
                try {
                    // Both fields take the stored value so that saveTime can later tell whether it
                    // changed. A non-numeric value is logged, both stay null, and initTime
                    // computes a default.
                    this.time = this.originalTime = Long.parseLong(dateComponentValue);
                } catch(NumberFormatException e) {
                    logger.warning(String.format(
                            "Invalid component \"%s\", value = \"%s\" for content %s's field %s (should be a numeric timestamp), ignoring and using default",
                            DATE_COMPONENT, dateComponentValue, getContentId().getContentIdString(), getPolicyName()));
                }
            }

            // Only acts when no valid stored time was read.
            initTime();

            // With a default model path, a committed version is initialized again on each call,
            // since the default value in the policy model may change.
            if (modelPath == null || !getContent().getVersionInfo().isCommitted()) {
                initialized = true;
            }
        }
    }

    private String getDateComponent() throws CMException {
        if(modelPath == null) {
            return getComponent(DATE_COMPONENT);
        } else {
            String value = getComponent(DATE_COMPONENT);
            if(value != null) {
                return value;
            }
            // Only a CmClientProvider gives access to the policy model, so any other server fails
            // instead of returning no default.
            if (!(getCMServer() instanceof CmClientProvider)) {
                throw new IllegalStateException(getClass().getName() + "'s PolicyCMServer " +
                        "is not a cm client provider, unable to look for default value in policy model");
            }
            PolicyModelDomain pmd = ((CmClientProvider)getCMServer()).getCmClient().getPolicyModelDomain();
            Model rootModel = pmd.getModel(getContent().getContentId());
            Object object = ModelPathUtil.get(rootModel, modelPath, ".");
            if(object == null) {
                return null;
            } else if(object instanceof Date) {
                return String.valueOf(((Date)object).getTime());
            } else if (object instanceof Long) {
                return String.valueOf(object);
            } else {
                return null;
            }
        }
    }

    private void initTime() throws CMException {
        try {
            if (time == null) {
                // Allow user to override default.
                String defaultValue = PolicyUtil.getParameter("saveDefaultValue", this);

                // Otherwise set to now
                Calendar initCalendar = TimeUtil.getPlatformDefaultCalendar();

                // Calendar with absolute fixed init time has the priority
                String initTimeString = PolicyUtil.getParameter("initTimeAbsolute", this);
                // Parsed with the system date-time format, locale and time zone. A mismatch
                // becomes a CMRuntimeException.
                if (initTimeString != null) {
                    SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(getCMServer());

                    SimpleDateFormat defaultFormat = new SimpleDateFormat(systemConfig.getDateTimeFormat(), systemConfig.getLocale());
                    defaultFormat.setTimeZone(systemConfig.getTimeZone());

                    Date initDate = defaultFormat.parse(initTimeString);
                    initCalendar.setTime(initDate);
                }

                // Relative offset is added on top of the absolute or current time
                String initTimeRelative = PolicyUtil.getParameter("initTimeRelative", this);
                // Fixed-width fields: year in chars 0-5, month 5-8, day 8-11, hour 11-14, minute
                // 14-17, second 17-20. For example, "+0001+00-01+00+00+00" adds one year and
                // subtracts one day.
                if (initTimeRelative != null) {
                    initCalendar.add(Calendar.YEAR, parseInt(initTimeRelative, 0, 5));
                    initCalendar.add(Calendar.MONTH, parseInt(initTimeRelative, 5, 8));
                    initCalendar.add(Calendar.DAY_OF_MONTH, parseInt(initTimeRelative, 8, 11));
                    initCalendar.add(Calendar.HOUR_OF_DAY, parseInt(initTimeRelative, 11, 14));
                    initCalendar.add(Calendar.MINUTE, parseInt(initTimeRelative, 14, 17));
                    initCalendar.add(Calendar.SECOND, parseInt(initTimeRelative, 17, 20));
                }

                this.time = initCalendar.getTimeInMillis();

                // With any other saveDefaultValue, the computed time stays in memory and commit
                // stores nothing unless setTime is called.
                if ("commitTime".equals(defaultValue)){
                    // At commit time
                    setTimeOnFirstCommit = true;
                }else if ("initValue".equals(defaultValue)) {
                    // Save the initial value on commit
                    saveTimeOnCommit = true;
                }
            }

        } catch (ParseException e){
            throw new CMRuntimeException(String.format("Unable to initialize date policy '%s'", getContentId()), e);
        }
    }

    @Override
    public void postCreateSelf() throws CMException {
        if (resetOnCopy) {
            // Clearing time first makes initTime compute a new default instead of keeping the
            // copied value.
            this.time = null;
            setComponent(DATE_COMPONENT, null);
            initTime();
        }
    }

    /**
     * Drops one leading '+' before parsing. Input shorter than endIndex, or non-digits, becomes a
     * ParseException at beginIndex.
     */
    private int parseInt(String string, int beginIndex, int endIndex) throws ParseException {
        try {
            String integerValue = string.substring(beginIndex, endIndex);
            if (integerValue.startsWith("+")){
                integerValue = integerValue.substring(1);
            }
            return Integer.parseInt(integerValue);
        } catch (RuntimeException parseError) {
            throw new ParseException(String.format("Unable to parse integer from string '%s' at pos '%d'",
                    string, beginIndex), beginIndex);
        }
    }

    private boolean isDateComponentSet() {
        try {
            // With a model path, a default found in the model also counts as set.
            lazyInit();
            return getDateComponent() != null;
        } catch (CMException e) {
            logger.log(Level.WARNING, "Failed to get the component 'date' value!", e);
            return false;
        }
    }

    @Override
    public void preCommitSelf() throws CMException {
        super.preCommitSelf();
        lazyInit();

        // Checked again before the second branch because setTime writes the date component, so
        // saveTime is not repeated.
        if (!isDateComponentSet() && setTimeOnFirstCommit) {
            setTime(System.currentTimeMillis());
        }

        if (!isDateComponentSet() && saveTimeOnCommit){
            saveTime();
        }
    }

    public long getTimeMillis() {
        try {
            lazyInit();
        } catch (Exception e)
        {
            // This getter declares no checked exception, so init failures are rethrown unchecked.
            throw new CMRuntimeException(String.format("Unable to initialize date policy '%s'", getContentId()), e);
        }

        return time;
    }

    public Date getDate() {
        return new Date(getTimeMillis());
    }

    public void setTime(Calendar calendar) throws CMException{
        setTime(calendar.getTimeInMillis());
    }

    public void setTime(Date date) throws CMException {
        setTime(date.getTime());
    }

    public void setTime(long timeMillis) throws CMException {
        lazyInit();

        this.time = timeMillis;
        saveTime();
    }

    public void setTime(String date) throws CMException, ParseException {
        SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(getCMServer());

        // Expects 12 digits with minute precision, read in the system time zone.
        SimpleDateFormat xmlFormat = new SimpleDateFormat(XML_FORMAT, systemConfig.getLocale());
        xmlFormat.setTimeZone(systemConfig.getTimeZone());

        setTime(xmlFormat.parse(date));
    }

    protected void saveTime() throws CMException {
        lazyInit();

        // With a default model path, only store the date component when the time differs from the one read
        if (modelPath == null || originalTime == null || !originalTime.equals(time)) {
            setComponent(DATE_COMPONENT,  "" + this.time);
        }
        setComponent(DEFAULT_FORMAT_COMPONENT, getDefaultFormattedTimeString());
        setComponent(USER_FORMAT_COMPONENT, getUserFormattedTimeString());
    }

    public String getUserFormattedTimeString(){
        return getFormattedTimeString(getUserFormat());
    }

    public String getDefaultFormattedTimeString(){
        return getFormattedTimeString(getSystemFormat());
    }

    public String getFormattedTimeString(String pattern){
        SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(getCMServer());

        TimeZone timeZone = systemConfig.getTimeZone();

        Locale locale = systemConfig.getLocale();

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        sdf.setTimeZone(timeZone);
        return sdf.format(getDate());
    }

    private String getSystemFormat() {
        SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(getCMServer());

        return systemConfig.getDateTimeFormat();
    }

    public String getUserFormat() {
        String defaultFormatString = getSystemFormat();

        // The "format" parameter overrides the system format.
        return PolicyUtil.getParameter("format", defaultFormatString, this);
    }

    public boolean hasValueSet() {
        return isDateComponentSet();
    }

    public boolean getShowYear() {
        return dateTimePolicyWidgetUtil.getShowYear();
    }

    public boolean getShowMonth() {
        return dateTimePolicyWidgetUtil.getShowMonth();
    }

    public boolean getShowDay() {
        return dateTimePolicyWidgetUtil.getShowDay();
    }

    public boolean getShowHour() {
        return dateTimePolicyWidgetUtil.getShowHour();
    }

    public boolean getShowMinute() {
        return dateTimePolicyWidgetUtil.getShowMinute();
    }

    public boolean getShowSecond() {
        return dateTimePolicyWidgetUtil.getShowSecond();
    }

    public boolean getShow12HourFormat() {
        return dateTimePolicyWidgetUtil.getShow12HourFormat();
    }

    public int getStartYear() {
        return dateTimePolicyWidgetUtil.getStartYear();
    }

    public int getEndYear() {
        return dateTimePolicyWidgetUtil.getEndYear();
    }

    public Calendar getCalendar() {
        return TimeUtil.getPlatformDefaultCalendar(getTimeMillis());
    }

}
