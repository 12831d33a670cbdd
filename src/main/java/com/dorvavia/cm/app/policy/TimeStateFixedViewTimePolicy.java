/*
 * Keeps a single time in the TimeState component group as epoch milliseconds and formats it for
 * display with a per-thread date format. initSelf picks the pattern from the format parameter, or
 * else from the system pattern given by DateFormatFactory. The static getTime reads the same
 * component from any readable content. Unparsable text logs a warning and yields null rather than
 * throwing. prepareSelf adds no checks.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores one time in component group dorvavia.TimeState, component "time", as epoch milliseconds
 * in decimal text.
 */
@PublicApi
public class TimeStateFixedViewTimePolicy extends ChildlessPolicyImplBase {
	protected static final String CLASS = TimeStateFixedViewTimePolicy.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);
	
	public static final String TIME_STATE_GROUP = "dorvavia.TimeState";

	public static final String TIME_COMPONENT = "time";

	private ThreadLocalDateFormat formatThreadLocal;
	
	@Override
	protected void initSelf() {
        String formatStr = PolicyUtil.getParameter("format", this);
                
    	if (formatStr == null) {
            DateFormatFactory dateFormatFactory = new DateFormatFactory(getCMServer());
            formatStr = dateFormatFactory.getSystemDateFormatPattern();
    	}

        // The pattern is bound to the JVM default time zone and locale at init time. getTimeString
        // and getDateFormat both depend on this field being set here.
        formatThreadLocal = new ThreadLocalDateFormat(formatStr, TimeZone.getDefault(), Locale.getDefault());
	}
	
	public void setTime(Date time) throws CMException {
		String timeStr = null;
		
		if (time != null) {
			// For example, a Date 1000 ms after the epoch is stored as "1000", and a null Date
			// stores null in the component.
			timeStr = new Long(time.getTime()).toString();
		}
		
		getContent().setComponent(TIME_STATE_GROUP, TIME_COMPONENT, timeStr);
    }

    public Date getTime() throws CMException {
        return getTime(getContent());
    }

	/**
	 * Being static, it reads the stored time from any ContentRead without needing a policy
	 * instance.
	 */
	public static Date getTime(ContentRead content)
			throws CMException {
        String timeStr = content.getComponent(
        		TIME_STATE_GROUP, TIME_COMPONENT);
       
        return getDate(timeStr);
    }
	
    protected static Date getDate(String dateStr) {
    	if (dateStr == null) {
            return null;
        }
        
        // Any non-numeric text, such as an already formatted date, is caught, logged at WARNING
        // and turned into null.
        try {
            long dateLong = Long.parseLong(dateStr);
            return new Date(dateLong);
        } catch (NumberFormatException nfe) {
            logger.logp(Level.WARNING, CLASS, "getDate", "Could not parse date " + dateStr, nfe);
            
            return null;
        }

	}
    /**
     * Always passes; the time is not validated.
     */
    public PrepareResult prepareSelf() throws CMException {
        // The result carries only the label, so preparing never reports an error for this field.
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));
                
        return prepareResult;
    }

    public String getTimeString() throws CMException {
        Date time = getTime();
        
        if (time == null) {
            return null;
        } else {
            // Formats through the per-thread instance, so concurrent callers do not share one
            // SimpleDateFormat.
            return formatThreadLocal.format(time);
        }
    }
    
    public SimpleDateFormat getDateFormat() {
        return formatThreadLocal.get();
    }
}
