/*
 * Renders one content-list entry as HTML: a referred content and, when present, its toc-entry
 * metadata content, each with icons, a link and date tooltips, plus optional list statistics.
 * setContentReference supplies the two ids. initSelf fetches the CM server and date format and
 * creates the child widgets. updateSelf resolves the ids and loads names, icons, dates and lock
 * info into those children and fields. localRender prints markup from that state, so calls must
 * run in the order initSelf, then updateSelf, then localRender, with the ids set before
 * updateSelf.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.orchid.util.impl.UIContextUtil;
import com.dorvavia.cm.app.orchid.widget.OContentIdLink;
import com.dorvavia.cm.app.orchid.widget.OContentListEntryStatisticsData;
import com.dorvavia.cm.app.orchid.widget.OLockInfo;
import com.dorvavia.cm.app.orchid.widget.impl.OContentInfoIcon;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.DefaultContentInfoBuilder;
import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A WCM-specific, more information dense PolicyWidget to be displayed on Content List Pages and
 * other list-like situations.
 */
@PublicApi
public class ODefaultContentListItemPolicyWidget extends OAbstractPolicyWidget implements Viewer,
        Editor, ContentListItem
{
    private static final Logger LOG = LogUtil.getLog();

    /** An OLockInfo which represents the lock of the shown policy. */
    private OLockInfo lockInformation;

    /** An icon which represents the toc entry of the shown policy */
    private OContentInfoIcon tocEntryIcon;

    /**
     * Icon for the referred content, given its ContentInfo in updateSelf and rendered right after
     * the lock icon.
     */
    private OContentInfoIcon referredIcon;

    /** A link which represents which content the shown policy points to */
    private OContentIdLink referredContentLink;

    /**
     * Link labelled with the toc entry's name, or the localized unknown-name label when reading
     * the name is denied.
     */
    private OContentIdLink tocEntryLink;

    /**
     * System date format from DateFormatFactory, used for the creation and commit dates in the
     * title tooltips.
     */
    private ThreadLocalDateFormat dateFormatter;

    private ContentRead referredContent;

    private ContentRead tocEntry;

    private ContentList contentList;

    /**
     * Set by setContentReference; localRender prints the referred block whenever this is non-null,
     * even if it did not resolve.
     */
    private ContentId referredId;

    private ContentId tocEntryId;

    /**
     * Commit date of the resolved referred content's version; null until a referred id resolves.
     */
    private Date referredCommitDate;

    /**
     * Stays null when the content reports a creation time of -1.
     */
    private Date referredCreateDate;

    /**
     * Set true in updateSelf only when the toc-entry id resolves; gates the whole toc-entry block
     * in localRender.
     */
    private boolean showTocEntryInfo = false;

    /**
     * Chooses between the referred link and the italic Missing label in localRender.
     */
    private boolean referredIdExists = false;

    private boolean tocEntryIdExists = false;

    /** If set, statistics about how popular this entry is in the current list are outputted */
    private boolean renderStatistics = false;

    /** Statistics of this entry in the current list */
    protected OContentListEntryStatisticsData statistics;

    /**
     * Taken from the content session in initSelf; updateSelf uses it for every lookup, so initSelf
     * must run first.
     */
    private PolicyCMServer cmServer;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        cmServer = getContentSession().getPolicyCMServer();

        DateFormatFactory dateFormatFactory = new DateFormatFactory(cmServer);
        dateFormatter = dateFormatFactory.getSystemDateFormat(oc);

        // print statistics?
        if (getPolicy() != null) {
            // Read from this widget's own policy with default false; with no policy, statistics
            // stay off.
            renderStatistics = PolicyUtil.getParameterAsBoolean(
                    "showStatistics", false, getPolicy());
        }

        // Only create the statistics component if we should output them.
        if (renderStatistics) {
            // statistics stays null unless enabled, so updateSelf and localRender both guard it
            // with renderStatistics.
            statistics = new OContentListEntryStatisticsData();
            addAndInitChild(oc, statistics);
        }

        lockInformation = new OLockInfo();
        addAndInitChild(oc, lockInformation);

        referredIcon = new OContentInfoIcon();
        addAndInitChild(oc, referredIcon);

        tocEntryIcon = new OContentInfoIcon();
        addAndInitChild(oc, tocEntryIcon);

        referredContentLink = new OContentIdLink();
        addAndInitChild(oc, referredContentLink);

        tocEntryLink = new OContentIdLink();
        addAndInitChild(oc, tocEntryLink);
    }

    /**
     * Takes the referred content id and the reference metadata id, which this widget shows as the
     * toc entry.
     */
    @Override
    public void setContentReference(ContentReference contentReference)
    {
        referredId = contentReference.getReferredContentId();
        tocEntryId = contentReference.getReferenceMetaDataId();
    }

    @Override
    public void setContentList(ContentList contentList)
    {
        this.contentList = contentList;
    }

    public ContentList getContentList()
    {
        return contentList;
    }

    /**
     * Ignored; the entry content and index are not used by this widget.
     */
    @Override
    public void setContentListContent(Content content)
    {
    }

    @Override
    public void setIndex(int index)
    {
    }

    @Override
    public boolean suppressDecoration()
    {
        // Returning false keeps the normal decoration around the widget.
        return false;
    }

    /**
     * Called each time this widget should reread data from policy and update its internal program
     * state. The widget must not alter the policy / cm server here.
     */
    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException
    {
        // A CMException anywhere aborts the rest and is only logged, so if the referred lookup
        // fails, the toc-entry part is not loaded and earlier fields keep their values.
        try {
            ContentInfoBuilder ciBuilder = new DefaultContentInfoBuilder();

            // Resolves the id to an existing one or the latest version; a null result skips the
            // whole referred block, leaving referredIdExists unchanged.
            ContentId refId = PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(cmServer,
                    referredId);

            if (refId != null) {
                referredIdExists = true;

                Policy referredPolicy = cmServer.getPolicy(refId);

                referredContent = referredPolicy.getContent();

                String referredName;

                try {
                    referredName = referredContent.getName();
                }
                catch (PermissionDeniedException e1) {
                    // Permission denied on the name still yields a link, labelled with the
                    // localized unknown-name text.
                    referredName = LocaleUtil.format("cm.label.UnknownName",
                            oc.getMessageBundle());
                }

                referredContentLink.setContentId(refId);
                referredContentLink.setLabel(referredName);

                // Add statistics if needed
                if (renderStatistics) {
                    // statistics is tied to the resolved id, this server and the current list only
                    // when it was created in initSelf.
                    statistics.setContentId(refId);
                    statistics.setPolicyCMServer(cmServer);
                    statistics.setContentList(getContentList());
                }

                ContentInfo referredContentInfo = new ContentInfo();
                // The version is marked significant when CapabilityNames.isExplicitVersion reports
                // refId as an explicit version.
                referredContentInfo.setSignificantVersion(CapabilityNames.isExplicitVersion(refId));

                // Add icon
                ciBuilder.fillContentInfo(referredContentInfo, refId, referredPolicy, cmServer,
                        getContentSession().getUserId(), UIContextUtil.getUIContext(this), oc);
                referredIcon.setContentInfo(referredContentInfo);

                VersionInfo referredVersionInfo = referredContent.getVersionInfo();
                referredCommitDate = referredVersionInfo.getVersionCommitDate();

                long referredCreateTime = referredContent.getContentCreationTime();

                // -1 means no creation time, so referredCreateDate keeps its previous value.
                if (referredCreateTime != -1) {
                    referredCreateDate = new Date(referredCreateTime);
                }

                LockInfo referredLockInfo = referredContent.getLockInfo();
                lockInformation.setLockInfo(referredLockInfo);
            }

            // The toc entry gets a name, link and icon only; no dates, lock info or statistics are
            // read from it.
            ContentId tocId = PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(cmServer,
                    tocEntryId);

            if (tocId != null) {
                tocEntryIdExists = true;

                showTocEntryInfo = true;

                Policy tocEntryPolicy = cmServer.getPolicy(tocId);

                tocEntry = tocEntryPolicy.getContent();

                String tocEntryName;

                try {
                    tocEntryName = tocEntry.getName();
                }
                catch (PermissionDeniedException e1) {
                    tocEntryName = LocaleUtil.format("cm.label.UnknownName",
                            oc.getMessageBundle());
                }

                tocEntryLink.setContentId(tocId);
                tocEntryLink.setLabel(tocEntryName);

                // Unlike the referred ContentInfo, significant version is left at its default
                // here.
                ContentInfo tocEntryContentInfo = new ContentInfo();

                // Add icon
                ciBuilder.fillContentInfo(tocEntryContentInfo, tocId, tocEntryPolicy, cmServer,
                        getContentSession().getUserId(), UIContextUtil.getUIContext(this), oc);
                tocEntryIcon.setContentInfo(tocEntryContentInfo);
            }
        }
        catch (CMException e) {
            // Logged at WARNING; updateSelf still returns normally so rendering proceeds with
            // partial state.
            LOG.logp(Level.WARNING, CLASS, "preRender",
                    "Error while updating toc item info", e);
        }
    }

    /**
     * Marks up the content. Note that localRender is called instead of render.
     */
    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        // Markup is printed directly to the device; child widgets render inline in the order
        // called here.
        Device device = oc.getDevice();

        device.print("<div class='contentInfo'>");

        // Only print tocEntryInformation, if a toc-entry actually exists.
        if (showTocEntryInfo) {
            device.print("<div class='contentMeta'>");

            tocEntryIcon.setStylesheetClass("icon");
            tocEntryIcon.render(oc);

            // The tooltip uses the referred content's dates, not the toc entry's: with both dates
            // set it reads "Inserted : d1. Modified : d2. ", and it is empty when neither is set.
            StringBuilder more = new StringBuilder();
            if (referredCreateDate != null) {
                more.append(LocaleUtil.format("cm.label.Inserted", oc.getMessageBundle())
                        + " : " + dateFormatter.format(referredCreateDate));
                more.append(". ");
            }

            if (referredCommitDate != null) {
                more.append(LocaleUtil.format("cm.label.Modified", oc.getMessageBundle())
                        + " : " + dateFormatter.format(referredCommitDate));
                more.append(". ");
            }

            device.print("<span class='contentname' title='" + more.toString() + "'>");

            // Both flags are set together in updateSelf, so inside this block the link is the
            // branch taken.
            if (tocEntryIdExists) {
                tocEntryLink.render(oc);
            }
            else {
                device.print("<i>");
                device.printLocalized("cm.label.Missing");
                device.print("</i>");
            }

            device.print("</span>");

            device.print("</div>");

            device.print("<div class='clearer'></div>");
        }

        // Example: referredId set but not resolvable gives icons with no loaded info and an italic
        // Missing label in place of the link.
        if (referredId != null) {
            device.print("<div class='contentMeta'>");

            // Lock state is drawn before the content icon, both styled as icons.
            lockInformation.setStylesheetClass("icon");
            lockInformation.render(oc);

            referredIcon.setStylesheetClass("icon");
            referredIcon.render(oc);

            StringBuilder more = new StringBuilder();
            // Same dates as the toc-entry tooltip, but the creation date is labelled Created
            // instead of Inserted.
            if (referredCreateDate != null) {
                more.append(LocaleUtil.format("cm.label.Created", oc.getMessageBundle())
                        + " : " + dateFormatter.format(referredCreateDate));
                more.append(". ");
            }

            if (referredCommitDate != null) {
                more.append(LocaleUtil.format("cm.label.Modified", oc.getMessageBundle())
                        + " : " + dateFormatter.format(referredCommitDate));
                more.append(". ");
            }

            String creationInfo = more.toString();

            device.print("<span class='contentname' title='" + creationInfo + "'>");

            if (referredIdExists) {
                referredContentLink.render(oc);
            }
            else {
                device.print("<i>");
                device.printLocalized("cm.label.Missing");
                device.print("</i>");
            }

            device.print("</span>");

            device.print("</div>");
        }

        // Statistics follow both blocks, inside the contentInfo div.
        if (renderStatistics) {
            statistics.render(oc);
        }

        // The inner clearer ends floats inside contentInfo; the outer one after the closing div
        // ends them for the following list item.
        device.print("<div class='clearer'></div>");
        device.print("</div>");
        device.print("<div class='clearer'></div>");
    }
}
