/*
 * Renders one row of a content list: a container whose CSS classes reflect the content state,
 * holding an optional copy button, lock info, an optional selection checkbox, the content icon,
 * state icons, the popup menu and label, and extra HTML. The ContentInfo must be set before
 * initSelf, because init passes it to the icon and lock widgets and encodes its resource data into
 * the copy button's click script and the checkbox value. The selection state lives in the
 * checkbox. On each render the content is fetched from the CM server to choose its state classes
 * and icons.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.render.impl.ContentInfoRendererHelper;
import com.dorvavia.cm.app.orchid.widget.ContentStateRenderHelper;
import com.dorvavia.cm.app.orchid.widget.OLockInfo;
import com.dorvavia.cm.app.orchid.widget.Selectable;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single item in a list.
 */
public class OContentListItem extends OWidgetBase implements Selectable {
    private static String CLASS = OContentListItem.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    protected ContentInfoRendererHelper cdHelper = new ContentInfoRendererHelper();

    protected ContentInfo contentInfo;

    /** Selection checkbox. Managed by this content list item. */
    protected OCheckbox checkbox = new OCheckbox();

    /**
     * Displays lock information about the content.
     */
    protected OLockInfo lockInfo = new OLockInfo();

    /**
     * This item never calls setJSCopy on the icon, so the icon renders without its own copy
     * controls. The row's copy button is used instead.
     */
    protected OContentInfoIcon contentIcon = new OContentInfoIcon();

    protected JSButton _copyButton;

    protected String extraInfo;

    /**
     * By default the checkbox is hidden, while the menu, label and copy button are shown.
     */
    protected boolean showCheckbox = false;

    protected boolean showMenu = true;

    protected boolean showLabel = true;

    protected boolean showCopyButton = true;
    private static final Logger LOG = LogUtil.getLog();
    private ContentStateRenderHelper contentStateRenderHelper;

    public void initSelf(OrchidContext oc) throws OrchidException {
        addAndInitChild(oc, checkbox);

        addAndInitChild(oc, contentIcon);

        // An item with no ContentInfo still gets its checkbox, icon and lock widgets, but the lock
        // widget receives no lock data.
        if (contentInfo != null) {
            contentIcon.setContentInfo(contentInfo);
        }

        if (contentInfo != null) {
            lockInfo.setLockInfo(contentInfo.getLockInfo());
        }

        addAndInitChild(oc, lockInfo);

        lockInfo.setStylesheetClass("right");

        // The button is created in every case. Without resource data it has no click handler, yet
        // it still renders while showCopyButton is true.
        _copyButton = JSWidgetUtil.createCopyButton(oc,
                "cm.label.CopyContentReference");

        if (contentInfo != null) {
            Map resourceData = contentInfo.getResourceData();

            if (resourceData != null) {
                String encodedClip = JSClipEncoder.getDefaultEncoder()
                        .encodeClip(resourceData);

                // The same encoded clip is used for both the click script and the checkbox value
                // below.
                _copyButton.setOnClick("JSClipboard.copyEncodedClip(\""
                        + encodedClip + "\")");

                // Because the checkbox value is the encoded clip, a checked box submits the clip
                // for this row.
                checkbox.setInitialValue(encodedClip);
            }
        }

        addAndInitChild(oc, _copyButton);
    }

    public void setContentInfo(ContentInfo contentInfo) {
        this.contentInfo = contentInfo;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public boolean isSelected() {
        return isChecked();
    }

    public void setSelected(boolean selected) {
        setChecked(selected);
    }

    /**
     * Being selectable means the checkbox is enabled. Whether it is shown is controlled separately
     * by setShowCheckbox.
     */
    public void setSelectable(boolean selectable) {
        setCheckboxEnabled(selectable);
    }

    public boolean isChecked() {
        return checkbox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkbox.setChecked(checked);
    }

    public void setCheckboxEnabled(boolean enabled) {
        checkbox.setEnabled(enabled);
    }

    public void setShowCheckbox(boolean show) {
        showCheckbox = show;
    }

    public void setShowCopyButton(boolean show) {
        showCopyButton = show;
    }

    public void setShowLabel(boolean show) {
        showLabel = show;
    }

    public void setShowMenu(boolean show) {
        showMenu = show;
    }

    /**
     * Requires a ContentInfo. OContentListTable.postDecode calls this for every checked item.
     */
    public ContentId getContentId() {
        return contentInfo.getId();
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public OLockInfo getLockInfo() {
        return lockInfo;
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        
        if (contentInfo != null) {
            // The content is looked up on every render. If the lookup fails, getContent returns
            // null and the helper is built with null.
            Content content = getContent(contentInfo.getId(), oc);
            contentStateRenderHelper = new ContentStateRenderHelper(content);
            
            device.print("<div class=\"customContainer" + contentStateRenderHelper.getStateCssClassNames() + "\">");
        } else {
        	device.print("<div>");
        }
        
        if (showCopyButton && _copyButton != null) {
            device.println("<div class='right'>");
            _copyButton.render(oc);
            device.println("</div>");
        }
        
        if (lockInfo != null) {
            lockInfo.render(oc);
        }
        
        if (showCheckbox) {
            checkbox.render(oc);
        }
        
        contentIcon.render(oc);
        
        // The helper is created only in the branch above, so the state icons appear only for items
        // that have a ContentInfo.
        if (contentInfo != null && contentStateRenderHelper != null) {
        	contentStateRenderHelper.renderIcons(oc);
        }
        
        // Called even when contentInfo is null. The showMenu and showLabel flags decide what the
        // helper draws.
        cdHelper.renderPopupMenuAndLabel(oc, contentInfo, showMenu, showLabel);
        
        if (extraInfo != null) {
            device.println(extraInfo);
        }

        device.println("</div>");
    }

    /**
     * Returns null after logging a warning on a CMException, so a failed lookup does not stop the
     * row from rendering.
     */
    private Content getContent(ContentId contentId, OrchidContext oc) {
        PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
        try {
            return (Content) cmServer.getContent(contentId);
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not retrieve content.", e);
            return null;
        }
    }

}
