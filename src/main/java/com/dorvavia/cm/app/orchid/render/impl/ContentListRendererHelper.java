package com.dorvavia.cm.app.orchid.render.impl;

import com.dorvavia.cm.app.orchid.model.impl.ContentListEntry;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ListEntry;
import com.dorvavia.orchid.render.ListRendererHelper;
import com.dorvavia.orchid.widget.OList;

import java.io.IOException;

/**
 * Container for common code relating to rendering dorvavia content list selections.
 */
public class ContentListRendererHelper implements ListRendererHelper {
    /**
     * The instance to use as a renderer helper in a content listing.
     */
    private ContentInfoRendererHelper cdHelper = null;

    /** Directory holding the images, looked up on first use */
    private String imageDir = null;

    /**
     * Render the icon and the text title for a list item.
     */
    @Override
    public void renderEntry(OrchidContext oc, ListEntry entry, OList listWidget)
            throws OrchidException, IOException {
        // The helper is created on the first render and shared by every later entry.
        if (cdHelper == null)
            cdHelper = new ContentInfoRendererHelper();

        // The icon is printed before the text so that it sits to the left of the label.
        renderEntryIcon(oc, entry, listWidget);
        renderEntryText(oc, entry, listWidget);
    }

    /**
     * Render the icon for an entry.
     */
    protected void renderEntryIcon(OrchidContext oc, ListEntry entry, OList listWidget)
            throws OrchidException, IOException {
        if (imageDir == null)
            imageDir = oc.getPathHandler().getImageDirPath();

        Device device = oc.getDevice();

        device
                .print("<img src='" + imageDir + entry.getIconPath() + "' " + "border='0' alt='not expanded' "
                        + "style='vertical-align: middle' />");
    }

    /**
     * Render the title and links for a entry.
     */
    protected void renderEntryText(OrchidContext oc, ListEntry entry, OList listWidget)
            throws OrchidException, IOException {
        if (entry instanceof ContentListEntry) {
        } else {
        }

        Device device = oc.getDevice();
        // Entries must be ContentListEntry instances, because any other ListEntry fails this cast.
        ContentListEntry contentEntry = (ContentListEntry) entry;

        // A selected entry gets an extra span with class 'selected' around its menu and label.
        // Apart from that span, the output is the same.
        if (entry.isSelected()) {
            device.print("<span class='selected'>");
            // This relies on cdHelper having been created in renderEntry, so calling
            // renderEntryText first would find it null.
            cdHelper.renderPopupMenuAndLabel(oc, contentEntry.getContentInfo());
            device.print("</span>");
        } else {
            cdHelper.renderPopupMenuAndLabel(oc, contentEntry.getContentInfo());
        }
    }
}
