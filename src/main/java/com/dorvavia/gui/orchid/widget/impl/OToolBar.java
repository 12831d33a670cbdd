/*
 * Renders the child widgets as a horizontal list, with each child in its own list item. The list
 * is framed by start and end images inside a div whose class is the stylesheet class, "toolbar" by
 * default.
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.Iterator;

/**
 * The toolbar represents a visual list of commands. The toolbar is similar
 * to a menu except it is visualised horizontally.
 */
public class OToolBar
    extends OExtendedWidgetBase
{
    private String stylesheetClass = "toolbar";
 
    public void setStylesheetClass(String value)
    {
        stylesheetClass = value;
    }

    public String getStylesheetClass()
    {
        return stylesheetClass;
    }
    

    /**
     * Render the toolbar.
     */
    public void localRender(OrchidContext oc)
	throws OrchidException, IOException
    {
        Iterator i = getChildren();

        Device device = oc.getDevice();

        // This is read once before the loop, so the opening and closing wrappers are written
        // together or not at all; a toolbar with no children produces no markup.
        boolean hasChildren = i.hasNext();

        if (hasChildren) {
            device.println("<div class='" + stylesheetClass + "'>");
            device.println("<img class='start' src='stylesheets/images/toolbar/start.png'>");
            device.println("<ul>");
        }

        boolean first = true;

        while (i.hasNext()) {
            // Every child must be an OWidget; any other child object makes this cast throw
            // ClassCastException.
            OWidget w = (OWidget) i.next();
            
            device.println("<li class='toolbar-button'>");
            w.render(oc);
            device.println("</li>");
        }

        if (hasChildren) {
            device.println("</ul>");
            device.println("<img class='end' src='stylesheets/images/toolbar/end.png'>");
            device.println("</div>");
        }
    }

}
