package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Filter that looks at dorvavia.TimeState in order to decide whether or
 * not a content is mature.
 */
@PublicApi
public class TimeStateFilter implements ContentFilter, ContentAndReferenceMetaDataFilter
{
    private final static String CLASS = TimeStateFilter.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    /**
     *   Extracts the onTime definition from a content.
     *   @param content - a readable version of a content
     */
    public static Date getOnTime(ContentRead content)
        throws CMException
    {
        // The value is expected as decimal milliseconds since the epoch, as written by setOnTime.
        String dateStr = content.getComponent(
            "dorvavia.TimeState", "onTime");
        return getDate(dateStr);
    }

    /**
     *   Extracts the offTime definition from a content.
     *   @param content - a readable version of a content
     */
    public static Date getOffTime(ContentRead content)
        throws CMException
    {
        String dateStr = content.getComponent("dorvavia.TimeState",
                                              "offTime");
        return getDate(dateStr);
    }

    /**
     * Set the date when this Content should be visible
     * @param content - the content on which we set the onTime
     * @param onDate - the date when we want to start showing the content
     */
    public static void setOnTime(Content content, Date onDate)
        throws CMException
    {
        String dateStr = null;
        if(null != onDate)
        {
            // Stored as milliseconds, e.g. a Date of 1500 ms becomes "1500". A null date passes
            // null as the component value.
            dateStr = new Long(onDate.getTime()).toString();
        }
        content.setComponent(
            "dorvavia.TimeState",
            "onTime",
            dateStr);
    }
    /**
     * Set the date when this Content should not be visible anymore
     * @param content - the content on which we set the offTime
     * @param offDate - the date when we want to stop showing the content
     */
    public static void setOffTime(Content content, Date offDate)
        throws CMException
    {
        String dateStr = null;
        if(null != offDate)
        {
            // Same encoding as setOnTime.
            dateStr = new Long(offDate.getTime()).toString();
        }
        content.setComponent(
            "dorvavia.TimeState",
            "offTime",
            dateStr);
    }

    /**
     *   Converts a date string to a Date-object.
     */
    protected static Date getDate(String dateStr)
    {
        // Missing or unparsable values become null. accept treats null as no bound, so such
        // content is not restricted by that time.
        if (dateStr == null)
        {
            return null;
        }

        // Try and convert the date string to a long and then create
        // a Date based on the value.
        try
        {
            long dateLong = Long.parseLong(dateStr);
            return new Date(dateLong);
        }
        catch (NumberFormatException nfe)
        {
            logger.logp(Level.WARNING, CLASS, "getDate", "Could not parse date " + dateStr, nfe);
            // Return null in case of error.
            return null;
        }
    }

    /**
     * Returns the time that the on and off times are compared with.
     * Default behaviour is to use the system clock.
     */
     protected Date getFilterTime(ReadOnlyCMServer cmServer)
        throws CMException
    {
        // Subclasses may override this to filter against a time other than the system clock.
        return new Date ();
    }

    public boolean accept(ReadOnlyCMServer cmServer, ContentRead content)
        throws CMException
    {
        String methodName = "accept";

        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "accept",
                            new Object[] {cmServer, content != null ? content.getContentId() : null});
        }

        boolean retVal = true;

        try
        {
            // Null content is accepted.
            if (content != null)
            {
                Date currFilterTime = null;

                Date onTime = getOnTime(content);

                if (onTime != null)
                {
                    // Fetched at most once per call, so the on and off checks use the same
                    // instant.
                    currFilterTime = getFilterTime(cmServer);

                    // Strictly before, so at exactly the on time the content is accepted. With on
                    // time 1000, filter time 999 rejects and 1000 accepts.
                    if (currFilterTime.before(onTime))
                    {
                        retVal = false;
                    }

                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, CLASS, "accept", "False if curr time " + currFilterTime +
                                    " is before on time " + onTime + " -> " + retVal);
                    }
                }

                if (retVal)
                {
                    Date offTime = getOffTime(content);

                    if (offTime != null)
                    {
                        if (currFilterTime == null)
                        {
                            currFilterTime = getFilterTime(cmServer);
                        }
                        // Strictly after, so at exactly the off time the content is still
                        // accepted. With off time 2000, 2000 accepts and 2001 rejects.
                        if (currFilterTime.after(offTime))
                        {
                            retVal = false;
                        }

                        if (logger.isLoggable(Level.FINE))
                        {
                            logger.logp(Level.FINE, CLASS, "accept", "False if curr time " + currFilterTime +
                                        " is after off time " + offTime + " -> " + retVal);
                        }
                    }
                }
            }

            return retVal;
        }
        finally
        {
             // Runs even when an exception is thrown; the logged value is then whatever retVal
             // held.
             logger.exiting(CLASS, "accept", new Boolean(retVal));
        }
    }

    /**
     * Indicates whether this pair of {@link ReferenceMetaData} and {@link ContentRead} is accepted by
     * the filter.
     */
    public boolean accept(ReadOnlyCMServer cmServer, ReferenceMetaData referenceMetaData, ContentRead content)
        throws CMException
    {
        String methodName = "accept";

        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS, "accept",
                            new Object[] {cmServer,
                                          referenceMetaData != null ? referenceMetaData.getContentId() : null,
                                          content != null ? content.getContentId() : null});
        }

        boolean retVal = true;

        try
        {
            // The meta data's own TimeState is checked first, and the content is only checked if
            // that passes. A null argument is skipped, so two nulls give true.
            if (retVal && referenceMetaData != null)
            {
                retVal = accept (cmServer, referenceMetaData);
            }

            if (retVal && content != null)
            {
                retVal = accept (cmServer, content);
            }

            return retVal;
        }
        finally
        {
            logger.exiting(CLASS, "accept", new Boolean(retVal));
        }
    }

}
