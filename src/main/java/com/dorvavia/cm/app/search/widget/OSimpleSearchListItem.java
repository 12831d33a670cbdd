/*
 * Builds one row of a search result list from a content policy. initSelf creates and registers the
 * child widgets, and localRender writes the surrounding markup and renders those children into it.
 * initSelf must run before localRender, because renderIcon and renderLink call render on icon and
 * nameLink without a null check. The copy button is drawn only when the policy's resource data
 * encodes to a non-empty clip and setShowCopyButton(true) was also called. Subclasses can add tool
 * buttons through renderChildToolButtons, which is empty here.
 */
package com.dorvavia.cm.app.search.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.orchid.widget.ContentStateRenderHelper;
import com.dorvavia.cm.app.orchid.widget.OContentIcon;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.util.UntitledListEntryToContentIdTitle;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Search hit row: a content icon, a title link that raises a view event, and an optional copy
 * button. The outer div carries the content id and input template id as dorvavia attributes next
 * to a drag handle.
 */
public class OSimpleSearchListItem extends OAbstractPolicyWidget implements
        Viewer, Editor {
    private static final long serialVersionUID = -8553638916405419236L;

    private static final Logger logger = LogUtil.getLog();

    private OContentIcon icon;
    private OFrameEventLink nameLink;
    private JSButton copyButton;

    private UntitledListEntryToContentIdTitle untitledToContentIdTitle = new UntitledListEntryToContentIdTitle();

    /**
     * Recreated on every localRender from the current policy; it supplies both the state CSS
     * classes of the outer div and the state icons beside the title.
     */
    protected ContentStateRenderHelper contentStateRenderHelper;
    /**
     * Starts false, so the copy button stays hidden until setShowCopyButton(true) is called.
     */
    private boolean displayCopyButtons;

    @Override
    public void initSelf(OrchidContext oc) {
        // Any failure, including a policy that is not a ContentPolicy, is only logged. Children
        // created before the failure stay registered, and fields assigned after it remain null.
        try {
            ContentPolicy policy = (ContentPolicy) getPolicy();

            icon = new OContentIcon();
            icon.initContent((Policy) policy, getContentSession().getPolicyCMServer());
            addAndInitChild(oc, icon);

            nameLink = new OFrameEventLink();
            addAndInitChild(oc, nameLink);

            String contentName = policy.getContent().getName();

            ContentId contentId = policy.getContentId().getContentId();
            // The converter receives both the content name and the id, and chooses the label text
            // from them.
            String label = untitledToContentIdTitle.createTitle(contentName,
                    contentId);

            nameLink.setLabel(label);
            EventData eventData = createLinkEvent(policy, oc);
            nameLink.setEventData(eventData);

            // The resource data is encoded once here and embedded into the button's onClick
            // script. An empty encoding means no copy button is created at all.
            String encodedClip = JSClipEncoder.getDefaultEncoder()
                    .encodeClip(UIUtil.getResourceData(oc, getPolicy()));

            if (!StringUtil.isEmpty(encodedClip)) {
                copyButton = JSWidgetUtil.createCopyButton(oc);
                copyButton
                        .setOnClick("JSClipboard.copyEncodedClip(\""
                                + encodedClip + "\")");

                addAndInitChild(oc, copyButton);
            }

        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initSelf",
                    "Could  not initialize", e);
        }
    }

    /**
     * The view event targets the unversioned content id, and oc is not used.
     */
    private EventData createLinkEvent(ContentPolicy policy, OrchidContext oc) {
        return Actions.getViewEventData(policy.getContent().getContentId()
                .getContentId());
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        Device device = oc.getDevice();

        // Building the helper at render time makes the classes and icons reflect the policy's
        // state when the row is drawn, not when it was initialised.
        contentStateRenderHelper = new ContentStateRenderHelper(
                (ContentPolicy) getPolicy());

        try {
            // Both ids are written as unversioned id strings. A CMException while reading them is
            // logged and rethrown wrapped in an OrchidException.
            device.println("<div class='simpleSearchHit "
                    + contentStateRenderHelper.getStateCssClassNames()
                    + "' dorvavia:contentid='"
                    + getPolicy().getContentId().getContentId()
                            .getContentIdString()
                    + "' dorvavia:inputtemplateid='"
                    + getPolicy().getInputTemplate().getContentId()
                            .getContentId().getContentIdString() + "'>");

            device.println("<div class='draghandle'><img src='images/handle.gif'/></div>");

            renderEntryHeader(device, oc);

            device.println("</div>");
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "localRender",
                    "Could not render entry", e);

            throw new OrchidException(e);
        }
    }

    private void renderEntryHeader(Device device, OrchidContext oc)
            throws OrchidException, IOException {
        device.println("<div class=\"listEntryHeader\">");

        // The toolbox is printed before the title, so the tools come first in the header markup.
        renderToolbox(device, oc);
        renderContentTitle(device, oc);

        device.println("</div>");
    }

    private void renderToolbox(Device device, OrchidContext oc)
            throws OrchidException, IOException {
        device.println("<div class='tools'>");
        // Buttons added by subclasses come before the copy button.
        renderChildToolButtons(device, oc);

        renderToolButtons(device, oc);
        device.println("</div>");
    }

    protected void renderChildToolButtons(Device device, OrchidContext oc)
            throws OrchidException, IOException {
    }

    private void renderToolButtons(Device device, OrchidContext oc)
            throws OrchidException, IOException {

        // Both checks are needed: copyButton is null when the clip was empty, and
        // displayCopyButtons is false unless enabled.
        if (copyButton != null && displayCopyButtons) {
            copyButton.render(oc);
        }
    }

    private void renderContentTitle(Device device, OrchidContext oc)
            throws OrchidException, IOException {
        device.println("<div class=\"listEntryContentInfo\">");
        renderIcon(device, oc);

        if (contentStateRenderHelper != null) {
            // State icons sit between the content icon and the title link.
            contentStateRenderHelper.renderIcons(oc);
        }

        renderLink(device, oc);
        device.println("</div>");
    }

    private void renderIcon(Device device, OrchidContext oc)
            throws OrchidException, IOException {
        icon.render(oc);
    }

    private void renderLink(Device device, OrchidContext oc)
            throws OrchidException, IOException {
        nameLink.render(oc);
    }

    /**
     * This only affects rendering; initSelf creates the button whether or not this flag is set.
     */
    public void setShowCopyButton(boolean displayCopyButtons) {
        this.displayCopyButtons = displayCopyButtons;
    }
}
