package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for implementing pane handling widgets.
 */
@PublicApi
public class OPaneHandler extends OExtendedWidgetBase {
    protected final static String CLASS = OPaneHandler.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /** Maps a pane key to an OPane */
    protected HashMap paneMap = new HashMap();

    /** The order of panekeys. This is used to determine pane activation order upon removal */
    protected ArrayList paneOrder = new ArrayList();

    /** Name of the active pane */
    protected String activePaneKey;

    /**
     * Iterator of keys of the registered panes.
     */
    public Iterator getPaneKeyIterator() {
        return paneOrder.iterator();
    }

    /**
     * Adds a pane to this Pane handler. The pane is added and initiated,
     * but is not installed on the page. 
     */
    public void addPane(OrchidContext oc, OPane pane) throws OrchidException {
        addPane(oc, pane, true);
    }

    /**
     * Adds a pane to this Pane handler. The pane is added and initiated,
     * but is not installed on the page. 
     */
    public void addPane(OrchidContext oc, OPane pane, boolean activateFirstPane) throws OrchidException {
        boolean firstPane = false;
        if (activateFirstPane && (paneMap.size() == 0)) {
            firstPane = true;
        }

        addAndInitChild(oc, pane);

        String paneKey = getKey(pane, oc);
        paneMap.put(paneKey, pane);
        paneOrder.add(paneKey);

        if (firstPane) {
            activatePane(oc, pane);
        }
    }

    /**
     * This removes a pane from the pane handler.
     * Removing panes that are active will no do anything.
     */
    public boolean removePane(OrchidContext oc, OPane pane) {
        try {
            if (pane == null) {
                // Is null, no removal is possible
                return false;
            } else if (pane.isActive()) {
                // This pane is active. Therfore, it cannot be
                // removed.
                return false;
            }

            String paneKey = getKey(pane, oc);

            discardChild(pane);

            paneOrder.remove(paneKey);
            paneMap.remove(paneKey);

            activateAtRemove(oc);

        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "removePane", "Could not remove pane", e);
            return false;
        }

        return true;
    }

    /**
     * This method is called after removal of the pane,
     * in order to activate previous pane.
     */
    protected boolean activateAtRemove(OrchidContext oc) throws OrchidException {
        if (paneOrder.size() > 0) {
            String newPaneKey = (activePaneKey != null && paneMap.containsKey(activePaneKey))
                    ? activePaneKey : (String) paneOrder.get(paneOrder.size() - 1);
            activatePane(oc, getPane(newPaneKey));
            return true;
        }

        return false;
    }

    /**
     * Returns the pane belonging to the key.
     */
    public OPane getPane(String paneKey) {
        return (OPane) paneMap.get(paneKey);
    }

    /**
     * Activates the selected pane.
     */
    public void activatePane(OrchidContext oc, OPane pane) throws OrchidException {
        if (activePaneKey == null) {
            // There is no active pane. Active this.
            activePaneKey = getKey(pane, oc);
            pane.activate(oc);
        } else if (!(activePaneKey.equals(getKey(pane, oc)))) {

            // Not the same pane. Active new, deactivate old
            OPane oldPane = (OPane) paneMap.get(activePaneKey);
            if (oldPane != null) {
                oldPane.deactivate(oc);
            }
            pane.activate(oc);
            activePaneKey = getKey(pane, oc);

            // This pane should be last in ordering (the order is used for
            // activating panes at removal)
            if (paneOrder.remove(activePaneKey)) {
                paneOrder.add(activePaneKey);
            }
        }
    }

    /**
     * Deactivates pane, but does not active an other. This can be used when we want,
     * but cannot be sure that, a specific pane is inactive.
     */
    public void deactivatePane(OrchidContext oc, OPane pane) throws OrchidException {
        if (activePaneKey != null) {
            if (activePaneKey.equals(getKey(pane, oc))) {
                pane.deactivate(oc);
                activePaneKey = null;
            }
        }
    }

    /**
     * Returns the active pane.
     */
    public OPane getActivePane() {
        return (OPane) paneMap.get(activePaneKey);
    }

    /**
     * Returns the active paneKey.
     */
    public String getActivePaneKey() {
        return activePaneKey;
    }

    @Override
    public void decodeChildren(OrchidContext oc) throws OrchidException {
        Iterator childIterator = getChildren();
        while (childIterator.hasNext()) {
            OWidget child = (OWidget) childIterator.next();

            // Notice that panes are only decoded if active
            if (child instanceof OPane) {
                if (child == getActivePane()) {
                    child.decode(oc);
                }
            } else {
                child.decode(oc);
            }
        }
    }

    @Override
    public void updateChildren(OrchidContext oc) throws OrchidException {
        Iterator childIterator = getClonedChildIterator();
        while (childIterator.hasNext()) {
            OWidget child = (OWidget) childIterator.next();

            // Notice that panes are only updated if active
            if (child instanceof OPane) {
                if (child == getActivePane()) {
                    child.update(oc);
                }
            } else {
                child.update(oc);
            }
        }
    }

    /**
     * Renders the handled panes on the page.
     */
    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        OPane pane = getActivePane();

        if (pane != null) {
            pane.render(oc);
        }
    }

    /**
     * Returns the number of panes.
     */
    public int getNumberOfPanes() {
        return paneMap.keySet().size();
    }

    /**
     * Returns the paneKey that identifies the pane.
     */
    public static String getKey(OPane pane, OrchidContext oc) throws OrchidException {
        String key = pane.getKey(oc);

        if (key == null) {
            key = "" + pane.getWidgetId();
        }

        return key;
    }

    /**
     * Returns the map from pane keys to panes.
     */
    public Map getPaneMap() {
        return paneMap;
    }

    /**
     * Returns the pane order.
     */
    public List getPaneOrder() {
        return paneOrder;
    }
}
