/*
 * Writes the opening markup of a menu container div, and renderStop closes it, so each renderStart
 * needs a matching renderStop around the content. When the menu has items, renderStart first
 * writes a script that registers the items under the div's id. Ids come from a static counter
 * shared by all instances, so each call gets a new number.
 */
package com.dorvavia.siteengine.preview.contextmenu;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringEscapeUtils;

public class ContextMenuRenderer {

    /**
     * Shared across all renderers; incrementAndGet gives 1, 2, 3 and so on, which become div ids
     * "div1", "div2" and so on.
     */
    final static AtomicInteger id = new AtomicInteger(0);

    private String getUniqueMenuId() {
        return String.valueOf(id.incrementAndGet());
    }

    public void renderStart(Writer writer, ContextMenu contextMenu) throws IOException {
        String divId = "div" + getUniqueMenuId();
        String tooltip = contextMenu.getTooltip();
        List<ContextMenuItem> items = contextMenu.getItems();

        // With no items, only a plain div is written, with no script and no title attribute.
        if (items.size() == 0) {
            writer.write("<div id='" + divId + "' class='entrycontainer'>");

            return;
        }

        // The script runs only when the Dorvavia object exists on the page. It hands this menu's
        // items to Dorvavia.ContextMenu under the div's id.
        writer.write("<script type='text/javascript'> if (typeof Dorvavia != 'undefined') { (function(cm) {");

        writer.write("var menuContent = [");

        // The delimiter is empty for the first item and ", " afterwards, so items are separated by
        // commas with none at the start.
        String delim = "";

        for (ContextMenuItem item : items) {
            writer.write(delim + getItemAsMap(item));

            delim = ", ";
        }
        writer.write("]; ");

        writer.write("cm.menuContent(\"" + divId + "\", menuContent);");

        writer.write("})(Dorvavia.ContextMenu)}</script>\n");

        // The tooltip is XML-escaped because it is placed inside a single-quoted HTML attribute.
        writer.write("<div title='" + StringEscapeUtils.escapeXml(tooltip) + "' id='" + divId + "' class='entrycontainer'>");
    }

    /**
     * The label goes in single quotes and the URL in double quotes, and both are escaped as
     * JavaScript string content.
     */
    String getItemAsMap(ContextMenuItem contextMenuItem) {
        return "{ label: '" + StringEscapeUtils.escapeJavaScript(contextMenuItem.getLabel()) + "', url: \""
        + StringEscapeUtils.escapeJavaScript(contextMenuItem.getUrl()) + "\" }";
    }

    public void renderStop(Writer writer) throws IOException {
        writer.write("</div>");
    }
}
