/*
 * Lists the versions of one content item that lie on a chosen branch's history. initSelf fills a
 * select with the content's branches, keyed by tag name in branchInfoByName, and then calls
 * initVersions. initVersions discards the previous rows and builds one holder widget per matching
 * version. The View button and preRender both rerun initVersions, so the rows are rebuilt before
 * every render. localRender draws the select, the button, a heading row and the holders in list
 * order. contentItemWidgets and branchInfoByName are created in initSelf, so initVersions must not
 * run before it.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.BranchInfo;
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

/**
 * A policy widget that lets the user select a branch of the current content
 * and lists the versions on that branch.
 */
public class OBranchListPolicyWidget extends OAbstractPolicyWidget implements
        Editor, Viewer {
    protected static final String CLASS = OBranchListPolicyWidget.class
            .getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Holders added by addAndInitChildPolicyWidget, newest version first; initVersions discards
     * and clears them before building new ones.
     */
    private List contentItemWidgets;

    private OSelect select;
    private OSubmitButton button;

    /**
     * Maps a branch tag name to its BranchInfo; a later branch with the same name replaces the
     * earlier one here.
     */
    private Map branchInfoByName;

    /**
     * Sets up the branch selector and lists the versions of the selected
     * branch.
     * 
     * @throws OrchidException
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        contentItemWidgets = new ArrayList();
        branchInfoByName = new HashMap();

        select = new OSelect();
        addAndInitChild(oc, select);

        button = new OSubmitButton();
        addAndInitChild(oc, button);
        // Rebuilds the rows for whichever branch is selected when the form is submitted.
        button.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {
                initVersions(oc);
            }
        });

        button.setLabel(LocaleUtil.format("cm.action.View", oc
                .getMessageBundle()));

        ContentId contentId = getPolicy().getContentId();

        try {
            ReadOnlyCMServer cms = getContentSession().getPolicyCMServer();

            List branchInfoList = new ArrayList();
            // Tag infos can include tags that are not branches; only BranchInfo instances are kept
            // for the select and the map.
            TagInfo[] tagInfos = cms.getAllTagInfos(contentId);

            for (int i = 0; i < tagInfos.length; i++) {
                if (tagInfos[i] instanceof BranchInfo) {
                    branchInfoList.add(tagInfos[i]);
                }
            }

            BranchInfo[] branchInfos = (BranchInfo[]) branchInfoList
                    .toArray(new BranchInfo[0]);

            for (int b = 0; b < branchInfos.length; b++) {
                BranchInfo branchInfo = branchInfos[b];
                String branchName = branchInfo.getTagName();
                branchInfoByName.put(branchName, branchInfo);

                select.addOption(branchName, branchName);
            }

            // HEAD is preselected; initVersions also falls back to the name HEAD when nothing is
            // selected.
            select.setSelectedValue("HEAD");

        } catch (Exception e) {
            // A failed tag lookup is only logged and initVersions still runs; with an empty map it
            // returns without listing any versions.
            logger.logp(Level.WARNING, CLASS, "initVersions",
                    "Could not get version infos from content", e);
        }

        initVersions(oc);
    }

    protected void initVersions(OrchidContext oc) {
        for (Iterator iterator = contentItemWidgets.iterator(); iterator
                .hasNext();) {
            OWidget widget = (OWidget) iterator.next();

            discardChild(widget);
        }

        contentItemWidgets.clear();

        ContentId contentId = getPolicy().getContentId();

        VersionInfo[] versions = null;

        try {
            versions = getContentSession().getPolicyCMServer().getVersionInfos(
                    contentId);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initVersions",
                    "Could not get version infos from content", e);
        }

        // A failed version lookup leaves the list empty after the old rows were already discarded.
        if (versions == null) {
            return;
        }

        ContentId versionInputTemplateId = null;

        try {
            ContentRead systemConfig = getContentSession().getPolicyCMServer()
                    .getContent(SystemIds.CONFIG_ROOT);

            // The template id stays null if this lookup fails, and addListItem still passes it to
            // getPolicy.
            versionInputTemplateId = systemConfig.getContentReference(
                    "dorvavia.Client", "versionItemInputTemplateId");
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initVersions",
                    "Could not get version item policy widget", e);
        }

        String branchName = select.getSelectedValue();

        if (branchName == null) {
            branchName = "HEAD";
        }

        BranchInfo branchInfo = (BranchInfo) branchInfoByName.get(branchName);

        // An unknown name, such as HEAD when no branches were loaded, leaves the list empty.
        if (branchInfo == null) {
            return;
        }

        // start on the selected branch
        int currBranch = branchInfo.getTagId();
        // version the selected branch was created from
        int branchPointVersion = branchInfo.getVersion();

        // walk versions newest first, following each branch back through
        // its branch point
        for (int i = versions.length - 1; i >= 0; i--) {
            VersionInfo versionInfo = versions[i];

            int version = versionInfo.getVersion();

            int createdOnBranch = versionInfo.getCreatedOnBranch();

            // A version is listed if it was created on the branch being followed or is that
            // branch's branch point. Example: branch B (tag 5) starts at version 3; versions 1 to
            // 3 and 6 are on HEAD (tag 1), and 4 and 5 are on B. Walking from 6 down, 6 is
            // skipped, 5 and 4 match tag 5, and 3 matches as the branch point. Then tag 1 is
            // followed and 2 and 1 are added, giving 5, 4, 3, 2, 1.
            if (createdOnBranch == currBranch || version == branchPointVersion) {
                addListItem(contentId, versionInputTemplateId, versionInfo, oc);

                if (createdOnBranch != currBranch) {
                    // When the branch point came from another branch, the walk continues on that
                    // branch with its own branch point; if no BranchInfo has that tag id, the old
                    // branch point is kept.
                    BranchInfo parentInfo = findBranchInfo(createdOnBranch);
                    if (parentInfo != null) {
                        branchPointVersion = parentInfo.getVersion();
                    }
                }

                currBranch = createdOnBranch;
            }
        }
    }

    /**
     * Linear scan of the map's values; if several names share a tag id, the first in the map's
     * iteration order wins.
     */
    private BranchInfo findBranchInfo(int tagId) {
        for (Iterator it = branchInfoByName.values().iterator(); it.hasNext();) {
            BranchInfo info = (BranchInfo) it.next();
            if (info.getTagId() == tagId) {
                return info;
            }
        }
        return null;
    }

    protected void addListItem(ContentId contentId,
            ContentId versionInputTemplateId, VersionInfo versionInfo,
            OrchidContext oc) {
        try {
            int version = versionInfo.getVersion();
            VersionedContentId versionedId = new VersionedContentId(contentId,
                    version);

            OPolicyWidget entryWidget = null;

            // Loads the policy of exactly this version, using the version item input template id.
            Policy contentVersionPolicy = getContentSession()
                    .getPolicyCMServer().getPolicy(versionedId,
                            versionInputTemplateId);

            entryWidget = (OPolicyWidget) PolicyWidgetUtil.getViewer(
                getContentSession().getContextName(), contentVersionPolicy);

            // Without a viewer for this policy in the session's context, the default version item
            // widget is used.
            if (entryWidget == null) {
                entryWidget = new ODefaultVersionItemPolicyWidget();

                entryWidget.setPolicy(contentVersionPolicy);
            }

            entryWidget.setContentSession(getContentSession());

            addAndInitChildPolicyWidget(oc, entryWidget, versionedId);
        } catch (Exception e) {
            // A failure affects only this version's row; the loop in initVersions goes on with the
            // remaining versions.
            logger.logp(Level.WARNING, CLASS, "initVersions",
                    "Could not add version item widget", e);
        }
    }

    public void addAndInitChildPolicyWidget(OrchidContext oc,
            OPolicyWidget widget, ContentId contentId) throws OrchidException {
        // Each entry is wrapped in a holder and tracked in contentItemWidgets so the next
        // initVersions call can discard it.
        OVersionInfoHolder entryHolder = new OVersionInfoHolder();

        addAndInitChild(oc, entryHolder);

        entryHolder.setListItemWidget(widget, contentId, oc);

        contentItemWidgets.add(entryHolder);
    }

    private String[] getHeadingLabels() {
        // Twelve column headings in render order; empty entries mark columns without heading text.
        return new String[] { "", "", "", "", "cm.label.Name",
                "cm.label.Created", "cm.label.Committed", "cm.label.Approved",
                "cm.label.Branch", "cm.label.Tags", "cm.label.Comment", "", };
    }
    
    public void preRender(OrchidContext oc)
    {
        // Rebuilding here means the rows always reflect the current selection and versions, at the
        // cost of a version lookup on each render.
        initVersions(oc);
    }

    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        Device device = oc.getDevice();

        select.render(oc);
        button.render(oc);

        device.println("<p>");
        device.println("<table class='info'>");
        device.println("<thead>");
        device.println("<tr>");

        String[] labels = getHeadingLabels();

        for (int i = 0; i < labels.length; i++) {
            device.println("<th>");
            device.printLocalized(labels[i]);
            device.println("</th>");
        }

        device.println("</tr>");

        device.println("</thead>");

        for (int i = 0; i < contentItemWidgets.size(); i++) {
            OListItemHolder listItemHolder = (OListItemHolder) contentItemWidgets
                    .get(i);

            // The index follows list position, so the newest listed version gets index 0.
            listItemHolder.setIndex(i);

            listItemHolder.render(oc);
        }

        device.println("</table>");
    }
}
