/*
 * Renders a pane menu as HTML tabs: a div holding a list with one item per pane key, each wrapping
 * that pane's chooser link. The active pane's chooser is disabled and its item gets the selected
 * stylesheet class. Every other chooser is enabled and gets the unselected class. After the list,
 * the menu's OJavaScript children render inside the div. With no pane keys, nothing is written.
 */
package com.dorvavia.gui.orchid.render.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.render.Renderer;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OPaneMenu;
import com.dorvavia.orchid.widget.OTriggerLink;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.Iterator;

public class TabbedMenuRenderer implements Renderer
{

    /* (non-Javadoc)
     * @see com.dorvavia.orchid.render.Renderer#render(com.dorvavia.orchid.context.OrchidContext, com.dorvavia.orchid.widget.OWidget)
     */
    public void render(OrchidContext oc, OWidget widget)
        throws IOException, OrchidException
    {
        Device device = oc.getDevice();

        OPaneMenu paneMenu = (OPaneMenu)widget;
        
        String selectedClass = paneMenu.getSelectedStylesheetClass();
        String unselectedClass = paneMenu.getUnselectedStylesheetClass();
                
        Iterator paneKeyIter = paneMenu.getPaneKeyIterator();
        String activePaneKey = paneMenu.getActivePaneKey();
        
        // Read before the loop drains the iterator, so the closing tags below match whether the
        // opening tags were written.
        boolean hasTabs = paneKeyIter.hasNext();
        
        if (hasTabs) {
            device.println("<div class='tabbedMenu' id='" + paneMenu.getCompoundId() + "'>");
            device.println("<ul>");
        }
        
        while (paneKeyIter.hasNext()) {
            String paneKey = (String) paneKeyIter.next();
            OTriggerLink chooser = paneMenu.getPaneChooser(paneKey);
            
                // Set on every render, so a chooser disabled while active is enabled again once
                // another pane becomes active.
                if (paneKey.equals(activePaneKey)) {
                    chooser.setEnabled(false);
                } else {
                    chooser.setEnabled(true);
                }
            
            if (paneKey.equals(activePaneKey)) {
                device.print("<li");
                // A null class leaves the list item without a class attribute; the same holds for
                // the unselected branch.
                if (selectedClass != null) {
                    device.print(" class='" + selectedClass + "'");
                }
    
                device.print(">");
                chooser.render(oc);
                device.print("</li> ");
            } else {
                device.print("<li");
                if (unselectedClass != null) {
                    device.print(" class='" + unselectedClass + "'");
                }
                
                device.print(">");
                chooser.render(oc);
                device.print("</li> ");
            }            
        }
        
        if (hasTabs) {
            device.println("</ul>");
            
            // Only OJavaScript children are rendered here, inside the div after the list; other
            // children are skipped.
            Iterator<?> it = paneMenu.getChildren();
            while (it.hasNext()) {
                Object next = it.next();
                if (next instanceof OJavaScript) {
                    ((OJavaScript) next).render(oc);
                }
            }
    
            device.println("</div>");
        }
    }

}
