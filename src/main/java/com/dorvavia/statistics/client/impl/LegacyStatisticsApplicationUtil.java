/*
 * Locates statistics components in the web application's component registry from a ServletContext,
 * reading an optional init parameter for each component name and falling back to fixed default
 * names when it is absent. Every lookup goes through
 * InternalApplicationUtil.getPafApplicationComponent and casts the result, so a component of
 * another type surfaces as ClassCastException. getLogMsgConsumer and getPafStatisticsThinManager
 * build on the lookups below: the first prefers the UDP client's consumer, the second returns the
 * thin manager of whichever client is found.
 */
package com.dorvavia.statistics.client.impl;

import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.statistics.client.StatisticsClient;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;
import com.dorvavia.statistics.message.logging.LogMsgSender;
import com.dorvavia.statistics.message.logging.UDPLogMsgClient;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinManagerClient;

import javax.servlet.ServletContext;

/**
 * Methods for looking up statistics application components from a
 * servlet context.
 */
public class LegacyStatisticsApplicationUtil
{
    public static final String THIN_MANAGER_CLIENT_NAME_PROP =
        "p.ThinManagerClientName";

    public static final String STATISTICS_CLIENT_NAME_PROP =
        "p.StatisticsClientName";

    public static final String UDP_LOG_MSG_CLIENT_NAME_PROP =
        "p.UDPLogMsgClientName";

    public static LogMsgConsumer getLogMsgConsumer(
        ServletContext servletContext)
        throws ApplicationException
    {
        // If the UDP client lookup throws ApplicationException, LogMsgSender is tried instead; any
        // exception from that second attempt is wrapped in a new ApplicationException carrying it
        // as the cause. Other exceptions from the first attempt are not caught here.
        try {
            return getPafUDPLogMsgClient(servletContext).getLogMsgConsumer();
        }
        catch (ApplicationException e) {
            try {
                return LogMsgSender.getInstance(servletContext);
            }
            catch (Exception e1) {
                throw new ApplicationException(
                    "Application not created yet. If using the Dorvavia " +
                        "Application Framework make sure that p.applicationName " +
                        "is set in web.xml", e1);
            }
        }
    }

    public static ThinManager getPafStatisticsThinManager(
        ServletContext servletContext)
        throws ApplicationException
    {
        return getPafThinManagerClient(servletContext).getThinManager();
    }

    public static ThinManagerClient getPafThinManagerClient(
        ServletContext servletContext)
        throws ApplicationException
    {
        String thinClientName =
            servletContext.getInitParameter(THIN_MANAGER_CLIENT_NAME_PROP);

        // An explicit name is looked up on its own, with no fallback, so a wrong name fails even
        // when a default component exists.
        if (thinClientName != null) {
            return (ThinManagerClient) InternalApplicationUtil
                .getPafApplicationComponent(servletContext,
                    thinClientName);
        }
        else {
            // With no name configured, the full statistics client is tried first under its default
            // compound name, then the standalone thin client; only an ApplicationException from
            // the first lookup triggers the second.
            try {
                return (ThinManagerClient) InternalApplicationUtil
                    .getPafApplicationComponent(servletContext,
                        StatisticsClient.DEFAULT_COMPOUND_NAME);
            }
            catch (ApplicationException e) {
                // Fall back to the thin client component.
                return (ThinManagerClient) InternalApplicationUtil
                    .getPafApplicationComponent(servletContext,
                        "statistics_thinClient");

            }
        }
    }

    public static StatisticsClient getPafStatisticsClient(ServletContext servletContext)
            throws ApplicationException
    {
        String statisticsClientName =
            servletContext.getInitParameter(STATISTICS_CLIENT_NAME_PROP);

        if (statisticsClientName != null) {
            return (StatisticsClient) InternalApplicationUtil
                    .getPafApplicationComponent(servletContext, statisticsClientName);
        }
        else {
            // Unlike the thin-manager lookup, there is no second default name to fall back on.
            return (StatisticsClient) InternalApplicationUtil
                .getPafApplicationComponent(servletContext,
                        StatisticsClient.DEFAULT_COMPOUND_NAME);
        }
    }

    public static UDPLogMsgClient getPafUDPLogMsgClient(
        ServletContext servletContext)
        throws ApplicationException
    {
        String applicationCompoentName =
            servletContext.getInitParameter(UDP_LOG_MSG_CLIENT_NAME_PROP);

        // A missing init parameter falls back to the fixed component name below.
        if (applicationCompoentName == null) {
            applicationCompoentName = "statistics_udpMessageClient";
        }

        return (UDPLogMsgClient) InternalApplicationUtil
            .getPafApplicationComponent(servletContext,
                applicationCompoentName);
    }
}
