/*
 * Shows hit counts per working site of the user for the seven time bins before the current one.
 * initSelf gets the "statistics_client" application component, the CM server and a month-and-day
 * formatter; localRender then calls renderStatistics. The working sites come from the user's
 * policy when it is a WorkingSitesProvider. In edit mode, or when there are no sites, only a
 * localized message and a link to the user's settings are printed. Otherwise, for each site
 * getParentPath builds the content path below the site root, and the path becomes both breadcrumb
 * links and a string key. That key picks each site's bin out of the department analyzer's time bin
 * groups, and each site's bins form one row of a SiteStatisticsTable. The table is printed as raw
 * HTML: a header row of dates, then one row per site showing the breadcrumb and the "int0" field
 * of each bin.
 */
package com.dorvavia.cm.app.desktop.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.orchid.widget.OContentIdLink;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.OContextTopPolicyWidget;
import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.path.SimpleContentPathTranslator;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.WorkingSitesProvider;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.statistics.client.StatisticsClient;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows statistics for the working sites of the user (as returned by
 * WorkingSitesProvider) if it exists.
 *
 */
public class OStatisticsViewerPolicyWidget extends OContextTopPolicyWidget
{
    private static final long serialVersionUID = 5424806988898796836L;

    /**
     * Set in initSelf and used by renderStatistics, so initSelf must run before rendering.
     */
    private StatisticsClient statisticsClient = null;

    /**
     * Name of the analyzer context that supplies the time bin groups.
     */
    private static final String DEPARTMENT_ANALYZER =
        "departmentanalyzer";

    private ThreadLocalDateFormat dateFormatter;
    private PolicyCMServer cmServer;

    private static final Logger LOG = LogUtil.getLog();

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        super.initSelf(oc);
        statisticsClient =
            (StatisticsClient) oc.getApplication().getApplicationComponent(
                "statistics_client");

        cmServer = getContentSession().getPolicyCMServer();

