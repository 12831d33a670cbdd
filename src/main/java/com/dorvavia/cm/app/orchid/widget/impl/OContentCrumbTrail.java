package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.AncestorModel;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Widget that displays a Content Trail. It takes ContentIds or a list of
 * contents as input to be able to build up the Content Trail.
 */
public class OContentCrumbTrail extends OExtendedWidgetBase {

    private static String CLASS = OContentCrumbTrail.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Denotes an unlimited amount of trail levels, i.e. that the number levels
     * of the trail should not be limited.
     */
    private static final int UNLIMITED_TRAIL_SIZE = -1;

    private static final int UNLIMITED_TRAIL_ENTRY_LENGTH = -1;

    /**
     * The trail of views.
     */
    private List<OFrameEventLink> trail = new ArrayList<OFrameEventLink>();

    /**
     * The ancestor model that we use to browse the hierarchy.
     */
    private AncestorModel ancestorModel = new AncestorModel();

    /**
     * The maximum number of trial levels to show, or UNLIMITED_TRAIL_SIZE.
     */
    private final int maxNumberOfTrailLevels;

    /**
     * for formatting the input string with "...", if too long.
     */
    private final int maxTrailEntryLength;

    /**
     * Flag to denote that the trail has been shortened to match the
     * maxNumberOfTrailLevels demands.
     */
    private boolean trailHasBeenCut;

    public OContentCrumbTrail() {
        this(UNLIMITED_TRAIL_SIZE, UNLIMITED_TRAIL_ENTRY_LENGTH);
    }

    /**
     * @param maxNumberOfTrailLevels
     *            The maximum number of trial levels to show, or
     *            UNLIMITED_TRAIL_SIZE.
     */
    public OContentCrumbTrail(int maxNumberOfTrailLevels, int maxTrailEntryLength) {
        ancestorModel.init();
        this.maxTrailEntryLength = maxTrailEntryLength;
        this.maxNumberOfTrailLevels = maxNumberOfTrailLevels;
    }

    public void setHierarchyModel(HierarchyModel hierarchyModel) {
        ancestorModel.setHierarchyModel(hierarchyModel);
    }

    public HierarchyModel getHierarchyModel() {
        return ancestorModel.getHierarchyModel();
    }

    public void setTrailContent(ContentId lastContentId, ContentId additionalContentId,
                                OrchidContext oc) throws OrchidException, CMException {
        if (ancestorModel.getHierarchyModel() == null) {
            logger.logp(Level.WARNING, CLASS, "setTrailContent",
                    "No hierarchy model defined");
            return;
        }

        PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();

        // lastContentId is replaced by an existing version or the latest id, so the read below and
        // the ancestor lookup use the same id.
        lastContentId = PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(cmServer, lastContentId);

        ContentRead content = cmServer.getContent(lastContentId);

        // The resulting order is the additional content (if any), then the last content, then its
        // ancestors as the model returns them. setTrailContent(List) reverses this order for
        // display.
        List contents = ancestorModel.getAncestors(lastContentId);
        contents.add(0, content);

        if (additionalContentId != null) {
            ContentRead additionalContent = PolicyCMServerVersionUtil.getContent(cmServer, additionalContentId);
            contents.add(0, additionalContent);
        }

        setTrailContent(contents, oc);
    }

    /**
     * Sets the content to display as the trail. For instance if Folder1.Folder2
     * is parsed in this list then the trail will look as "Folder1 > Folder2".
     * The format of the list is a list of ContentRead.
     *
     * @param contents {@link List} of {@link ContentRead}
     */
    public void setTrailContent(List contents, OrchidContext oc)
            throws OrchidException, CMException {
        trail = new ArrayList<OFrameEventLink>();
        trailHasBeenCut = false;

        List<ContentRead> actualTrailContents = contents;
        // A negative limit means unlimited. With a limit of 3 and 5 contents, the first 3 entries
        // are kept and rendering starts with "... >". A limit of 0 leaves the trail empty.
        if (maxNumberOfTrailLevels > UNLIMITED_TRAIL_SIZE &&
                contents.size() > maxNumberOfTrailLevels &&
                contents.size() > 0) {
            actualTrailContents = contents.subList(0, maxNumberOfTrailLevels);
            trailHasBeenCut = true;
        }

        // Without a home department no link is created, and the trail stays empty.
        ContentId homeDepartmentId = WidgetCMUserUtil.getHomeDepartmentId(DorvaviaApplication.getUser(oc));

        if (homeDepartmentId != null) {
            for (int i = 0; i < actualTrailContents.size(); i++) {
                try {
                    ContentRead content = actualTrailContents.get(i);
                    ContentId id = content.getContentId();

                    OFrameEventLink viewContentLink = new OFrameEventLink();
                    addAndInitChild(oc, viewContentLink);

                    String label = content.getName();

                    // Empty or missing names fall back to the localized unnamed label before any
                    // shortening.
                    if (label == null || label.length() == 0) {
                        label = LocaleUtil.format("cm.label.Unnamed",
                                oc.getMessageBundle());
                    }
                    // With a limit of 10, "Department News" becomes "Department...". A limit of 0
                    // turns any name into "...".
                    if (maxTrailEntryLength > UNLIMITED_TRAIL_ENTRY_LENGTH &&
                            label.length() > maxTrailEntryLength) {
                        label = label.substring(0, maxTrailEntryLength) + "...";
                    }
                    viewContentLink.setLabel(label);

                    EventData ed = EventDataUtil.createContentEventData(
                            "view", id, null);
                    viewContentLink.setEventData(ed);

                    // Inserting at the front reverses the list, so the first content in the list
                    // is rendered last.
                    trail.add(0, viewContentLink);

                    // The walk stops at the home department. It is included itself, and entries
                    // after it in the list are never shown.
                    if (id.equalsIgnoreVersion(homeDepartmentId)) {
                        return;
                    }
                } catch (PermissionDeniedException pde) {
                    // no permission to view content, skip it
                    logger.logp(Level.FINE, CLASS, "setTrailContent",
                            "Not permitted to view content", pde);
                }
            }
        }
    }

    public List<OFrameEventLink> getTrail() {
        return trail;
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {

        Device device = oc.getDevice();

        List<OFrameEventLink> trail = getTrail();
        if (trail != null && trail.size() > 0) {
            device.println("<span class='crumbTrail'>");

            // This marks that entries were dropped, at the rendered start of the trail.
            if (trailHasBeenCut) {
                device.print("... &gt; ");
            }

            //render the trail.
            for (int i = 0; trail != null && i < trail.size(); i++) {
                OFrameEventLink link = trail.get(i);
                link.render(oc);

                // The separator goes only between links, never after the last one.
                if (i + 1 < trail.size()) {
                    device.print(" &gt; ");
                }
            }
            device.println("</span>");
        }
    }
}
