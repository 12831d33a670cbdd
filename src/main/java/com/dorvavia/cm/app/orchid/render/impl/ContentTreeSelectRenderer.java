package com.dorvavia.cm.app.orchid.render.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ModelOwner;
import com.dorvavia.orchid.model.TreeEntry;
import com.dorvavia.orchid.model.TreeModel;
import com.dorvavia.orchid.render.AjaxTreeRenderer;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.Iterator;

/**
 * Renders an OTree for selecting a content node.
 */
public class ContentTreeSelectRenderer extends AjaxTreeRenderer {
   /**
    * See {@link AjaxTreeRenderer#AjaxTreeRenderer(boolean, String)} for details on the parameters.
    *
    * @param enableAjax Should Ajax select & expand be enabled?
    * @param postFormNode Name of the ancestor node that contains the form for this tree.
    */
   public ContentTreeSelectRenderer(boolean enableAjax, String postFormNode) {
       super(enableAjax, postFormNode);
   }

   /**
    * Custom render method. Lists the unsuccessfully selected entries, if any, before rendering
    * the tree.
    */
    @Override
    public void render(OrchidContext oc, OWidget widget) throws IOException, OrchidException {
        // The image directory is read from the first context rendered and kept for later calls.
        if (imageDir == null) {
            imageDir = oc.getPathHandler().getImageDirPath();
        }

        // Widgets that are not trees produce no output.
        if (widget instanceof OTree) {
            treeWidget = (OTree) widget;
            Device device = oc.getDevice();
            // The model must be a ContentTreeModel for this cast to succeed, since failed
            // selections are keyed by ContentId.
            ContentTreeModel model = (ContentTreeModel) treeWidget.getModel();

            // Display unsuccessfully selected content to the user, if any
            Iterator iter = model.getUnsuccessfullySelectedContentIds();
            // The warning and its separate list appear only when at least one selection failed.
            // They are placed before the main tree.
            if (iter.hasNext()) {
                device.printLocalized("cm.widget.ContentTree.UnsuccessfullySelectedWarning");
                beginTree(oc);
                while (iter.hasNext()) {
                    ContentId id = (ContentId) iter.next();
                    TreeEntry entry = model.getUnsuccessfullySelectedEntry(id);
                    device.print("<li id='" + WidgetUtil.getElementId(treeWidget, entry.getEntryId()) + "'>");
                    // When a renderer helper is set, it draws each entry. Otherwise the inherited
                    // icon and text methods are used.
                    if (rendererHelper != null) {
                        rendererHelper.renderEntry(oc, entry, treeWidget);
                    } else {
                        renderEntryIcon(oc, entry);
                        renderEntryText(oc, entry);
                    }
                    device.println("</li>");
                }
                endTree(oc);
                // A rule separates the list of failed selections from the tree.
                device.println("<hr />");
            }

            // Add the hidden input field
            device.print("<input type='hidden' name='" + widget.getCompoundId() + "' " + "id='"
                    + widget.getCompoundId() + "' " + "value ='' />");

            // Render the tree
            beginTree(oc);
            // The root comes from the ModelOwner lookup with the context and is rendered starting
            // at depth 0.
            TreeEntry rootEntry = ((TreeModel) ((ModelOwner) widget).getModel(oc)).getRootEntry();
            renderHTML(oc, rootEntry, 0);
            endTree(oc);
       }
   }      
}
