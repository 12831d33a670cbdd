/*
 * Tree widget whose structure lives in a TreeModel held through a ModelOwnerDelegate, and which is
 * drawn by a TreeRenderer unless another renderer was already set. checkValues parses a posted
 * value into a TreeEvent and queues it on the context only if some registered listener is a
 * WidgetEventListener. The TreeModificationHandler that initSelf registers is such a listener, and
 * it toggles the expanded state of the named entry. All listeners share one list, which
 * getEventListeners filters by class.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.TreeEventTrigger;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.model.ModelOwner;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.model.TreeModel;
import com.dorvavia.orchid.model.impl.ModelOwnerDelegate;
import com.dorvavia.orchid.render.Renderer;
import com.dorvavia.orchid.render.TreeRenderer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for trees.
 * The structure of a tree is defined in a TreeModel.
 */
@PublicApi
public class OTree
                   extends OValueWidgetImpl
                   implements TreeEventTrigger, ModelOwner, HasJSDependencies {
    protected static final String CLASS = OTree.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Listeners are kept in registration order. hasWidgetEventListeners records whether any of
     * them is a WidgetEventListener, so checkValues skips queuing events when none is present.
     */
    private ArrayList<OrchidEventListener> treeListeners;
    private boolean hasWidgetEventListeners = false;
    private ModelOwnerDelegate modelOwnerDelegate;

    public OTree() {
        treeListeners = new ArrayList<OrchidEventListener>();
        modelOwnerDelegate = new ModelOwnerDelegate(this);
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // Each call adds another TreeModificationHandler. Because that handler is a
        // WidgetEventListener, it also turns on hasWidgetEventListeners, which lets checkValues
        // queue tree events.
        initTreeModificationHandlerListener();

        // A TreeRenderer is installed only when no renderer is set, so one supplied earlier is
        // kept. The scroll position is restored only if the resulting renderer is a TreeRenderer.
        if (getRenderer(oc) == null) {
            TreeRenderer renderer = new TreeRenderer();
            setRenderer(renderer);
        }

        Renderer renderer = getRenderer(oc);

        if (renderer instanceof TreeRenderer) {
            ((TreeRenderer) renderer).restoreScrollPosition(this, null, oc);
        }
    }

    /**
     * Starts a default listener which defines the tree's response to events
     * from the tree itself (expansion).
     */
    void initTreeModificationHandlerListener() {
        addTreeListener(new TreeModificationHandler());
    }

    /**
     * From OrchidEventTrigger.
     */

    public List<OrchidEventListener> getEventListeners(Class listenerClass) {
        // Builds a new list on each call, so callers can change it without touching treeListeners.
        // isInstance also matches subclasses and implementing classes of listenerClass.
        List<OrchidEventListener> list = new ArrayList<OrchidEventListener>();
        Iterator<OrchidEventListener> iter = treeListeners.iterator();
        while (iter.hasNext()) {
            OrchidEventListener eventListenener = iter.next();
            if (listenerClass.isInstance(eventListenener)) {
                list.add(eventListenener);
            }
        }
        return list;
    }

    public void addTreeListener(OrchidEventListener listener) {
        treeListeners.add(listener);
        if (listener instanceof WidgetEventListener) {
            hasWidgetEventListeners = true;
        }
    }
/**
     * Turns the posted value into a select or toggle tree event.
     */
    public boolean checkValues(OrchidContext oc, String[] values) {
        // the tree has only one value
        if (values != null && values.length > 0) {
            // Only the first value is read. Its first character picks the event type and the rest
            // is the entry id, so 'x12' gives a toggle event (type 1) for entry '12' and 's12'
            // gives a select event (type 2). An empty string or any other prefix produces no
            // event.
            String entry = values[0];
            TreeEvent event = null;

            if (entry.startsWith("s")) {
                event = new TreeEvent(this);
                event.setType(2); // select
                event.setEntryId(entry.substring(1));
            }
            else if (entry.startsWith("x")) {
                event = new TreeEvent(this);
                event.setType(1); // toggle
                event.setEntryId(entry.substring(1));
            }

            // The event is queued on the context for this tree only when a WidgetEventListener is
            // registered. In every case false is returned, so a click on a node does not submit
            // the form.
            if (event != null && hasWidgetEventListeners) {
                ((OrchidContextImpl)oc).addWidgetEventForTrigger(this, event);
            }
        }

        // we don't want any forms to be automatically submitted when tree
        // nodes are clicked

        return false;
    }

    public boolean isEnabled() { return true; }

    /**
     * Private class that handles the default tree modification events.
     */
    private class TreeModificationHandler implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent event) {
            try {
                TreeEvent treeEvent = (TreeEvent)event;
                if (treeEvent.getWidget() == OTree.this) {
                    String id = treeEvent.getEntryId();

                    // Only toggle events (type 1) from this tree change the model, and only when
                    // the entry id is non-null. Select events and events from other trees are
                    // ignored, and any exception is logged rather than thrown.
                    if (treeEvent.getType() == 1) {
                        // toggle dir
                        TreeModel model = (TreeModel)getModel(oc);
                        if (id != null) {
                            model.toggleExpanded(id);
                        }
                    }
                }
            } catch (Exception e) {
                logger.logp(Level.SEVERE,
                            CLASS,
                            "processEvent",
                            "Exception while handling tree event",
                            e);
            }
        }
    }

    /*
     * From interface ModelOwner.
     */

    public OrchidModel getModel() {
        return modelOwnerDelegate.getModel();
    }

    public OrchidModel getModel(OrchidContext context) {
        return modelOwnerDelegate.getModel(context);
    }

    public final void setModel(OrchidModel model) {
        modelOwnerDelegate.setModel(model);
    }

    /**
     * Supplies no default model, so this tree has a model only once one is set through setModel.
     */
    public OrchidModel createModel() {
        return null;
    }

    /*
     * From interface HasJSDependencies.
     */

    public String[] getJSScriptDependencies() {
        return new String[] { "script/dorvavia-ui.js" };
    }
}
