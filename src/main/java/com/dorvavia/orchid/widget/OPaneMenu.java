package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A menu with choices that can be used with a OPaneHandler or
 * OTabbedPaneHandler class.
 */
@PublicApi
public class OPaneMenu extends OWidgetBase {
    private HashMap<String, OTriggerLink> paneChooserMap;
    private List<String> paneKeyOrder; 
    private String activePaneKey;
    private String stylesheetClass;
    private String selectedStylesheetClass;
    private String unselectedStylesheetClass;
    
    public OPaneMenu() {
        paneChooserMap = new HashMap<String, OTriggerLink>();
        paneKeyOrder = new ArrayList<String>();
    }
    
    /**
     * Iterator of keys of the registered panes.
     */
    public Iterator getPaneKeyIterator() {
        return paneKeyOrder.iterator();
    }

    /**
     * Sets the current pane.
     * @param paneKey The activepaneKey the make the menu aware of.
     */
    public void setActivePane(String paneKey) {
        this.activePaneKey = paneKey;
    }
    
    /**
     * Gets the activePanekey.
     */
    public String getActivePaneKey() {
        return activePaneKey;
    }
    
    /**
     * This method is supposed to add panes to the paneChooserMap using paneKey as keys.
     */
    public void addPaneMenuItem(OrchidContext oc, OTabbedPaneHandler.PaneSwitcher paneSwitcher, String paneKey, String paneName) throws OrchidException {
        OTriggerLink chooser = paneSwitcher.createAddAndInitPaneChooser(paneName, this, oc);
        paneChooserMap.put(paneKey, chooser);
        paneKeyOrder.add(paneKey);
    }
   
    /**
     * This method is supposed to remove panes from the paneChooserMap using paneKey as keys.
     */
    public void removePaneMenuItem(String paneKey){
        discardChild((OWidget)paneChooserMap.get(paneKey));
        paneChooserMap.remove(paneKey);
        paneKeyOrder.remove(paneKey);
    }
    
    /**
     * This method should return the OTriggerLink to switch between panes for a specific paneKey.
     * 
     * @param paneKey The pane to which we want the OTriggerLink
     * @return The OTriggerLink associated with the paneKey.
     */
    public OTriggerLink getPaneChooser(String paneKey) {
        return paneChooserMap.get(paneKey);
    }
    
    /**
     * Renders the menu.
     */
    @Override
    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        Device device = oc.getDevice();
        Iterator<String> paneKeyIter = getPaneKeyIterator();
        OTriggerLink chooser;
        String paneKey;
        device.print("<ul");
        if (this.stylesheetClass != null)
            device.print(" class='" + this.stylesheetClass + "' ");
        device.println(">");
        
        while (paneKeyIter.hasNext()) {
            paneKey = paneKeyIter.next();
            chooser = paneChooserMap.get(paneKey);
            if (paneKey.equals(activePaneKey)) {
                // This is the active pane. Its link is disabled.
                device.print("<li");
                if (this.selectedStylesheetClass != null)
                    device.print(" class='" + this.selectedStylesheetClass + "' ");
                device.println(">");
                chooser.setEnabled(false);
                chooser.render(oc);
                device.println("</li>");
            } else {
                // Other pane. Make link active.
                device.print("<li");
                if (this.unselectedStylesheetClass != null)
                    device.print(" class='" + this.unselectedStylesheetClass + "' ");
                device.println(">");
                chooser.setEnabled(true);
                chooser.render(oc);
                device.println("</li>");
            }
        }
        device.println("</ul>");
    }

	/**
	 * Sets the stylesheetClass of the menu.
	 * 
	 * @param styleClass The stylesheetClass to apply to the menu.
	 */
	public void setStylesheetClass(String styleClass) {
		this.stylesheetClass = styleClass;
	}

	/**
	 * Returns the stylesheet class of the menu.
	 */
	public String getStylesheetClass() {
		return this.stylesheetClass;
	}

	/**
	 * Sets the stylesheetClass of the selected menu items.
	 */
	public void setSelectedStylesheetClass(String styleClass) {
		this.selectedStylesheetClass = styleClass;
	}

	/**
     * Returns the stylesheetClass of the selected menu item.
     */	
	public String getSelectedStylesheetClass() {
		return this.selectedStylesheetClass;
	}

	/**
	 * Sets the stylesheetClass of the unselected menu items.
	 */
	public void setUnselectedStylesheetClass(String styleClass) {
		this.unselectedStylesheetClass = styleClass;
	}

	/**
     * Returns the stylesheetClass of the unselected menu item.
     */	
	public String getUnselectedStylesheetClass() {
		return this.unselectedStylesheetClass;
	}
}