        DateFormatFactory dateFormatFactory = new DateFormatFactory(cmServer);
        dateFormatter = dateFormatFactory.getDateFormat("MMM dd", oc);
    }

    @Override
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        super.localRender(oc);
        renderStatistics(oc);
    }

    /**
     * Returns null when the user policy is not a WorkingSitesProvider or cannot be loaded; the
     * caller treats null like an empty array.
     */
    private ContentId[] getWorkingSites(OrchidContext oc)
    {
        UserData user = getContentSession().getUserData();

        try {
            Policy userPolicy =
                getContentSession().getPolicyCMServer().getPolicy(
                    user.getContentId());

            if (!(userPolicy instanceof WorkingSitesProvider)) {
                return null;
            }

            WorkingSitesProvider workingSitesProvider =
                (WorkingSitesProvider) userPolicy;

            return workingSitesProvider.getWorkingSites();
        }
        catch (CMException e) {
            LOG.log(Level.WARNING, "Unable to get policy for user "
                    + user.getContentId());

            return null;
        }
    }

    private void renderStatistics(OrchidContext oc)
        throws IOException, OrchidException
    {
        Device device = oc.getDevice();
        ContentId[] workingSites = getWorkingSites(oc);

        // in edit mode, or no working sites provider, or no working sites
        if (PolicyWidgetUtil.isEditMode(this) || workingSites == null
                    || workingSites.length == 0) {
            device.printLocalized("p.mydesktop.statisticsviewer.statisticsIsShown");
            device.print(" ");

            OContentIdLink userEditorLink = new OContentIdLink();

            UserData userData = getContentSession().getUserData();
            userEditorLink.setContentId(userData.getContentId().getContentId());
            String userSettingsLabel = oc.getMessageBundle().getString(
                "p.mydesktop.statisticsviewer.userSettings");
            userEditorLink.setLabel(userSettingsLabel);
            userEditorLink.init(oc); // needs to be inited manually here
            userEditorLink.render(oc);

            device.println(".");
            return;
        }

        ThinManager manager = statisticsClient.getThinManager();
        ThinAnalyzerContext thinAnalyzerContext =
            manager
            .getThinAnalyzerContext(DEPARTMENT_ANALYZER);

        Date now = new Date();
        TimeResolution timeResolution = new TimeResolution(8);
        // The selection contains the current time, but it is never shown, because the loop below
        // steps back before adding.
        TimeSelection timeSelection = timeResolution
            .createSelection(now.getTime());

        List timeSelections = new ArrayList();

        final int offset = 7;
        // Each earlier selection is inserted at index 0, so the list ends oldest first: from
        // current C, [C-1], then [C-2, C-1], and finally [C-7 … C-1].
        for (int i = 0; i < offset; ++i) {
            timeSelection = timeSelection.previous();

            timeSelections.add(0, timeSelection);
        }

        SiteStatisticsTable siteStatisticsTable = new SiteStatisticsTable(
            timeSelections);

        SimpleContentPathTranslator pathTranslator = new SimpleContentPathTranslator();
        pathTranslator.setPolicyCMServer(cmServer);

        // A site whose path lookup throws CMException is logged and skipped, so the table can have
        // fewer rows than there are sites.
        for (int i = 0; i < workingSites.length; ++i) {
            try {
                ContentId[] parentPath = getParentPath(workingSites[i],
                                                       cmServer);

                ArrayList contentIdPaths = new ArrayList();

                // One link is made per path entry. A link whose init fails is left out of the
                // breadcrumb, but its id still counts in the path string.
                for (int j = 0; j < parentPath.length; j++) {
                    OContentIdLink entryLink = new OContentIdLink();
                    entryLink.setContentId(parentPath[j]);

                    ContentPolicy pathEntryContent =
                        (ContentPolicy) cmServer.getPolicy(parentPath[j]);

                    entryLink.setLabel(pathEntryContent.getName());

                    try {
                        entryLink.init(oc);
                        contentIdPaths.add(entryLink);
                    } catch (OrchidException e) {
                        LOG.log(Level.WARNING, "Could not add " + parentPath[j], e);
                    }
                }


                // The path string is built from the full parent path and must match the keys the
                // analyzer uses for its bins.
                String path = pathTranslator.createPath(parentPath);
                SiteStatisticsRow row = getStatisticsForWorkingSite(
                    thinAnalyzerContext, timeSelections, path,
                    (OContentIdLink[])contentIdPaths.toArray(new OContentIdLink[0]));
                siteStatisticsTable.addRow(row);
            } catch (CMException e) {
                LOG.log(Level.WARNING, "Could not get path for " + workingSites[i], e);
            }
        }

        device.println("<table class='statistics'>");
        device.println("<tr>");
        // The empty header cell sits above the path column, followed by one column per selection
        // labeled with its start date.
        device.println("<th>&nbsp;</th>");
        for (Iterator iterator = siteStatisticsTable.getTimeSelections().iterator(); iterator
                    .hasNext();) {
            TimeSelection timeSelection2 = (TimeSelection) iterator.next();

            device.println("<th>");
            device.println(dateFormatter.format(timeSelection2
                                                .getStartTimeAsDate()));
            device.println("</th>");
        }

        device.println("</tr>");

        for (Iterator iterator = siteStatisticsTable.getRows().iterator(); iterator
                    .hasNext();) {
            SiteStatisticsRow row = (SiteStatisticsRow) iterator.next();

            device.println("<tr>");

            device.println("<td class='path'>");

            OContentIdLink[] pathLinks = row.getPathLinks();
            for (int i = 0; i < pathLinks.length; i++) {
                // Each link is preceded by a slash, so a path A, B shows as "/ A / B".
                device.print("/&nbsp;");
                pathLinks[i].render(oc);
            }

            device.println("</td>");

            for (Iterator iterator3 = siteStatisticsTable.getTimeSelections()
                        .iterator(); iterator3.hasNext();) {
                TimeSelection timeSelection2 = (TimeSelection) iterator3.next();

                device.println("<td class='hits'>");
                // Each cell is looked up with the same TimeSelection objects that filled the row,
                // so the map lookup matches by identity.
                ThinTimeBin timeBin = row.getTimeBin(timeSelection2);

                // A missing bin, whether the group or the site's entry is absent, gives an empty
                // cell.
                if (timeBin != null) {
                    device.println(timeBin.getField("int0"));
                } else {
                    device.println("&nbsp;");
                }

                device.println("</td>");
            }

            device.println("</tr>");
        }

        device.println("</table>");
    }

    private SiteStatisticsRow getStatisticsForWorkingSite(
            ThinAnalyzerContext thinAnalyzerContext, List timeSelections,
            String workingSitePath, OContentIdLink[] pathLinks)
    {
        SiteStatisticsRow row = new SiteStatisticsRow(workingSitePath, pathLinks);

        // A selection whose group is null gets no map entry, and a present group can still store a
        // null bin.
        for (int i = 0; i < timeSelections.size(); ++i) {
            TimeSelection sel = (TimeSelection) timeSelections.get(i);

            ThinTimeBinGroup tbg = thinAnalyzerContext.getThinTimeBinGroup(sel);

            ThinTimeBin bin = null;

            if (tbg != null) {
                bin = tbg.getThinTimeBin(workingSitePath);

                row.putTimeBin(sel, bin);
            }
        }

        return row;
    }

    /**
     * Walks up from the content, using the "dorvavia.Parent"/"insertParentId" reference or else
     * the security parent. Each id is inserted at the front, so the result runs from top to
     * bottom, and the walk stops before the site root, which is not included. For example, site S
     * under A under the root R gives [S], then [A, S], and the walk stops at R.
     */
    private ContentId[] getParentPath(ContentId contentId,
            PolicyCMServer cmServer) throws CMException
    {
        List parentList = new ArrayList();

        ContentRead parentContent = cmServer.getContent(contentId);

        while (parentContent != null && !isSiteRoot(parentContent)) {
            parentList.add(0, parentContent.getContentId());

            ContentId id = parentContent.getContentReference(
                "dorvavia.Parent", "insertParentId");

            if (id == null) {
                id = parentContent.getSecurityParentId();
            }

            // When a parent id is missing or its minor is below 1, the walk stops and returns only
            // the content reached so far, as a one-element array.
            if (id == null || id.getMinor() < 1) {
                return new ContentId[] { parentContent.getContentId()
                                         .getContentId() };
            }
            
            parentContent = cmServer.getContent(id);
        }
        
        return (ContentId[])parentList.toArray(new ContentId[parentList.size()]);
    }

    /**
     * A content is the site root when its external id is "p.siteengine.Sites.d".
     */
    private boolean isSiteRoot(ContentRead content) throws CMException
    {
        ExternalContentId externalId = content.getExternalId();
        return externalId != null && "p.siteengine.Sites.d".equals(externalId.getExternalId());
    }

    /**
     * Holds the ordered selections that form the columns, and the rows in the order sites were
     * added.
     */
    private class SiteStatisticsTable
    {
        private List timeSelections;
        private List rows = new ArrayList();

        public SiteStatisticsTable(List timeSelections)
        {
            this.timeSelections = timeSelections;
        }

        public void addRow(SiteStatisticsRow row)
        {
            rows.add(row);
        }

        public List getTimeSelections()
        {
            return timeSelections;
        }

        public List getRows()
        {
            return rows;
        }

    }

    /**
     * Maps each TimeSelection to the bin for one site path and keeps the breadcrumb links for that
     * path.
     */
    private class SiteStatisticsRow
    {
        private String path;
        private Map timeBins = new HashMap();
        private final OContentIdLink[] pathLinks;

        public SiteStatisticsRow(String path, OContentIdLink[] pathLinks)
        {
            this.path = path;
            this.pathLinks = pathLinks;
        }

        public String getPath()
        {
            return this.path;
        }

        public ThinTimeBin getTimeBin(TimeSelection timeSelection)
        {
            return (ThinTimeBin) timeBins.get(timeSelection);
        }

        public void putTimeBin(TimeSelection timeSelection, ThinTimeBin timeBin)
        {
            timeBins.put(timeSelection, timeBin);
        }

        public OContentIdLink[] getPathLinks()
        {
            return pathLinks;
        }
    }
}
