package com.dorvavia.cm.app.orchid.render.impl;

import com.dorvavia.cm.app.orchid.model.impl.ContentTreeEntry;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.TreeEntry;
import com.dorvavia.orchid.render.TreeRendererHelper;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

/**
 * An instance of this class can be used to render the GUI for each entry in a dorvavia content
 * tree.
 */
public class ContentTreeNavRendererHelper implements TreeRendererHelper {
    /**
     * A String format that will result in an image tag.
     */
    private static final String ICON_IMAGE_FORMAT_STRING = "<img src='%s' border='0' alt='' "
            + "style='vertical-align: middle' />";

    /**
     * The instance to use as a renderer helper in a content tree.
     */
    private final ContentInfoRendererHelper cdHelper = new ContentInfoRendererHelper();

    /**
     * Directory to use images from, looked up on first use.
     */
    private String imageDir = null;

    /**
     * Render the icon and the text title for a tree node.
     */
    @Override
    public void renderEntry(OrchidContext oc, TreeEntry entry, OTree treeWidget)
            throws OrchidException, IOException {
        // The icon is rendered before the text so it appears first in the node.
        renderEntryIcon(oc, entry, treeWidget);

        renderEntryText(oc, entry, treeWidget);
    }

    /**
     * Render the icon for an entry.
     */
    protected void renderEntryIcon(OrchidContext oc, TreeEntry entry, OTree treeWidget)
            throws OrchidException, IOException {
        String contentIdString = null;
        Device device = oc.getDevice();
        String icon = getContentIcon(oc, entry);
        // For content entries this image tag serves as the popup menu button, so clicking the icon
        // opens the menu.
        String iconImageElement = String.format(ICON_IMAGE_FORMAT_STRING, icon);

        // Only content entries get a popup menu and a localization icon. Other entries print just
        // the plain icon.
        if (entry instanceof ContentTreeEntry) {
            ContentInfo contentInfo = ((ContentTreeEntry) entry).getContentInfo();
            contentIdString = contentInfo.getId().getContentIdString();
            // If the content has no actions, renderPopupMenu prints nothing, and the icon itself
            // is not shown.
            cdHelper.renderPopupMenu(oc, contentInfo, iconImageElement);
            renderLocalizedIcon(oc, entry, treeWidget, contentIdString, device, contentInfo);
        } else {
            device.println(iconImageElement);
        }
    }

    /**
     * Renders the localization icon of the content, if it has one.
     */
    private void renderLocalizedIcon(OrchidContext oc, TreeEntry entry, OTree treeWidget,
            String contentIdString, Device device, ContentInfo contentInfo) throws OrchidException, IOException {
        String localizedIconSrc = contentInfo.getProperty("localizationIconSrc");
        String localizedIconTitle = contentInfo.getProperty("localizationIconTitle");

        // The title is localized through the message bundle only when the property is present.
        if (localizedIconTitle != null) {
            localizedIconTitle = LocaleUtil.format(localizedIconTitle, oc.getMessageBundle());
        }

        // The localization icon needs both a source and a content ID. A missing title becomes ""
        // so the alt and title attributes are still written.
        if (localizedIconSrc != null && contentIdString != null) {
            if (localizedIconTitle == null) {
                localizedIconTitle = "";
            }

            // The "_li" suffix keeps this element id distinct from the entry's own element id
            // within the tree widget.
            String id = WidgetUtil.getElementId(treeWidget, entry.getEntryId() + "_li");
            device.print("<img id='" + id + "'"
                    + " class='localizationIcon'"
                    + " src='" + WidgetUtil.escapeString(localizedIconSrc) + "' "
                    + "border='0' " + " alt='" + WidgetUtil.escapeString(localizedIconTitle) + "' "
                    + " title='" + WidgetUtil.escapeString(localizedIconTitle) + "' "
                    + "dorvavia:action" + "='" + "localizationPopup" + "' "
                    + "dorvavia:contentid" + "='" + contentIdString + "' />");
        }
    }

    /**
     * Returns the correct icon String for the given TreeEntry. Prepends the image dir if needed.
     *
     * @param oc
     * @param entry The node whose icon String is desired.
     * @return The icon String that can be used as is in any HTML tag.
     */
    private String getContentIcon(OrchidContext oc, TreeEntry entry) {
        String icon;

        // Content entries supply a complete icon path. Other entries get the image directory as a
        // prefix, so "/img" plus "/folder.gif" gives "/img/folder.gif".
        if (entry instanceof ContentTreeEntry) {
            ContentInfo contentInfo = ((ContentTreeEntry) entry).getContentInfo();
            icon = contentInfo.getIconSrc(oc);
        } else {
            // The directory is looked up on the first non-content entry and cached for later ones.
            if (imageDir == null) {
                imageDir = oc.getPathHandler().getImageDirPath();
            }
            icon = imageDir + entry.getIconPath();
        }
        
        return icon;
    }

    /**
     * Render the title and links for a entry.
     */
    protected void renderEntryText(OrchidContext oc, TreeEntry entry, OTree treeWidget)
            throws IOException {
        Device device = oc.getDevice();
        // Unlike renderEntryIcon, this method requires a ContentTreeEntry, and any other entry
        // fails the cast.
        ContentTreeEntry contentEntry = (ContentTreeEntry) entry;

        // The 'selectable' span is opened and closed under the same condition, and it wraps the
        // 'selected' span.
        if (entry.isSelectable()) {
            device.print("<span class='selectable'>");
        }

        if (entry.isSelected()) {
            device.print("<span class='selected'>");
            cdHelper.renderLabel(oc, contentEntry.getContentInfo());
            device.print("</span>");
        } else {
            cdHelper.renderLabel(oc, contentEntry.getContentInfo());
        }

        if (entry.isSelectable()) {
            device.print("</span>");
        }
    }
}
