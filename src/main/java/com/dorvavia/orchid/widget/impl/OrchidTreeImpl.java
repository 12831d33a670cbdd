/*
 * Holds one widget tree: its root, the frame state it belongs to, and two lookup tables. Widgets
 * are registered by public id in a plain map so getWidget can find them later. Ajax listeners are
 * kept in lists keyed by event source id, usually a widget's compound id. The window and session
 * states are not stored but derived from the frame state on each call, and init runs the root's
 * init only once per root, with setRoot arming it again.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEventListenerInterface;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.FrameState;
import com.dorvavia.orchid.context.impl.SessionState;
import com.dorvavia.orchid.context.impl.WindowState;
import com.dorvavia.orchid.session.impl.FrameStateImpl;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OrchidTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Standard implementation of OrchidTree. */
public class OrchidTreeImpl implements OrchidTree
{
    private String treeId = null;
    private OWidget root = null;
    /**
     * Ids handed out by createWidgetId start at 1: the first call returns 1, the next 2, and so
     * on.
     */
    private int childIdCounter = 1;
    private boolean isInited = false;

    private FrameState frameState;
    private Map registeredWidgets = null;
    private Map<String, List<AjaxEventListenerInterface>> registeredAjaxEventListeners = null;

    public OrchidTreeImpl()
    {
        treeId = ""; // empty for root tree
        registeredWidgets = new HashMap();
        registeredAjaxEventListeners = new ConcurrentHashMap<String, List<AjaxEventListenerInterface>>();
    }

    public OWidget getRoot()
    {
        return root;
    }

    public void setRoot(OWidget root)
    {
        this.root = root;
        isInited = false;
    }

    public void init (OrchidContext oc) throws OrchidException
    {
        if (root != null && ! isInited)
        {
            root.init(oc);
            isInited = true;
        }
    }

    public boolean isInitialized()
    {
        return isInited;
    }

    public String getTreeId()
    {
        return treeId;
    }

    public void setTreeId(String treeId)
    {
        this.treeId = treeId;
    }

    public void setFrameState(FrameState frameState)
    {
        this.frameState = frameState;
    }

    public FrameState getFrameState()
    {
        return frameState;
    }

    public WindowState getWindowState()
    {
        // Returns null both when no frame state is set and when it is not a FrameStateImpl.
        if (frameState != null &&
            frameState instanceof FrameStateImpl)
        {
            return ((FrameStateImpl) frameState).getWindowState();
        }

        return null;
    }

    public SessionState getSessionState()
    {
        WindowState windowState = getWindowState();

        // The session is reached through the window state, so it is null whenever getWindowState
        // returns null.
        if (windowState != null &&
            windowState instanceof WindowStateImpl)
        {
            return ((WindowStateImpl) windowState).getSessionState();
        }

        return null;
    }

    /**
     * Synchronized so two threads creating widgets at the same time never receive the same id.
     */
    public synchronized int createWidgetId()
    {
        return childIdCounter++;
    }

    /** Register a widget with an id */
    public void registerWidget(String key, OWidget widget)
    {
        registeredWidgets.put(key, widget);
    }

    /** Unregister a widget. Nothing happens if the key is registered with a different widget. */
    public void unregisterWidget(String key, OWidget widget)
    {
        // The key stays in the map with a null value rather than being removed, which getWidget
        // reports the same as an unknown key.
        if (registeredWidgets.get(key) == widget)
        {
            registeredWidgets.put(key, null);
        }
    }

    public OWidget getWidget(String publicId)
    {
        return (OWidget) registeredWidgets.get(publicId);
    }

    /* for debugging */
    public String dumpState() throws OrchidException
    {
        StringBuffer buf = new StringBuffer();
        buf.append("OrchidTree> id: " + this.getTreeId() + "\n");
        dumpWidgetTree(getRoot(), "\t", buf);
        return buf.toString();
    }

