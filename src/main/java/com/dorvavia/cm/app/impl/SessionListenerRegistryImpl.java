/*
 * Keeps two groups of session listeners: those that hear every event and those registered for one
 * content id. Per-id lists are keyed by the id's unversioned form. notifyListeners merges both
 * groups for an id and sends each listener its own SessionEvent.
 */
package com.dorvavia.cm.app.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.SessionEvent;
import com.dorvavia.cm.app.SessionListener;
import com.dorvavia.cm.app.SessionListenerRegistry;
import com.dorvavia.util.IteratorMerge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionListenerRegistryImpl implements SessionListenerRegistry 
{
    private Set listensForAll;
    /**
     * Maps the key from ContentId.getContentId() to a List of listeners; a listener added twice
     * for one id is notified twice.
     */
    private Map listensForIds;

    public SessionListenerRegistryImpl() {
        listensForAll = new HashSet();
        listensForIds = new HashMap();
    }

    public void addListener(SessionListener eventListener) {
        listensForAll.add(eventListener);
    }

    public Iterator getListeners() {
        return listensForAll.iterator();
    }

    public void addListener(ContentId contentId,
                            SessionListener eventListener) {
        List eventListeners = (List) listensForIds.get(contentId
                .getContentId());
        if (eventListeners == null) {
            eventListeners = new ArrayList();
            listensForIds.put(contentId.getContentId(), eventListeners);
        }
        eventListeners.add(eventListener);
    }

    /**
     * Looks the id up exactly as given, so only an id already in the form that addListener stored
     * will match.
     */
    public Iterator getListeners(ContentId id) {
        List list = (List) listensForIds.get(id);
        if (list != null)
            return list.iterator();
        // No listeners for this id gives null, not an empty iterator.
        return null;
    }

    public Iterator getAllListeners(ContentId id) {
        IteratorMerge totalIter = new IteratorMerge();
        totalIter.addIterator(getListeners());
        totalIter.addIterator(getListeners(id));
        return totalIter;
    }

    public void clear() {
        listensForAll.clear();
        listensForIds.clear();
    }

    public void notifyListeners(ContentId contentId, String type) {
        // The id is reduced before lookup to match the keys addListener stores, but the event
        // still carries the original id.
        ContentId unversionedId = contentId.getContentId();
        Iterator listenerIter = getAllListeners(unversionedId);
        while (listenerIter != null && listenerIter.hasNext()) {
            SessionListener eventListener = (SessionListener) listenerIter
                    .next();
            if (eventListener != null) {
                // A fresh event is built for each listener rather than shared between them.
                SessionEvent event = new SessionEvent(contentId, type);
                eventListener.processEvent(event);
            }
        }
    }
}
