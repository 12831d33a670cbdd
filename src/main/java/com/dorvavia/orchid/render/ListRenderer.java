/*
 * Writes an OList as HTML: a hidden input named and identified by the widget's compound id, then a
 * div with one nested div per list entry. Each entry shows an icon from the image directory
 * followed by its escaped name, wrapped in a selection link when selectable. A ListRendererHelper,
 * when set, replaces that icon and text. The widget and image directory are kept in fields that
 * render sets and the per-entry methods read, so those methods rely on render having run first.
 */
package com.dorvavia.orchid.render;

import com.dorvavia.cm.app.util.JsonUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ListEntry;
import com.dorvavia.orchid.model.ListModel;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OList;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.List;

/**
 * Default renderer for OList
 */
@PublicApi
public class ListRenderer implements Renderer {

    /**
     * Taken from the first context's path handler and kept for all later renders.
     */
    private String imageDir = null;
    /**
     * Used for list rendering different namespace context.
     */
    private ListRendererHelper rendererHelper;  

    /**
     * Set by render for the list being drawn; renderEntry and renderEntryText use it for element
     * ids and the selection link.
     */
    private OList listWidget = null;
    
    public void setRendererHelper(ListRendererHelper helper) {
        this.rendererHelper = helper;
    }

    @Override
    public void render(OrchidContext oc, OWidget widget)
            throws IOException, OrchidException {
        if (imageDir == null)
            imageDir = oc.getPathHandler().getImageDirPath();

        Device device = oc.getDevice();

        // Widgets that are not an OList produce no output at all.
        if (widget instanceof OList) {
            listWidget = (OList) widget;

            ListModel listModel = (ListModel) listWidget.getModel();

            if (listModel != null) {
                device.print(
                        "<input type='hidden' name='" + widget.getCompoundId()
                                + "' id='" + widget.getCompoundId()
                                + "' " + "value ='' />");

                device.println("<div>");

                List<?> listEntries = listModel.getList();

                for (int i = 0; i < listEntries.size(); i++) {
                    ListEntry entry = (ListEntry) listEntries.get(i);

                    renderEntry(oc, entry);
                }
            }

            device.println("</div>");
        }
    }

    protected void renderEntryIcon(OrchidContext oc, ListEntry entry
                    ) throws OrchidException, IOException {

        Device device = oc.getDevice();
        String iconPath = entry.getIconPath();

        // Entries without an icon get a transparent image, so their text lines up with entries
        // that have one; for example an image dir of '/img' gives
        // '/img/icons/transparentIcon.png'.
        if (iconPath == null)
            iconPath = "/icons/transparentIcon.png";

        device.print("<img src='" + imageDir + iconPath + "' "
                + "border='0' alt='' style='vertical-align: middle;' />");
    }

    protected void renderEntryText(OrchidContext oc, ListEntry entry)
                    throws OrchidException, IOException {

        Device device = oc.getDevice();

        // The link passes the list's element and the JSON-escaped entry id to the page script
        // selectEntry; escaping keeps quotes in the id from ending the string literal.
        if (entry.isSelectable())
            device
                    .print(" <a href='javascript:selectEntry(document.getElementById(\""
                            + listWidget.getCompoundId()
                            + "\"), \""
                            + JsonUtil.escapeJson(entry.getEntryId()) + "\")'>");

        if (entry.isSelected()) {
            device.print("<span class='selected'>" + escapeHtml(entry.getName())
                        + "</span>");
        } else {
            device.print(" " + escapeHtml(entry.getName()));
        }

        if (entry.isSelectable())
            device.println("</a>");
    }

    /**
     * Escapes & < > " and ', e.g. "a<b" becomes "a&lt;b". Null is returned unchanged and prints as
     * "null" when concatenated.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // Sized to the input length; the builder grows when escapes lengthen the text.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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

    protected void renderEntry(OrchidContext oc, ListEntry entry)
            throws IOException, OrchidException {

        Device device = oc.getDevice();

        // Null entries in the list are skipped without output.
        if (entry != null) {
            device.print("<div id='"
                    + WidgetUtil.getElementId(listWidget, entry.getEntryId())
                    + "' style='white-space: nowrap'>");

            // A helper takes over the inner markup entirely, while the wrapping div is still
            // written here.
            if (this.rendererHelper != null) {
                this.rendererHelper.renderEntry(oc, entry, listWidget);
            } else {
                ListRenderEntryUtil.renderEntryIcon(this, oc, entry);
                ListRenderEntryUtil.renderEntryText(this, oc, entry);
             }

            device.println("</div>");
        }
    }
}