    /**
     * Each level adds one tab, so the root line starts with one tab and its children with two; a
     * null widget adds nothing.
     */
    public void dumpWidgetTree(OWidget widget, String indent, StringBuffer buf) throws OrchidException
    {
        if (widget == null)
        {
            return;
        }

        buf.append(indent + "Widget: " + widget.getCompoundId() + " (" + widget.getClass().getName() + ")\n");

        Iterator widgets = widget.getChildren();

        OWidget comp = null;

        while (widgets.hasNext())
        {
            comp = (OWidget) widgets.next();
            dumpWidgetTree(comp, indent + "\t", buf);
        }
    }

    //ajax

    /**
     * @return eventSourceId to AjaxEventListenerInterface instances mapping
     */
    public Map<String, List<AjaxEventListenerInterface>> getRegisteredAjaxEventListeners() {
        Map<String, List<AjaxEventListenerInterface>> res;

        // The result is a fresh HashMap holding fresh lists, so callers can change it without
        // touching the registered listeners, though the listener objects themselves are shared.
        res = new HashMap<String, List<AjaxEventListenerInterface>>();

        Object entryObject;
        Map.Entry<?, ?> entry;
        Iterator listenersIterator;
        List<AjaxEventListenerInterface> intrf;
        Object listener;

        Iterator entryIterator = registeredAjaxEventListeners.entrySet().iterator();
        // while there are more eventSourceId to listeners mappings...
        while (entryIterator.hasNext()) {
            entryObject = entryIterator.next();
            entry = (Map.Entry<?, ?>) entryObject;
            intrf = new ArrayList<AjaxEventListenerInterface>();
            // ... copy all listeners ...
            listenersIterator = ((List<?>) entry.getValue()).iterator();
            while (listenersIterator.hasNext()) {
                listener = listenersIterator.next();
                intrf.add((AjaxEventListenerInterface) listener);
            }
            res.put((String) entry.getKey(), intrf);
        }
        return res;
    }

    /*
     * ajax
     */
    public void registerAjaxEventListener(OWidget widget, AjaxEventListenerInterface ajaxEventListener) throws OrchidException {
        // Keys the listener by the widget's compound id, so unregistering by the same widget finds
        // it again.
        registerAjaxEventListener(widget.getCompoundId(), ajaxEventListener);
    }

    /*
     * ajax
     */
    public void registerAjaxEventListener(String eventSourceId, AjaxEventListenerInterface ajaxEventListener) throws OrchidException {
        List<AjaxEventListenerInterface> eventListeners;

        // only if id is ok
        if (eventSourceId != null) {
            eventListeners = registeredAjaxEventListeners.get(eventSourceId);
            // if there wasn't any listeners associated with this id yet
            if (eventListeners == null) {
                // create new listeners list and put it into map
                eventListeners = new ArrayList<AjaxEventListenerInterface>();
                // Listeners for one id accumulate in order of registration; registering the same
                // listener twice stores it twice.
                registeredAjaxEventListeners.put(eventSourceId, eventListeners);
            }
            // add eventListener to the list
            eventListeners.add(ajaxEventListener);
        }
    }

    /*
     * ajax
     */
    public void unregisterAjaxEventListener(OWidget widget) throws OrchidException {
        String widgetId = widget.getCompoundId();
        unregisterAjaxEventListener(widgetId);
    }

    /*
     * ajax
     */
    public void unregisterAjaxEventListener(String eventSourceId) throws OrchidException {
        if (eventSourceId != null) {
            // Removes every listener for that id at once; this class has no way to drop a single
            // listener.
            registeredAjaxEventListeners.remove(eventSourceId);
        }
    }

    /*
     * ajax
     */
    public List<AjaxEventListenerInterface> getAjaxEventListeners(String eventSourceId) {
        // Returns the stored list itself, not a copy, and null for a null or unknown id.
        return eventSourceId != null ? registeredAjaxEventListeners.get(eventSourceId) : null;
    }
}
