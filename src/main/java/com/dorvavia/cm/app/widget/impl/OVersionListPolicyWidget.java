/*
 * Shows a content item's version history as a table, with a select choosing between the most
 * recent versions, all versions, or each branch's latest committed version. initVersions discards
 * the previous row widgets and builds one holder per version; it runs from initSelf, from the View
 * button's submit listener and from every updateSelf. localRender writes the select, the button
 * and a header row, then each holder in list order with its index. contentItemWidgets ties these
 * together: holders added through addAndInitChildPolicyWidget are tracked there and discarded on
 * the next rebuild.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.BranchInfo;
import com.dorvavia.cm.ContentHistory;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.impl.OListItemHolder;
import com.dorvavia.cm.app.orchid.widget.impl.OVersionInfoHolder;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OVersionListPolicyWidget extends OAbstractPolicyWidget implements Editor, Viewer
{
    private static final String CLASS = OVersionListPolicyWidget.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Holders for the current rows, in display order; cleared and refilled by each initVersions
     * call.
     */
    private List contentItemWidgets;

    private OSelect select;
    private OSubmitButton button;

    /**
     * Caps the rows shown in most-recent mode and is also inserted into that option's label.
     */
    private int mostRecentLimit = 25;

    /**
     * Option values for the select; any value other than null, ALL or MOST_RECENT takes the
     * latest-committed path in initVersions.
     */
    public static final String MOST_RECENT = "MOST_RECENT";
    public static final String ALL = "ALL";
    public static final String LATEST_COMMITTED = "LC";

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        contentItemWidgets = new ArrayList();

        select = new OSelect();
        addAndInitChild(oc, select);

        button = new OSubmitButton();
        addAndInitChild(oc, button);

        button.addSubmitListener(new WidgetEventListener() {
            @Override
            public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
                // Rebuilds the rows using whichever option is selected when the button is
                // submitted.
                initVersions(oc);
            }
        });

        button.setLabel(LocaleUtil.format("cm.action.View", oc.getMessageBundle()));

        select.addOption(LocaleUtil.format("cm.action.ShowMostRecentVersions", new String[] {"" + mostRecentLimit}, oc.getLocale(), oc.getMessageBundle()), MOST_RECENT);
        select.addOption(LocaleUtil.format("cm.action.ShowAllVersions", oc.getMessageBundle()),                   ALL);
        select.addOption(LocaleUtil.format("cm.action.ShowLatestCommittedVersions", oc.getMessageBundle()),       LATEST_COMMITTED);

        // Selected before the first initVersions call so the initial list is limited to the most
        // recent versions.
        select.setSelectedValue(MOST_RECENT);

        initVersions(oc);
    }

    protected void initVersions(OrchidContext oc)
    {
        // Old holders are discarded and forgotten first, so a failure below leaves an empty list
        // rather than stale rows.
        for (Iterator iterator = contentItemWidgets.iterator(); iterator.hasNext();)
        {
            OWidget widget = (OWidget)iterator.next();

            discardChild(widget);
        }
        contentItemWidgets.clear();

        ContentId contentId = getPolicy().getContentId();

        String selection = select.getSelectedValue();

        VersionInfo[] versions = null;
        try
        {
            ReadOnlyCMServer cms =
                getContentSession().getPolicyCMServer();

            ContentHistory contentHistory =
                cms.getContentHistory(contentId);

            // Most-recent mode loads the full history too; the limit is applied while building
            // widgets below.
            if (selection == null || selection.equals(ALL) || selection.equals(MOST_RECENT))
            {
                versions = contentHistory.getVersionInfos();
            }
            else
            {
                // Indexes every version by its number so each branch's latest committed version
                // can be looked up directly.
                Map versionMap = new HashMap();
                VersionInfo []allVersions = contentHistory.getVersionInfos();

                for (int i = 0; i < allVersions.length; i++)
                {
                    VersionInfo version = allVersions[i];

                    versionMap.put(new Integer(version.getVersion()),
                                   version);
                }

                List branchInfoList = new ArrayList();
                TagInfo []tagInfos = cms.getAllTagInfos(contentId);

                for (int i = 0; i < tagInfos.length; i++)
                {
                    // Only branch tags count; other tag kinds are skipped.
                    if (tagInfos[i] instanceof BranchInfo)
                    {
                        branchInfoList.add(tagInfos[i]);
                    }
                }

                BranchInfo[] branchInfos =
                    (BranchInfo[]) branchInfoList.toArray(new BranchInfo[0]);

                versions = new VersionInfo[branchInfos.length];

                for (int i = 0; i < branchInfos.length; i++)
                {
                    BranchInfo branchInfo = branchInfos[i];

                    // One entry per branch, in tag order; a version number missing from the
                    // history gives a null entry, whose use below throws inside the per-item try
                    // and is logged and skipped.
                    versions[i] = (VersionInfo) versionMap.get(
                            new Integer(branchInfo.getLatestCommittedVersion()));
                }
            }
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "initVersions",
                "Could not get version infos from content", e);
        }

        // A failed history read leaves versions null, and the already-cleared list renders as a
        // table with headings only.
        if (versions == null) {
            return;
        }

        ContentId versionInputTemplateId = null;
        try
        {
            ContentRead systemConfig = getContentSession().getPolicyCMServer().
                    getContent(SystemIds.CONFIG_ROOT);
            // The template id stays null if the config read fails; the per-version loop still runs
            // with it.
            versionInputTemplateId = systemConfig.getContentReference(
                    "dorvavia.Client", "versionItemInputTemplateId");
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "initVersions",
                    "Could not get version item policy widget", e);
        }

        // Counts rows added so far, starting at one so the check after the first add compares 1.
        int count = 1;

        // Walks the array from its last element to its first, so rows appear in reverse array
        // order.
        for (int i = versions.length - 1; i >= 0; i--) {

            try
            {
                int version = versions[i].getVersion();
                VersionedContentId versionedId = new VersionedContentId(contentId, version);

                OPolicyWidget entryWidget = null;
                Policy contentVersionPolicy = getContentSession().getPolicyCMServer().getPolicy(versionedId, versionInputTemplateId);
                entryWidget = (OPolicyWidget) PolicyWidgetUtil.getViewer(getContentSession().getContextName(),
                        contentVersionPolicy);
                // Falls back to the default version item widget when no viewer is found for the
                // version's policy.
                if (entryWidget == null) {
                    entryWidget = new ODefaultVersionItemPolicyWidget();
                    entryWidget.setPolicy(contentVersionPolicy);
                }

                entryWidget.setContentSession(getContentSession());

                addAndInitChildPolicyWidget(oc, entryWidget, versionedId);

                // Checked after the add, so with a limit of 25 the loop stops right after the 25th
                // row; items that throw before the add are not counted.
                if (MOST_RECENT.equals(select.getSelectedValue()) && count >= mostRecentLimit)
                {
                    break;
                }

                count++;
            }
            catch (Exception e)
            {
                logger.logp(Level.WARNING, CLASS, "initVersions",
                    "Could not add version item widget", e);
            }
        }
    }

    public void addAndInitChildPolicyWidget(OrchidContext oc, OPolicyWidget widget, ContentId contentId) throws OrchidException
    {
        // The holder, not the version widget, is added as this widget's child and tracked, so the
        // holder is what initVersions later discards.
        OVersionInfoHolder versionItemWidgetHolder = new OVersionInfoHolder();

        addAndInitChild(oc, versionItemWidgetHolder);

        versionItemWidgetHolder.setListItemWidget(widget, contentId, oc);

        contentItemWidgets.add(versionItemWidgetHolder);
    }

    private String []getHeadingLabels()
    {
        // Twelve heading keys, printed localized one per header cell in this order.
        String temp[] = {
                "",
                "",
                "",
                "",
                "",
                "cm.label.Name",
                "cm.label.Created",
                "cm.label.Committed",
                "cm.label.Approved",
                "cm.label.Tags",
                "cm.label.Comment",
                ""
        };

        return temp;
    }

    @Override
    public void updateSelf(OrchidContext oc)
    {
        // Rebuilds from the content history on every update, so rows follow the current history
        // and the current selection.
        initVersions(oc);
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device device = oc.getDevice();

        select.render(oc);
        button.render(oc);

        device.println("<p>");

        device.println("<table class='info'>");

        device.println("<thead>");

        device.println("<tr>");

        String [] labels = getHeadingLabels();

        for (int i = 0; i < labels.length; i++)
        {
            device.println("<th>");
            device.printLocalized(labels[i]);
            device.println("</th>");
        }

        device.println("</tr>");

        device.println("</thead>");

        for (int i=0; i<contentItemWidgets.size(); i++) {
            OListItemHolder listItemHolder =
                (OListItemHolder)contentItemWidgets.get(i);

            // Each holder gets its zero-based position before rendering, set again on every
            // render.
            listItemHolder.setIndex(i);
            listItemHolder.render(oc);
        }

        device.println("</table>");
    }

}
