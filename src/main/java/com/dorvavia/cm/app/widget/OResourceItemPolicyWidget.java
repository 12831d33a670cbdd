/*
 * Displays one resource from a resource list as a row: a delete button (edit mode only), a copy
 * button, an optional icon, and either a link to the referenced content or the plain resource
 * name. initSelf creates the child widgets. initValueFromPolicy then fills them from the
 * ResourcePolicy, decides whether the link is used and gives the delete button the parent list
 * widget. refreshResource sets the delete button's index to the resource's current position in the
 * parent's ResourceListPolicy. This requires a parent policy widget that is a JSWidget and holds a
 * ResourceListPolicy.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.policy.ResourceListPolicy;
import com.dorvavia.cm.app.policy.ResourcePolicy;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.impl.OResourceDeleteJSButton;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * A widget that is used to display a single Resource.
 */
@PublicApi
public class OResourceItemPolicyWidget extends OAbstractPolicyWidget
    implements Editor, Viewer
{
    private static final Logger LOGGER = Logger.getLogger(OResourceItemPolicyWidget.class.getName());

    protected JSButton _copyButton;

    protected JSButton _deleteButton;

    protected OFrameEventLink _contentNameLink;

    /**
     * Starts false and is set to true only in initValueFromPolicy, when the contentId value yields
     * a non-null ContentId.
     */
    protected boolean _useContentNameLink = false;

    public void initSelf(OrchidContext oc) throws OrchidException {
        _copyButton = JSWidgetUtil.createCopyButton(
            oc, "cm.label.CopyResource");
        _copyButton.setStylesheetClass("resourceCopy");
        addAndInitChild(oc, _copyButton);

        _deleteButton = new OResourceDeleteJSButton();
        _deleteButton.setStylesheetClass("resourceCopy");
        _deleteButton.setTooltip(LocaleUtil.format(
            "cm.label.RemoveResource", oc.getMessageBundle()));
        addAndInitChild(oc, _deleteButton);

        _contentNameLink = new OFrameEventLink();
        addAndInitChild(oc, _contentNameLink);
    }

    public void initValueFromPolicy() throws CMException {
        ResourcePolicy resource = (ResourcePolicy) getPolicy();

        // An empty or missing contentId skips the link. A contentId that ContentIdFactory rejects
        // with IllegalArgumentException also leaves the name rendered as plain text.
        if (!StringUtil.isEmpty(resource.getValue("contentId"))) {
            try {
                ContentId id = ContentIdFactory.createContentId(resource.getValue("contentId"));
                if (id != null) {
                    _contentNameLink.setLabel(resource.getName());
                    _contentNameLink.setEventData(Actions.getViewEventData(id.getContentId()));
                    _useContentNameLink = true;
                }
            }
            catch (IllegalArgumentException e) {
                // just leave the resource for the useContentNameLink to false
            }
        }

        // The encoded resource is placed in a double-quoted script string, and clicking the button
        // passes it to JSClipboard.copyEncodedClip.
        _copyButton.setOnClick("JSClipboard.copyEncodedClip(\"" +
                               resource.encode() + "\")");
        // The delete button is tied to the parent list widget; the cast fails unless that parent
        // implements JSWidget.
        _deleteButton.setFieldWidget((JSWidget) getParentPolicyWidget());
        // Runs here so the delete button has its index before the first render.
        refreshResource();
    }

    /**
     * Updates the delete button with the resource's current index
     * in the parent resource list.
     */
    void refreshResource() throws CMException {
        ResourcePolicy resource = (ResourcePolicy) getPolicy();
        LOGGER.fine("refreshing: " + resource);

        ((OResourceDeleteJSButton) _deleteButton)
            .setResourceIndex(((ResourceListPolicy) getParentPolicyWidget()
                               .getPolicy()).indexOf(resource));
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        try {
            Device device = oc.getDevice();

            ResourcePolicy resource = (ResourcePolicy) getPolicy();
            // The delete button depends on the parent's edit mode, while the copy button is always
            // rendered.
            if (PolicyWidgetUtil.isEditMode(getParentPolicyWidget())) {
                _deleteButton.render(oc);
            }
            _copyButton.render(oc);

            renderResourceIcon(oc, device, resource);

            device.println("<div class='resourceText'>");

            renderResourceContent(oc, device, resource);

            device.println("</div>");
        }
        catch (CMException e) {
            // Wraps CMException from reading the policy so render only throws OrchidException or
            // IOException.
            throw new OrchidException(e);
        }
    }

    protected void renderResourceIcon(OrchidContext oc, Device device,
            ResourcePolicy resource) throws IOException, OrchidException,
            CMException {
        // write the icon
        if (resource.getValue("iconSrc") != null) {
            // The icon is written only when iconSrc is set; each value is escaped because it sits
            // inside a single-quoted attribute.
            device.print("<img src='" +
                escapeHtml(resource.getValue("iconSrc")) +
                "' class='resourceIcon'");

            // contentId, when present, serves as both the alt text and the hover title of the
            // icon.
            if (resource.getValue("contentId") != null) {
                device
                .print(" alt='"
                        + escapeHtml(resource.getValue("contentId"))
                        + "' title='"
                        + escapeHtml(resource
                                .getValue("contentId"))
                        + "'");
            }

            device.println("/>");
        }
    }

    protected void renderResourceContent(OrchidContext oc, Device device,
            ResourcePolicy resource) throws IOException, OrchidException,
            CMException {
        // write the contentReference if formed as a link, otherwise print the content name
        if (_useContentNameLink) {
            // The link widget renders the label and view event set in initValueFromPolicy;
            // otherwise the name is escaped before printing.
            _contentNameLink.render(oc);
        }
        else {
            device.println(escapeHtml(resource.getName()));
        }
    }

    /**
     * Escapes the five HTML-significant characters, including both quote kinds, so a value can sit
     * inside an attribute or in text. For example, "a<b's" becomes "a&lt;b&#39;s". Null passes
     * through as null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
