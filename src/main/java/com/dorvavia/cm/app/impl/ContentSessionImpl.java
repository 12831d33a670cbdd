/*
 * Holds one content editing session, keeping its per-view data in a ContentSessionState registered
 * as custom state on the ViewState under "contentSession". Every accessor for mode, context name,
 * content id, top policy and widget, registered widgets and title fetches that state again through
 * getState() rather than caching it. User, server, locale, message bundle and generic key/value
 * access delegate straight to the ViewState. The content id can be set once and after that only
 * moved to another version of the same content. The session manager is looked up from the current
 * Orchid context at construction, and the listener registry belongs to this instance and is
 * emptied by close().
 */
package com.dorvavia.cm.app.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.SessionListenerRegistry;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

public class ContentSessionImpl implements ContentSession
{
    protected static final String CLASS = ContentSessionImpl.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    private static final String CUSTOM_STATE_KEY = "contentSession";
    /**
     * The package-private no-arg constructor leaves viewState and the manager null. On such an
     * instance only methods that do not touch viewState can work, namely the manager accessors and
     * the listener registry.
     */
    private ViewState viewState;
    private SessionListenerRegistryImpl sessionListenerRegistry =
        new SessionListenerRegistryImpl();

    private ContentSessionManagerImpl contentSessionManager;
    
    /**
     * The manager stays null when WidgetUtil finds no current Orchid context. The state starts
     * with mode 1 and no content id.
     */
    public ContentSessionImpl(ViewState viewState) {        
        this.viewState = viewState;        
        
        OrchidContext oc = WidgetUtil.getOrchidContext();

        if (oc != null)
        {            
            contentSessionManager = ContentSessionManagerImpl
                    .getContentSessionManager(oc);
        }
        
        ContentSessionState state = new ContentSessionState();
        
        // getState() depends on this registration under the same key; without it every state
        // accessor would get null and fail.
        viewState.registerCustomState(CUSTOM_STATE_KEY, state);
    }

    ContentSessionImpl() {
          
    }
    
    private ContentSessionState getState()
    {
        // The cast assumes the object registered under the key is a ContentSessionState. The state
        // is fetched on every call, so accessors follow whatever object the ViewState returns at
        // that moment.
        return (ContentSessionState) viewState.getCustomState(CUSTOM_STATE_KEY);
    }
    
    public ContentSessionManagerImpl getManager() {
        return contentSessionManager;
    }
    
    public void setManager(ContentSessionManagerImpl manager) {
        contentSessionManager = manager;
    }


    public int getMode() {
        return getState().mode;
    }

    public void setMode(int mode) {
        getState().mode = mode;
    }

    public Caller getCaller() {
        return viewState.getCaller();
    }
    
    public UserId getUserId() {
        return viewState.getUserId();
    }

    public User getUser()
    {
        return viewState.getUser();
    }

    public UserData getUserData()
    {
        return viewState.getUserData();
    }

    public PolicyCMServer getContentProvider()
    {
        return getPolicyCMServer();
    }

    public PolicyCMServer getPolicyCMServer()
    {
        return viewState.getPolicyCMServer();
    }

    public UserServer getUserServer()
    {
        return viewState.getUserServer();
    }
    
    public void setContextName(String contextName) {
        getState().contextName = contextName;
    }

    public String getContextName() {
        return getState().contextName;
    }

    public VersionedContentId getContentId() {
        // The state field is typed ContentId, but the setters here only ever assign
        // VersionedContentId values, so the cast holds for ids set through this class.
        VersionedContentId id = (VersionedContentId) getState().contentId;

        return id;
    }

    /**
     * A one-time set. Once a non-null id is stored, any later call throws, even with an equal id.
     * Setting null while the id is still null leaves it null, so a real id can still be set
     * afterwards.
     */
    public void setContentId(VersionedContentId id) throws CMException {
        ContentId oldId = getContentId();

        if (oldId == null) {
            // initial set.
            getState().contentId = id;
        }
        else {
            throw new CMException("Can not change content id " + oldId
                    + " (new id " + id + ")");
        }
    }

    /**
     * Requires an existing id, and the new id must match it ignoring version. For example, moving
     * from version 1 to version 2 of the same content is accepted, while an id of other content
     * throws and the old id is kept.
     */
    public void updateContentId(VersionedContentId id) throws CMException {
        VersionedContentId oldId = getContentId();

        if (oldId == null) {
            throw new CMException("Null content id");
        }
        
        if (!oldId.equalsIgnoreVersion(id)) {
            throw new CMException("Can not update content id from " + oldId
                    + " to " + id);
        }
        
        // update.
        getState().contentId = id;
    }

