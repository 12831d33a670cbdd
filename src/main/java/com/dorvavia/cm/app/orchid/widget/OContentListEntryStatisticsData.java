/*
 * Renders a small HTML table with the page views one content entry got in two periods, and its
 * share of the total over the Article entries of a content list. localRender calls
 * getStatisticsData, which builds a StatisticsData once per request and list storage group through
 * createStatisticsData and caches it as a request attribute. renderStatistics then turns the
 * counts into percentages for the table. The cmServer and contentId setters must be called before
 * rendering, and nothing is rendered without a content list or available statistics.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.statistics.client.StatisticsClient;
import com.dorvavia.statistics.client.impl.LegacyStatisticsApplicationUtil;
import com.dorvavia.statistics.pageviews.GlobalPageViews;
import com.dorvavia.statistics.pageviews.PageViews;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;

@PublicApi
public class OContentListEntryStatisticsData extends OWidgetBase
{
    /**
     * Used both as the logger name and as the prefix of the request attribute key that caches
     * StatisticsData.
     */
    private final static String CLASS = OContentListEntryStatisticsData.class.getName();
    static private Logger logger = Logger.getLogger(CLASS);

    protected PolicyCMServer cmServer;
    /**
     * A null contentId makes localRender output nothing.
     */
    protected ContentId contentId;
    protected ContentList contentList;

    public void setPolicyCMServer(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
    }

    public void setContentId(ContentId contentId)
    {
        this.contentId = contentId;
    }

    public void setContentList(ContentList contentList)
    {
        this.contentList = contentList;
    }

    /**
     * Per-request snapshot of page views for one content list: each map goes from the ContentId of
     * a referred Article entry to an Integer count, and each sum is the total of its map, used as
     * the denominator of the percentage.
     */
    class StatisticsData {
        Map hourPageViews = new HashMap();
        Map dayPageViews = new HashMap();
        int hourPageViewsSum = 0;
        int dayPageViewsSum = 0;
        boolean statisticsAvailable = false;

        /**
         * Returns 0 for ids not in the map, such as non-Article entries or entries never reached
         * because of an error.
         */
        int getPageViews(Map map, ContentId id) {
            int result = 0;
            Integer views = (Integer) map.get(id);
            if (views != null) {
                result = views.intValue();
            }
            return result;
        }

        int getHourPageViews(ContentId id) {
            return getPageViews(hourPageViews, id);
        }

        int getDayPageViews(ContentId id) {
            return getPageViews(dayPageViews, id);
        }
    }

    StatisticsData getStatisticsData(OrchidContext oc) throws CMException {
        ServletRequest request = oc.getDevice().getRequest();
        // The key includes the list's storage group, so different lists rendered in one request
        // keep separate data, while every entry widget of the same list shares one fetch.
        String dataAttribute = CLASS + ".statistics";
        if (contentList != null) {
            dataAttribute += "." + contentList.getContentListStorageGroup();
        }
        StatisticsData data = (StatisticsData) request.getAttribute(dataAttribute);
        if (data == null) {
            ContentId uvContentId = new ContentId(contentId);
            String analyzerForMajor = null;
            // Only Article content gets statistics; for any other major an empty StatisticsData is
            // returned, whose statisticsAvailable is false, so nothing renders.
            if (uvContentId.getMajor() == cmServer.getMajorByName("Article")) {
                analyzerForMajor = "article";
            }

            if (analyzerForMajor != null) {
                data = createStatisticsData(analyzerForMajor, oc);
            } else {
                data = new StatisticsData();
            }
            // Cached only when fetched for an Article, so the lookup is not repeated for this key
            // in the same request.
            if (analyzerForMajor != null) {
                request.setAttribute(dataAttribute, data);
            }
        }
        return data;
    }

    /**
     * Fetches two PageViews sets for the analyzer, stored as hour and day figures at two time
     * resolutions. They come from the statistics client found in the servlet context, or from
     * GlobalPageViews when no client can be obtained.
     */
    StatisticsData createStatisticsData(String analyzerName, OrchidContext oc) {
        StatisticsClient statisticsClient = null;
        try {
            statisticsClient = LegacyStatisticsApplicationUtil.getPafStatisticsClient(oc.getDevice().getServletContext());
        } catch (ApplicationException e) {
            // No statistics client; global page views are used below.
        }
        PageViews hourPageViews = null;
        PageViews dayPageViews = null;
        if (statisticsClient != null) {
            hourPageViews = statisticsClient.getPageViewsManager().getPageViews(analyzerName, new TimeResolution(6), true);
            dayPageViews = statisticsClient.getPageViewsManager().getPageViews(analyzerName, new TimeResolution(8), true);
        } else {
            hourPageViews = GlobalPageViews.getInstance().getPageViews(analyzerName, new TimeResolution(6));
            dayPageViews = GlobalPageViews.getInstance().getPageViews(analyzerName, new TimeResolution(8));
        }
        StatisticsData data = new StatisticsData();
        // If neither set reports statistics, the data is returned empty with statisticsAvailable
        // false.
        if (hourPageViews.statisticsAvailable() || dayPageViews.statisticsAvailable()) {
            data.statisticsAvailable = true;
            int i = 0;
            try {
                // The loop condition also checks contentList for null, so a missing list yields
                // data marked available but with empty maps and zero sums.
                for (; contentList != null && i < contentList.size(); i++) {
                    ContentId referredContentId = contentList.getEntry(i).getReferredContentId().getContentId();
                    // Non-Article entries are skipped, so both sums cover Article entries only.
                    if (referredContentId.getMajor() == cmServer.getMajorByName("Article")) {
                        String entryIdString = referredContentId.getContentIdString();
                        // Each count is looked up with the path "/" and the entry's content id
                        // string.
                        int hourCount = hourPageViews.getPageViews("/", entryIdString);
                        data.hourPageViews.put(referredContentId, new Integer(hourCount));
                        data.hourPageViewsSum += hourCount;

                        int dayCount = dayPageViews.getPageViews("/", entryIdString);
                        data.dayPageViews.put(referredContentId, new Integer(dayCount));
                        data.dayPageViewsSum += dayCount;
                    }
                }
            } catch (CMException e) {
                // A CMException ends the loop early; entries already processed keep their counts,
                // so the sums may cover only the first part of the list.
                logger.logp(Level.WARNING, CLASS, "localRender", "Error getting stats for content list.", e);
            }
        }
        return data;
    }

    /**
     * CMException from fetching statistics is logged and not rethrown, so a failure leaves this
     * widget empty instead of failing the page.
     */
    public void localRender(OrchidContext oc) throws java.io.IOException, OrchidException
    {
        try {
            if (contentId != null) {
                StatisticsData data = getStatisticsData(oc);
                if (contentList != null && data.statisticsAvailable) {
                    renderStatistics(oc, data);
                }
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Error when trying to render statistics", e);
        }
    }

    /**
     * Percentages use integer division that truncates, for example 7 views of a 30 total gives
     * 7*100/30 = 23; a zero sum leaves the ratio at 0, which avoids dividing by zero. An id
     * missing from the maps counts as 0 views.
     */
    void renderStatistics(OrchidContext oc, StatisticsData data) throws java.io.IOException, OrchidException
    {
        ContentId uvContentId = new ContentId(contentId);
        int hourCount;
        int hourRatio=0;
        int dayCount;
        int dayRatio=0;
        com.dorvavia.orchid.context.Device out = oc.getDevice();

        hourCount= data.getHourPageViews(uvContentId);
        if (data.hourPageViewsSum > 0) {
            hourRatio= hourCount*100/data.hourPageViewsSum;
        }

        dayCount = data.getDayPageViews(uvContentId);
        if (data.dayPageViewsSum > 0) {
            dayRatio= dayCount * 100 / data.dayPageViewsSum;
        }
        String statImagePath =
            oc.getPathHandler().getImageDirPath();
        out.println("<div>");
        out.println("<table class='stats' cellspacing='2'>");

        ResourceBundle rb = oc.getMessageBundle();
        String[] labels = new String[] {rb.getString("statistics.thishour"), rb.getString("statistics.today")};
        int[] counts = new int[] {hourCount, dayCount};
        int[] ratios = new int[] {hourRatio, dayRatio};

        String impressionsStr = rb.getString("statistics.impressions").toLowerCase();

        // One row per period: label, percentage bar and page view count.
        for (int i = 0; i < labels.length; i++) {
            out.println("<tr>");
            out.println("<td class='labelCol'>" + labels[i] + "</td>");
            out.println("<td>");
            out.println("<table class='statpercent' title='" + ratios[i] + "%'>");
            out.println("<tr>");
            // The bar cell takes ratio percent of the width and the empty cell the remaining 100
            // minus ratio; rows get the style classes statBarStyle1 and statBarStyle2 in order.
            out.println("<td class='statBarStyle"+(i+1)+"' style='width: " + ratios[i] + "%'></td>");
            out.println("<td style='width: " + (100 - ratios[i]) + "%'></td>");
            out.println("</tr>");
            out.println("</table>");
            // The tooltip joins the count with the lowercased localized impressions label.
            out.println("<span title='" + counts[i] + " " + impressionsStr + "'>" + counts[i] + "</span>");
            out.println("</td>");
            out.println("</tr>");
        }

        out.println("</table>");
        out.println("</div>");
    }
}
