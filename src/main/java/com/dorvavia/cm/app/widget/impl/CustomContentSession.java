/*
 * Minimal ContentSession built from an Orchid context with no content behind it. The constructor
 * captures the CM server, user, user data and user ID once, and the matching getters return those
 * captured values. Values stored under Object keys live in a HashMap owned by this instance. The
 * String-keyed overloads, session title, top policy and widget, user server and widget-name
 * listing throw UnsupportedOperationException. Widget registration is accepted and ignored, and
 * widget, main content and message bundle lookups return null.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.SessionListenerRegistry;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public class CustomContentSession implements ContentSession {
    private final PolicyCMServer cmServer;

    private final UserId userId;
    
    private User user;

    private UserData userData;
    
    private Map<Object, Object> values;

    public CustomContentSession(OrchidContext oc) {
        cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
        
        user = DorvaviaApplication.getUser(oc);
        
        try {
            // A RemoteException while reading the user ID aborts construction as an unchecked
            // RuntimeException, so the constructor declares no checked exception.
            userId = user.getUserId();
        } catch (RemoteException e) {
            throw new RuntimeException("Couldn't get user ID", e);
        }
        
        userData = DorvaviaApplication.getUserData(oc);
        
        // A plain HashMap accepts null keys and values, so a null from getValue cannot tell a
        // missing key from a stored null.
        values = new HashMap<Object, Object>();
    }

    @Override
    public PolicyWidget findPolicyWidget(String name) {
        return null;
    }

    @Override
    public PolicyCMServer getContentProvider() throws CMException {
        return cmServer;
    }

    @Override
    public String getContextName() {
        // Fixed name, the same for every instance whatever the user or context.
        return "NoContent";
    }

    @Override
    public VersionedContentId getMainContentId() {
        return null;
    }

    @Override
    public ResourceBundle getMessageBundle() {
        return null;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public PolicyCMServer getPolicyCMServer() {
        return cmServer;
    }

    @Override
    public Iterator getRegisteredPolicyWidgetNames() {
        throw new UnsupportedOperationException();
    }

    @Override
    public SessionListenerRegistry getSessionListenerRegistry() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSessionTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Policy getTopPolicy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PolicyWidget getTopWidget() {
        throw new UnsupportedOperationException();
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public UserData getUserData() {
        return userData;
    }
    
    @Override
    public UserId getUserId() throws CMException {
        // Returns the ID read in the constructor and never actually throws CMException.
        return userId;
    }

    @Override
    public UserServer getUserServer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getValue(Object key) {
        return values.get(key);
    }

    /**
     * A call whose key has static type String binds to this overload rather than getValue(Object),
     * so it throws; cast the key to Object to reach the map.
     */
    @Override
    public Object getValue(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerPolicyWidget(PolicyWidget widget) {
    }

    @Override
    public Object removeValue(Object key) {
        return values.remove(key);
    }

    @Override
    public Object removeValue(String key) {
        // Same overload rule as getValue: String-typed keys land here and throw instead of
        // removing from the map.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSessionTitle(String title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValue(Object key, Object value) {
        values.put(key, value);
    }

    @Override
    public void setValue(String key, Object value) {
        // String-typed keys bind here and throw, so a value meant for the map must be set with an
        // Object-typed key.
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterPolicyWidget(PolicyWidget widget) {
    }

}
