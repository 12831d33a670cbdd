package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A pane handler that has a menu with buttons for each pane 
 * (to switch or activate, add and remove panes).
 * <p>
 * This class defines the pane menu behavior, but 
 * it is possible to choose the exact type of switcher to be
 * plugged in to handle the technical aspects of the menu.
 * This is a {@link PaneSwitcher} instance.
 */
@PublicApi
public class OTabbedPaneHandler extends OPaneHandler {
    protected static final String CLASS =
        OTabbedPaneHandler.class.getName();

    protected static final Logger logger =
        Logger.getLogger(CLASS);

    /**
     * Strategy that creates the pane choosers of the menu and switches
     * panes when one of them is triggered.
     */
    public static interface PaneSwitcher {
        /**
         * Sets the tabbed pane handler this switcher works for.
         */
        public void setTabbedPaneHandler(OTabbedPaneHandler handler);

        /**
         * Init method. 
         * Called from the tabbed pane handler's constructor.
         */
        public void init();
        
        /**
         * Creates, initializes, adds (orchid) and return a widget that
         * allows the user to choose the pane with the given name.
         * 
         * @param paneName the pane name
         * @param paneHandlerWidget the pane menu the chooser is added to
         * @param oc the orchid context
         * @return an OTriggerLink widget
         * @throws OrchidException ought to be thrown when orchid has problems
         */
        OTriggerLink createAddAndInitPaneChooser(String paneName,
                                                 OPaneMenu paneHandlerWidget,
                                                 OrchidContext oc) 
                            throws OrchidException;
    }
        
    /**
     * Submits a page whenever a form button is pressed 
     * (which comes through SubmitEvents).
     */
    public static class ORepostPaneSwitcher implements PaneSwitcher {
        private OTabbedPaneHandler paneHandler;
        private WidgetEventListener listener;

