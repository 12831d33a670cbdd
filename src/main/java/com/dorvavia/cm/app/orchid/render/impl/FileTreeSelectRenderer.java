/*
 * Renders a file-selection tree widget in three steps: a warning list of paths that could not be
 * selected, a hidden input named after the widget's compound id, and then either the tree from its
 * root entry or a no-files notice. It reads the unsuccessfully selected paths and their entries
 * from a FileTreeModel. It also uses fields inherited from TreeRenderer (imageDir, treeWidget,
 * rendererHelper) along with that class's beginTree, renderHTML and endTree calls.
 */
package com.dorvavia.cm.app.orchid.render.impl;

import com.dorvavia.gui.orchid.model.impl.FileTreeModel;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ModelOwner;
import com.dorvavia.orchid.model.TreeEntry;
import com.dorvavia.orchid.model.TreeModel;
import com.dorvavia.orchid.render.TreeRenderer;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.Iterator;

/**
 * Renders an OTree for selecting a file node.
 */
public class FileTreeSelectRenderer extends TreeRenderer {
    /**
     * Custom render method. Lists the unsuccessfully selected entries, if any, before rendering
     * the tree, or a notice when there are no files.
     */
    @Override
    public void render(OrchidContext oc, OWidget widget) throws IOException, OrchidException {
        // The image path is looked up only once and then kept, so later renders reuse the path
        // from the first context.
        if (imageDir == null) {
            imageDir = oc.getPathHandler().getImageDirPath();
        }

        if (widget instanceof OTree) {
            // The widget is stored in the inherited field before any of the tree-drawing calls
            // below run.
            treeWidget = (OTree) widget;
            Device device = oc.getDevice();

            // A model that is not a FileTreeModel makes this cast throw a ClassCastException.
            FileTreeModel model = (FileTreeModel) treeWidget.getModel();
            // Display unsuccessfully selected paths to the user, if any
            Iterator iter = model.getUnsuccessfullySelectedPaths();
            if (iter.hasNext()) {
                device.printLocalized("cm.widget.FileTree.UnsuccessfullySelectedWarning");
                // The failed paths get their own beginTree/endTree pair, separate from the main
                // tree.
                beginTree(oc);
                while (iter.hasNext()) {
                    String path = (String) iter.next();
                    TreeEntry entry = model.getUnsuccessfullySelectedEntry(path);
                    device.print("<li id='" + WidgetUtil.getElementId(treeWidget, entry.getEntryId()) + "'>");
                    // If a helper is set, it draws each entry; otherwise the inherited icon and
                    // text methods do.
                    if (rendererHelper != null) {
                        rendererHelper.renderEntry(oc, entry, treeWidget);
                    } else {
                        renderEntryIcon(oc, entry);
                        renderEntryText(oc, entry);
                    }
                    device.println("</li>");
                }
                endTree(oc);
                device.println("<hr />");
            }

            // Add the hidden input field
            device.print("<input type='hidden' name='" + widget.getCompoundId() + "' " + "id='"
                    + widget.getCompoundId() + "' " + "value ='' />");

            // Render the tree
            TreeEntry rootEntry = ((TreeModel) ((ModelOwner) widget).getModel(oc)).getRootEntry();

            // A null root, null children or a zero-length child array all lead to the NoFiles
            // notice, but the hidden input has already been printed in every case.
            if (rootEntry != null && rootEntry.getChildEntries() != null && rootEntry.getChildEntries().length != 0) {
                beginTree(oc);
                renderHTML(oc, rootEntry, 0);
                endTree(oc);
            } else {
                device.printLocalized("cm.widget.FileTreeSelect.NoFiles");
            }
        }
    }

}
