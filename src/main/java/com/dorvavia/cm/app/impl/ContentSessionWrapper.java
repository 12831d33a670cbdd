/*
 * Adapts any ContentSession to the ContentSessionImpl type by forwarding every call to the wrapped
 * session. Methods the ContentSession type offers are forwarded directly. Methods found only on
 * ContentSessionImpl are forwarded only when the wrapped object really is one; otherwise getters
 * return null or false and setters do nothing. getContentProvider and getUserId turn a CMException
 * into a null result.
 */
package com.dorvavia.cm.app.impl;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.SessionListenerRegistry;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

public class ContentSessionWrapper extends ContentSessionImpl
{
    /**
     * The session every call is forwarded to; it is never reassigned after construction.
     */
    private ContentSession _contentSession;

    public ContentSessionWrapper(ContentSession contentSession)
    {
        _contentSession = contentSession;
    }

    /**
     * Checked on every call rather than cached; it is also false for a null session, so the
     * impl-only methods fall back to their defaults in that case.
     */
    private boolean isImpl()
    {
        return _contentSession instanceof ContentSessionImpl;
    }

    /**
     * Each caller checks isImpl first; calling this on a non-impl session would throw
     * ClassCastException.
     */
    private ContentSessionImpl castToImpl()
    {
        return (ContentSessionImpl) _contentSession;
    }

    /**
     * A non-impl session is not closed here at all.
     */
    public void close() {
        if (isImpl()) {
            castToImpl().close();
        }
    }

    public PolicyWidget findPolicyWidget(String widget) {
        return _contentSession.findPolicyWidget(widget);
    }

    public Caller getCaller() {
        if (isImpl()) {
            return castToImpl().getCaller();
        }

        // Null means either the wrapped session is not an impl or the impl itself returned null;
        // callers cannot tell which.
        return null;
    }

    public VersionedContentId getContentId() {
        if (isImpl()) {
            return castToImpl().getContentId();
        }

        return null;
    }

    public PolicyCMServer getContentProvider() {
        try {
            return _contentSession.getContentProvider();
        } catch (CMException e) {
            return null;
        }
    }

    public String getContextName() {
        return _contentSession.getContextName();
    }

    public Locale getLocale() {
        if (isImpl()) {
            return castToImpl().getLocale();
        }

        return null;
    }

    public VersionedContentId getMainContentId() {
        return _contentSession.getMainContentId();
    }

    public ContentSessionManagerImpl getManager() {
        if (isImpl()) {
            return castToImpl().getManager();
        }

        return null;
    }

    public ResourceBundle getMessageBundle() {
        return _contentSession.getMessageBundle();
    }

    public int getMode() {
        return _contentSession.getMode();
    }

    public PolicyCMServer getPolicyCMServer() {
        return _contentSession.getPolicyCMServer();
    }

    public Iterator getRegisteredPolicyWidgetNames() {
        return _contentSession.getRegisteredPolicyWidgetNames();
    }

    public SessionListenerRegistry getSessionListenerRegistry() {
        return _contentSession.getSessionListenerRegistry();
    }

    public String getSessionTitle() {
        return _contentSession.getSessionTitle();
    }

    public Policy getTopPolicy() {
        return _contentSession.getTopPolicy();
    }

    public PolicyWidget getTopWidget() {
        return _contentSession.getTopWidget();
    }

    public User getUser() {
        return _contentSession.getUser();
    }

    public UserData getUserData() {
        return _contentSession.getUserData();
    }

    public UserId getUserId() {
        try {
            return _contentSession.getUserId();
        } catch (CMException e) {
            return null;
        }
    }

    public UserServer getUserServer() {
        return _contentSession.getUserServer();
    }

    public Object getValue(Object key) {
        return _contentSession.getValue(key);
    }

    /**
     * A String argument resolves to this overload at compile time. It reads from the wrapped
     * session, where setValue(String, Object) stores the value.
     */
    public Object getValue(String key) {
        if (isImpl()) {
            return castToImpl().getValue(key);
        }

        return _contentSession.getValue(key);
    }

    public Set getValueKeys() {
        if (isImpl()) {
            return castToImpl().getValueKeys();
        }

        // Callers that iterate the keys must check for null first when the wrapped session is not
        // an impl.
        return null;
    }

    public ViewState getViewState() {
        if (isImpl()) {
            return castToImpl().getViewState();
        }

        return null;
    }

    public boolean isSignificantVersion() {
        if (isImpl()) {
            return castToImpl().isSignificantVersion();
        }

        // Non-impl sessions always report false here, whatever their own state is.
        return false;
    }

    public void registerPolicyWidget(PolicyWidget widget) {
        _contentSession.registerPolicyWidget(widget);
    }

    public Object removeValue(Object key) {
        return _contentSession.removeValue(key);
    }

    public Object removeValue(String key) {
        return _contentSession.removeValue(key);
    }

    /**
     * CMException can only come from the impl path; for other sessions the call does nothing and
     * never throws.
     */
    public void setContentId(VersionedContentId contentId) throws CMException {
        if (isImpl()) {
            castToImpl().setContentId(contentId);
        }
    }

    public void setContextName(String contextName) {
        if (isImpl()) {
            castToImpl().setContextName(contextName);
        }
    }

    public void setManager(ContentSessionManagerImpl manager) {
        if (isImpl()) {
            castToImpl().setManager(manager);
        }
    }

    public void setMode(int smode) {
        if (isImpl()) {
            castToImpl().setMode(smode);
        }
    }

    public void setSessionTitle(String title) {
        _contentSession.setSessionTitle(title);
    }

    public void setSignificantVersion(boolean significantVersion) {
        if (isImpl()) {
            castToImpl().setSignificantVersion(significantVersion);
        }
    }

    public void setTopPolicy(Policy topPolicy) {
        if (isImpl()) {
            castToImpl().setTopPolicy(topPolicy);
        }
    }

    public void setTopWidget(PolicyWidget topWidget) {
        if (isImpl()) {
            castToImpl().setTopWidget(topWidget);
        }
    }

    public void setValue(Object key, Object value) {
        _contentSession.setValue(key, value);
    }

    public void setValue(String key, Object value) {
        _contentSession.setValue(key, value);
    }

    /**
     * For a non-impl session the values in actionData are not copied anywhere.
     */
    public void setValues(ActionData actionData) {
        if (isImpl()) {
            castToImpl().setValues(actionData);
        }
    }

    public void unregisterPolicyWidget(PolicyWidget widget) {
        _contentSession.unregisterPolicyWidget(widget);
    }

    public void updateContentId(VersionedContentId contentId) throws CMException {
        if (isImpl()) {
            castToImpl().updateContentId(contentId);
        }
    }

    /**
     * The comparison is the wrapped session's, so the wrapper's equality and hash code follow that
     * session rather than the wrapper itself.
     */
    public boolean equals(Object obj) {
        return _contentSession.equals(obj);
    }

    public int hashCode() {
        return _contentSession.hashCode();
    }

    public String toString() {
        return _contentSession.toString();
    }
}
