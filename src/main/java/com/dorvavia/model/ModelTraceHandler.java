package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Keeps a list of trace listeners. Provides "fireEvent" methods to fire model
 * trace events
 */
@PublicApi
public class ModelTraceHandler implements ModelTraceable {
    /**
     * Shared empty set returned by getIterator while no listener has been added, so the fire loops
     * run zero times.
     */
    protected static HashSet _emptySet = new HashSet();

    /**
     * Created on the first add. Each listener is its own key, so adding an equal listener twice
     * keeps one entry and one remove drops it.
     */
    protected HashMap _traceListener;

    /**
     * Adds a listener to the list of trace listeners.
     * 
     * @param l
     *            The listener to add
     */
    public synchronized void addModelTraceableListener(ModelTraceableListener l) {
        // The map is created on the first add, so handlers that are never listened to hold no map.
        if (_traceListener == null) {
            _traceListener = new HashMap();
        }
        _traceListener.put(l, l);
    }

    /**
     * Removes a listener from the list of trace listeners
     * 
     * @param l
     *            The listener to remove
     */
    public synchronized void removeModelTraceableListener(ModelTraceableListener l) {
        // Nothing was ever added, so removal is a no-op.
        if (_traceListener == null) {
            return;
        }
        _traceListener.remove(l);
    }

    /**
     * Check if the set of trace listeners is not empty
     */
    public boolean hasTraceableListeners() {
        // False both before any add and after every listener has been removed.
        if (_traceListener == null) {
            return false;
        }
        return _traceListener.size() > 0;
    }

    /**
     * Returns a iterator of trace listeners
     */
    protected Iterator getIterator() {
        if (_traceListener == null) {
            return _emptySet.iterator();
        }
        // HashMap order, so the order in which listeners are notified is unspecified.
        return _traceListener.values().iterator();
    }

    /**
     * fireEventGetAttribute - fire getAttribute trace event
     * 
     * @param id
     *            model Id
     * @param modelPath
     *            model Path
     * @param name
     *            attribute name
     * @param value
     *            attribute value
     */
    public void fireEventGetAttribute(Object id, String modelPath, String name, Object value) {
        // Checking first avoids creating an iterator when nobody listens.
        if (hasTraceableListeners()) {
            Iterator i = getIterator();
            // No catch here: an exception thrown by one listener propagates to the caller, and the
            // remaining listeners are not called for this event.
            while (i.hasNext()) {
                ModelTraceableListener l = (ModelTraceableListener) i.next();
                l.eventGetAttribute(id, modelPath, name, value);
            }
        }
    }

    /**
     * fireEventSetAttribute - fire setAttribute trace event
     * 
     * @param id
     *            model Id
     * @param modelPath
     *            model Path
     * @param name
     *            attribute name
     * @param value
     *            attribute value
     */
    public void fireEventSetAttribute(Object id, String modelPath, String name, Object value) {
        if (hasTraceableListeners()) {
            Iterator i = getIterator();
            while (i.hasNext()) {
                ModelTraceableListener l = (ModelTraceableListener) i.next();
                l.eventSetAttribute(id, modelPath, name, value);
            }
        }
    }

    /**
     * fireEventGetChild - fire getChild trace event
     * 
     * @param id
     *            model Id
     * @param modelPath
     *            model Path
     * @param name
     *            child model name
     * @param value
     *            returned child model
     */
    public void fireEventGetChild(Object id, String modelPath, String name, Object value) {
        if (hasTraceableListeners()) {
            Iterator i = getIterator();
            while (i.hasNext()) {
                ModelTraceableListener l = (ModelTraceableListener) i.next();
                l.eventGetChild(id, modelPath, name, value);
            }
        }
    }

    /**
     * fireEventSetChild - fire setChild trace event
     * 
     * @param id
     *            model Id
     * @param modelPath
     *            model Path
     * @param name
     *            child model name
     * @param value
     *            child model
     */
    public void fireEventSetChild(Object id, String modelPath, String name, Object value) {
        if (hasTraceableListeners()) {
            Iterator i = getIterator();
            while (i.hasNext()) {
                ModelTraceableListener l = (ModelTraceableListener) i.next();
                l.eventSetChild(id, modelPath, name, value);
            }
        }
    }

    /**
     * fireEventMapGet - fire get attribute from Map trace event
     * 
     * @param id
     *            model Id
     * @param modelPath
     *            model Path
     * @param name
     *            attribute name (key)
     * @param value
     *            returned attribute (value)
     */
    public void fireEventMapGet(Object id, String modelPath, Object name, Object value) {
        if (hasTraceableListeners()) {
            Iterator i = getIterator();
            while (i.hasNext()) {
                ModelTraceableListener l = (ModelTraceableListener) i.next();
                l.eventMapGet(id, modelPath, name, value);
            }
        }
    }
}