    public VersionedContentId getMainContentId()
    {
        return getContentId();
    }
    
    public boolean isSignificantVersion() {
        return getState().significantVersion;
    }
    
    public void setSignificantVersion(boolean significant) {
        getState().significantVersion = significant;
    }

    public Policy getTopPolicy() {
        return getState().topPolicy;
    }

    public void setTopPolicy(Policy policy) {
        this.getState().topPolicy = policy;
    }

    public PolicyWidget getTopWidget() {
        return getState().policyWidget;
    }

    public void setTopWidget(PolicyWidget widget) {
        this.getState().policyWidget = widget;
    }

    public void registerPolicyWidget(PolicyWidget w)
    {
        // Widgets without a name are never registered. A second widget with the same name replaces
        // the first in the map.
        String name = w.getName();

        if (name != null)
        {
            getState().registeredWidgetsMap.put(name, w);
        }
    }

    /**
     * Unregisters the widget only if it is the one currently registered
     * under its name.
     */
    public void unregisterPolicyWidget(PolicyWidget w)
    {
        Object obj = getState().registeredWidgetsMap.get(w.getName());

        // The identity check stops an older widget from removing a newer one that was later
        // registered under the same name.
        if (obj == w)
        {
            getState().registeredWidgetsMap.remove(w.getName());
        }
    }

    public PolicyWidget findPolicyWidget(String name)
    {
        return (PolicyWidget) getState().registeredWidgetsMap.get(name);
    }

    public Iterator getRegisteredPolicyWidgetNames()
    {
        // This iterates the live key set of a HashMap, so registering or unregistering widgets
        // during iteration can make the iterator throw ConcurrentModificationException.
        return getState().registeredWidgetsMap.keySet().iterator();
    }
    
    public Locale getLocale()
    {
        return viewState.getLocale();
    }
    
    public ResourceBundle getMessageBundle()
    {
        return viewState.getMessageBundle();
    }
    
    public Set getValueKeys()
    {
        // Returns the data shuttle's own key set, not a copy.
        return viewState.getDataShuttle().keySet();
    }
    
    public void setValue(Object key, Object value)
    {
        viewState.setValue(key, value);
    }
    
    public Object getValue(Object key)
    {
        return viewState.getValue(key);
    }
    
    public Object removeValue(Object key) {
        return viewState.removeValue(key);
    }
    
    public void setValue(String key, Object value)
    {
        viewState.setValue(key, value);
    }

    public Object getValue(String key)
    {
        return viewState.getValue(key);
    }
    
    public Object removeValue(String key) {
        return viewState.removeValue(key);
    }
    
    public void setValues(ActionData actionData) {
        viewState.setValues(actionData);
    }

    public ViewState getViewState() {
        return viewState;
    }              
    
    /**
     * An inner class, so each state also holds a reference to its enclosing session. The fields
     * are public and the session reads and writes them directly.
     */
    private class ContentSessionState implements StackableState
    {
        public String contextName;
        public Policy topPolicy = null;
        public PolicyWidget policyWidget = null;
        public Map registeredWidgetsMap = new HashMap();
        
        public ContentId contentId = null;
        public boolean significantVersion = false;
        public String sessionTitle;
        
        /**
         * Starts at mode 1. ContentSessionManagerImpl treats mode 2 specially when choosing which
         * version id to report for the caller's own content.
         */
        public int mode = 1;

        /**
         * A shallow copy: policy, widget and content id objects are shared with the original. Only
         * the widget map is duplicated, so registering or unregistering in one copy does not
         * change the other.
         */
        public StackableState copy() {
            ContentSessionState newState;
            
            newState = new ContentSessionState();
            newState.contextName = contextName;
            newState.topPolicy = topPolicy;
            newState.policyWidget = policyWidget;
            
            // HashMap.clone copies the entries but not the widget objects they point to.
            newState.registeredWidgetsMap = (Map)((HashMap) registeredWidgetsMap).clone();
            
            newState.contentId = contentId;            
            newState.significantVersion = significantVersion;            
            newState.sessionTitle = sessionTitle;
            newState.mode = mode;
            
            return newState;
        }
        
    }

    public String getSessionTitle() {
        return getState().sessionTitle;
    }

    public void setSessionTitle(String title) {
        getState().sessionTitle = title;
    }

    public SessionListenerRegistry getSessionListenerRegistry() {
        // One registry per session instance, independent of the ViewState custom state.
        return sessionListenerRegistry;
    }
    
    public void close() {
        // Only clears listeners; it does not remove this session from the manager.
        sessionListenerRegistry.clear();
    }    
    
}