        /**
         * Builds the single submit listener shared by every chooser this switcher creates. It must
         * run before createAddAndInitPaneChooser, which attaches the listener field as it stands
         * at that moment.
         */
        public void init() {
            listener = new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent event) {
                    String selectedPaneKey = 	null;
                    // Walks the pane keys until one whose chooser is the event source.
                    // selectedPaneKey stays null when nothing matches, and the loop condition
                    // stops at the first match.
                    Iterator paneKeyIter = paneHandler.getPaneKeyIterator();
                    while (paneKeyIter.hasNext() && selectedPaneKey == null) {
                        selectedPaneKey = (String)paneKeyIter.next();
                        OWidget paneButton = paneHandler
                            .getPaneMenu()
                            .getPaneChooser(selectedPaneKey);
                        // Identity comparison: only the exact chooser instance held by the menu
                        // counts as a match.
                        if (paneButton != (OWidget)event.getSource()) {
                            selectedPaneKey = null;
                        }
                    }
                        
                    // An event from a widget that is not one of this menu's choosers is ignored.
                    if (selectedPaneKey == null) {
                        return;
                    }
                        
                    // activate pane
                    try {
                        // If activatePane throws, setActivePane is skipped and the menu keeps its
                        // previous active pane. The failure is only logged, so processEvent never
                        // throws.
                        paneHandler.activatePane(
                            oc,
                            paneHandler.getPane(selectedPaneKey));
                        // activatePane of this handler already updates the menu from
                        // activePaneKey; this sets it again to the chosen key.
                        paneHandler.getPaneMenu().setActivePane(selectedPaneKey);
                    }
                    catch (Exception e) {
                        logger.logp(Level.WARNING,
                            ORepostPaneSwitcher.class.getName(),
                            "processEvent",
                            "Could not activate pane " + selectedPaneKey,
                            e);
                    }
            
                }
            };
        }
        
        public void setTabbedPaneHandler(OTabbedPaneHandler handler) {
            paneHandler = handler;
        }
  
        public OTriggerLink createAddAndInitPaneChooser(String paneName, 
                                       OPaneMenu paneHandlerWidget,
                                       OrchidContext oc) 
                                throws OrchidException {
            OSubmitLink button = new OSubmitLink();
            button.setLabel(paneName);
            // All choosers share the one listener from init, which tells them apart by event
            // source.
            button.addSubmitListener(listener);
            paneHandlerWidget.addAndInitChild(oc, button);
            return button;
        }	
    }
    
    /**
     * Use Ajax events on buttons to issue events to the pane itself and make it
     * switch pane and update that region of the page.
     */
    public static class OAjaxPaneSwitcher implements PaneSwitcher {
        private OTabbedPaneHandler paneHandler;
        private StandardAjaxEventListener listener;

        /**
         * Needs paneHandler to be set already, since it is registered as decode and render widget
         * below.
         */
        public void init() {
            listener = new StandardAjaxEventListener() {

                @Override
                public JSCallback processEvent(OrchidContext oc, AjaxEvent event) throws OrchidException {
                    String selectedPaneKey = null;
                    Iterator paneKeyIter = paneHandler.getPaneKeyIterator();
                    while (paneKeyIter.hasNext() && selectedPaneKey == null) {
                        selectedPaneKey = (String) paneKeyIter.next();
                        OWidget paneButton = paneHandler
                            .getPaneMenu()
                            .getPaneChooser(selectedPaneKey);
                        // Matched by compound id because the Ajax event carries only the source
                        // widget id. Every pane key is expected to have a chooser; a missing one
                        // throws NullPointerException here.
                        if (!paneButton
                            .getCompoundId()
                            .equals(event.getSourceWidgetId())) { 
                            selectedPaneKey = null;
                        }
                    }
                    if (selectedPaneKey == null) {
                        return null;
                    }
                    
                    // activate pane
                    try {
                        paneHandler.activatePane(
                            oc,
                            paneHandler.getPane(selectedPaneKey));
                        paneHandler.getPaneMenu().setActivePane(selectedPaneKey);
                    } catch (Exception e) {
                        logger.logp(
                                Level.WARNING,
                                OAjaxPaneSwitcher.class.getName(),
                            "processEvent",
                            "Could not activate pane " + selectedPaneKey,
                            e);
                    }
                    // No JS callback is returned in either case; the page update comes from the
                    // decode and render widgets registered in init.
                    return null;
                }

                @Override
                public boolean triggeredBy(OrchidContext oc, AjaxEvent m) {
                    // Only click events on a chooser switch panes.
                    return (m instanceof ClickEvent);
                }
            };
            // The whole handler is decoded and re-rendered for each click, so the menu and the
            // newly active pane are refreshed together.
            listener.addDecodeWidget(paneHandler);
            listener.addRenderWidget(paneHandler);
        }
        
        public void setTabbedPaneHandler(OTabbedPaneHandler handler) {
            paneHandler = handler;
        }
  
        public OTriggerLink createAddAndInitPaneChooser(String paneName, 
                                       OPaneMenu paneHandlerWidget,
                                       OrchidContext oc) 
                                throws OrchidException {
            OAjaxTriggerLink button = new OAjaxTriggerLink();
            button.setLabel(paneName);
            // The click posts the form data of the whole handler, which decodeChildren then reads
            // for the active pane and the menu.
            button.setFormPostSource(paneHandler);
            paneHandlerWidget.addAndInitChild(oc, button);

            // The listener is bound per button, through the tree of the menu the button was just
            // added to.
            paneHandlerWidget.getTree().registerAjaxEventListener(button, listener);
            return button;
        }   
    }

    private PaneSwitcher paneSwitcher;
    private OPaneMenu paneMenu;
    private String menuItemStylesheetClass = null;
    private String menuStylesheetClass = null;
    private String paneStylesheetClass = null;
    
    public OTabbedPaneHandler() {
        // Defaults to switching panes by full page submit.
        this(new ORepostPaneSwitcher());
    }
        
    /**
     * The menu is built before the switcher is wired, and setTabbedPaneHandler runs before init,
     * because OAjaxPaneSwitcher.init registers this handler with its listener. createPaneMenu is
     * called from this constructor, so an override runs before the subclass's own field
     * initialisers.
     */
    public OTabbedPaneHandler(PaneSwitcher paneSwitcher) {
        this.paneSwitcher = paneSwitcher;
        this.paneMenu = createPaneMenu();
        paneSwitcher.setTabbedPaneHandler(this);
        paneSwitcher.init();
    }
    
    public void initSelf(OrchidContext oc) throws OrchidException {
        // The menu becomes a child only here, where a context is available for adding and
        // initialising it.
        addAndInitChild(oc, this.paneMenu);
    }

    public OPaneMenu createPaneMenu() {
        return new OTabbedPaneHandlerMenu();
    }

    public OPaneMenu getPaneMenu() {
        return paneMenu;
    }

    /**
     * @see OPaneHandler
     */
    public void addPane(OrchidContext oc, OPane pane) throws OrchidException {
        // The menu item uses the same key as the pane, so the chooser and its pane are looked up
        // by one key.
        super.addPane(oc, pane);

        // create new pane mapping
        paneMenu.addPaneMenuItem(
            oc, paneSwitcher, getKey(pane, oc), pane.getName(oc));
    }
    
    /**
     * Returns false for a null pane, for the active pane, and when any step throws, in which case
     * the error is logged.
     */
    public boolean removePane(OrchidContext oc, OPane paneToRemove) {
        try {
            // if nothing is given, then there is nothing to remove
            if (paneToRemove == null) {
                return false;
            }
            
            // the active pane is never removed
            if (paneToRemove.isActive()) {
                return false;
            }
            
            // The pane is dropped from the children, the order list, the key map and the menu, all
            // under this one key.
            String paneKey = getKey(paneToRemove, oc);
            discardChild(paneToRemove);
            paneOrder.remove(paneKey);
            paneMap.remove(paneKey);
            paneMenu.removePaneMenuItem(paneKey);
            
            // activate next pane
            activateAtRemove(oc);
            return true;
        }
        catch (Exception e) {
            logger.logp(Level.WARNING,
                        CLASS,
                        "removePane",
                        "Could not remove pane",
                        e);
            return false;
        }
    }

    public void activatePane(OrchidContext oc, OPane pane) throws OrchidException {
        super.activatePane(oc, pane);
        // Keeps the menu's active marker in step with the key the superclass has just set.
        paneMenu.setActivePane(activePaneKey);
    }

    /**
     * Decodes the active pane and then the pane menu, which is a child of
     * this pane handler.
     * @see OPaneHandler
     */
    public void decodeChildren(OrchidContext oc) throws OrchidException {
        // Only the active pane is decoded; inactive panes are not read from this request.
        OPane activePane = getActivePane();
        if (activePane != null) {
            activePane.decode(oc);
        }
        paneMenu.decode(oc);
    }
    
    /**
     * Sets the CSS class of the span around each pane menu item.
     * @param value stylesheet class name
     */
    public void setMenuItemStylesheetClass(String value) {
        menuItemStylesheetClass = value;
    }
    
    /**
     * Fetches menu item stylesheet class.
     * @return menu item stylesheet class name
     */
    public String getMenuItemStylesheetClass() {
        return menuItemStylesheetClass;
    }
    
    /**
     * Sets CSS class of the div around the pane menu.
     * @param value CSS class of choice
     */
    public void setMenuStylesheetClass(String value) {
        menuStylesheetClass = value;
    }
    
    /**
     * Fetches the stylesheet setting for the pane menu. If null,
     * no class is rendered.
     */
    public String getMenuStylesheetClass() {
        return menuStylesheetClass;
    }
    /**
     * Sets CSS class of the div around the active pane.
     * @param value CSS class of choice
     */
    public void setPaneStylesheetClass(String value) {
        paneStylesheetClass = value;
    }
    
    /**
     * Fetches the stylesheet setting for the pane.
     */
    public String getPaneStylesheetClass() {
        return paneStylesheetClass;
    }

    /**
     * Writes two divs: the menu first, then only the active pane. With no active pane, the second
     * div is empty.
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        device.print("<div");
        if (menuStylesheetClass != null) {
            device.print(" class='" + menuStylesheetClass + "' ");
        }
        device.println(">");
        paneMenu.render(oc);
        device.println("</div>");

        device.print("<div");
        if (paneStylesheetClass != null) {
            device.print(" class='" + paneStylesheetClass + "' ");
        }
        device.println(">");
        OPane activePane = getActivePane();
        if (activePane != null) {
            activePane.render(oc); // render pane
        }
        device.println("</div>");
    }

    private class OTabbedPaneHandlerMenu extends OPaneMenu {
        public void localRender(OrchidContext oc)
        throws IOException, OrchidException {
            Device device = oc.getDevice();

            // Writes one span per pane key, in the order the iterator gives.
            Iterator<String> paneKeyIter = super.getPaneKeyIterator();
            while (paneKeyIter.hasNext()) {
                device.print("<span");
                if(menuItemStylesheetClass != null) {
                    device.print(" class='" + menuItemStylesheetClass + "' ");
                }
                device.println(">");
                String paneKey = paneKeyIter.next();
                OPane pane = getPane(paneKey);
                OTriggerLink chooser = paneMenu.getPaneChooser(paneKey);
                // The label is refreshed from the pane on every render, so a renamed pane shows
                // its current name.
                chooser.setLabel(pane.getName(oc));
                // The active pane's chooser is disabled so it cannot be triggered again; all
                // others are re-enabled on each render.
                if (paneKey.equals(activePaneKey)) {
                    chooser.setEnabled(false);
                }
                else {
                    chooser.setEnabled(true);
                }
                chooser.render(oc);
                device.println("</span>");
            }
        }
    }

    /*****************************************************************
     * Methods for creating panes
     *****************************************************************/

    public OPane createTabPane(String label, OWidget widget) {
        return new OTabPane(label, widget);
    }

    private class OTabPane extends OStatefulPane implements OPane {
        private OWidget widget;
        public OTabPane(String name, OWidget widget) {
            setName(name);
            this.widget = widget;
        }

        /**
         * Returns the widget passed to the constructor every time rather than creating a new one.
         */
        public OWidget createChild(OrchidContext oc) {
            return widget;
        }
    }

    @Override
    public boolean isAjaxTopWidget() {
        // Lets this handler act as a top widget for Ajax updates, which is how OAjaxPaneSwitcher
        // registers it.
        return true;
    }
}
