/*
 * Keeps a list of tabs, each backed by an OSubmitLink child, and tracks one active tab. Clicking a
 * tab's link runs a private listener that selects that tab, deselects the previous active tab and
 * makes the clicked tab active. A tab's link is disabled while the tab is selected. localRender
 * writes the tabs as list items and picks each item's class by its selection state. initSelf must
 * run before addTab, because it creates the tab list.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSubmitLink;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A tabbed menu. The menu renders itself using HTML <UL> and <LI> elements.
 */
public class OTabbedMenu extends OWidgetBase
{
    /**
     * Raw list of Tab objects in the order they were added, which is also the order they are
     * rendered in.
     */
    private ArrayList tabs;

    private Tab activeTab;

    private String selectedStylesheetClass;
    private String unselectedStylesheetClass;

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        tabs = new ArrayList();
    }

    public void addTab(String label, String description,
            OrchidEventListener listener, OrchidContext oc)
            throws OrchidException
    {
        // Create the link for this tab.
        OSubmitLink tabLink = new OSubmitLink();
        addAndInitChild(oc, tabLink);
        Tab tab = new Tab(tabLink);

        // If this is the first tab, make it active.
        if (activeTab == null)
        {
            activeTab = tab;
            tab.setSelected(true);
        }

        // Set up the tab link.
        tabLink.setLabel(label);
        tabLink.setTitle(description);

        // Add the select listener for this tab.
        tabLink.addSubmitListener(new TabSelectListener(tab));
        tabLink.addSubmitListener(listener);

        // Add the tab to the list of tabs.
        tabs.add(tab);
    }

    public Iterator getTabs()
    {
        return tabs.iterator();
    }

    public Tab getActiveTab()
    {
        return activeTab;
    }

    public void setSelectedStylesheetClass(String styleClass)
    {
        selectedStylesheetClass = styleClass;
    }

    public String getSelectedStylesheetClass()
    {
        return selectedStylesheetClass;
    }

    public void setUnselectedStylesheetClass(String styleClass)
    {
        unselectedStylesheetClass = styleClass;
    }

    public String getUnselectedStylesheetClass()
    {
        return unselectedStylesheetClass;
    }

    public void localRender(OrchidContext oc) throws OrchidException, IOException {

        Device device = oc.getDevice();
        oc.getPathHandler().getImageDirPath();

        Iterator tabs = getTabs();

        // Anchor for the menu.
        device.print("<a name='");
        // The anchor name is the widget's compound id, and the anchor is written even when there
        // are no tabs.
        device.print(getCompoundId());
        device.println("' ></a>");

        boolean hasTabs = tabs.hasNext();

        // The wrapper div and the ul are written only when at least one tab exists, so an empty
        // menu prints just the anchor.
        if(hasTabs){
            device.println("<div class='tabbedMenu'>");
            device.println("<ul>");
        }

        while (tabs.hasNext())
        {
            Tab tab = (Tab) tabs.next();
            OSubmitLink tabLink = tab.getLink();

            // Example: with three tabs and the second one active, one li with the selected class
            // sits between two with the unselected class; a null class gives a bare li.
            if (tab.isSelected())
            {
                device.print("<li");
                if (selectedStylesheetClass != null){
                    device.print(" class='" + selectedStylesheetClass + "'");
                }
                device.print(">");
                tabLink.render(oc);
                device.print("</li>");
            }
            else
            {
                device.print("<li");
                if (unselectedStylesheetClass != null){
                    device.print(" class='" + unselectedStylesheetClass + "'");
                }
                device.print(">");
                tabLink.render(oc);
                device.print("</li>");
            }
        }

        if(hasTabs){
            device.println("</ul>");
            device.println("</div>");
        }

    }

    private class TabSelectListener implements WidgetEventListener
    {
        private Tab tab;

        public TabSelectListener(Tab tab)
        {
            this.tab = tab;
        }

        public void processEvent(OrchidContext oc, OrchidEvent oe)
        {
            // The new tab is selected before the old one is cleared, and then the active field
            // moves to it.
            this.tab.setSelected(true);
            activeTab.setSelected(false);
            activeTab = this.tab;
        }
    }

    public class Tab
    {
        private OSubmitLink link;

        private boolean isSelected;

        protected Tab(OSubmitLink link)
        {
            this.link = link;
            isSelected = false;
        }

        protected void setSelected(boolean selected)
        {
            this.isSelected = selected;
            // The link is disabled while its tab is selected and enabled again when the tab is
            // deselected.
            link.setEnabled(!isSelected);
        }

        public boolean isSelected()
        {
            return isSelected;
        }

        public OSubmitLink getLink()
        {
            return link;
        }
    }
}
