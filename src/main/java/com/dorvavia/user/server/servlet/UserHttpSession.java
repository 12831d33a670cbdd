/*
 * An HttpSession that keeps its attributes in one of two places, chosen once by backendType: a
 * wrapped web-container session, or string values persisted on the User under attributeGroupName.
 * UserHttpServletRequest.getSession creates it lazily, passing its filter name as the group name
 * and a container session only for STORAGE_WEB_CONTAINER. Identity comes from the Caller: the
 * session id is the caller's session key, and invalidation logs the user out. Timing and timeout
 * values come from the container session or fall back to 0 or -1. Backend failures are logged and
 * swallowed, so callers see null or no effect instead of an exception.
 */
package com.dorvavia.user.server.servlet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * An HttpSession implementation, using the Dorvavia user service's capability
 * of keeping persistent objects connected to a user.
 *
 * The session has two different container types that it can wrap:
 *
 * 0: a container session.
 * 1: the dorvavia user client (UserServer)
 *
 */

@PublicApi
public class UserHttpSession implements HttpSession {
    private static String CLASS = UserHttpSession.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    protected UserHttpServletRequest userRequest;

    protected User user;
    protected Caller caller;
    /**
     * Group under which persistent attributes are stored on the user; the request wrapper passes
     * its filter name here, so each filter gets its own attribute set.
     */
    protected String attributeGroupName;
    protected int backendType;

    /**
     * Null unless backendType is STORAGE_WEB_CONTAINER, because the request wrapper only obtains a
     * container session for that type.
     */
    protected HttpSession containerSession;

    /**
     * Values compared against backendType. The switches below only branch on the first two, so any
     * other value, such as STORAGE_COOKIE, makes attribute reads return null and writes do
     * nothing.
     */
    public static final int STORAGE_WEB_CONTAINER = 0;
    public static final int STORAGE_USER_PERSISTENT = 1;
    public static final int STORAGE_COOKIE = 4;

    public UserHttpSession(UserHttpServletRequest userRequest,
                    User user, Caller caller, HttpSession containerSession,
                    String attributeGroupName, int backendType) {

        this.userRequest = userRequest;
        this.user = user;
        this.caller = caller;
        this.attributeGroupName = attributeGroupName;
        this.backendType = backendType;
        this.containerSession = containerSession;
    }

    public User getUser() {
        return user;
    }

    public Caller getCaller() {
        return caller;
    }

    /**
     * @see HttpSession#getCreationTime()
     * @return the creation time of the container session, or 0 if the
     *         session is not stored in the web container.
     */
    public long getCreationTime() {
        long creationTime = 0;
        if (backendType == STORAGE_WEB_CONTAINER) {
            creationTime = containerSession.getCreationTime();
        }
        return creationTime;
    }

    /**
     * Same value the request wrapper reports from getRequestedSessionId, so the id stays stable
     * across requests of one logged-in caller.
     */
    public String getId() {
        return caller.getSessionKey();
    }

    public long getLastAccessedTime() {
        long lastAccessedTime = 0;
        if (backendType == STORAGE_WEB_CONTAINER) {
            lastAccessedTime = containerSession.getLastAccessedTime();
        }
        return lastAccessedTime;
    }

    public ServletContext getServletContext() {
        return containerSession.getServletContext();
    }

    public HttpSessionContext getSessionContext() {
        return null;
    }

    public void invalidate() {
        // log out user
        try {
            // Logout runs first; if it throws, the container session is not invalidated, and the
            // exception is only logged, so callers cannot tell the invalidation failed.
            user.logout(caller);
            if (backendType == STORAGE_WEB_CONTAINER) {
                containerSession.invalidate();
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "invalidate",
                        "Exception when invalidating session", e);
        }
    }

    /**
     * @return true unless the user factory recognizes the request as coming
     *         from a returning user.
     *
     */

    public boolean isNew() {
        // The session counts as new whenever the user factory does not recognise the wrapped
        // request as a returning user, independent of which backend stores attributes.
        return !userRequest.getUserFactory().isReturningUser(userRequest);
    }

    public Object getAttribute(String name) {
        Object attr = null;
        try {
            // Any exception from the backend is logged and swallowed, so a failed read returns
            // null just like a missing attribute.
            switch (backendType) {
            case STORAGE_WEB_CONTAINER:
                attr = containerSession.getAttribute(name);
                break;
            case STORAGE_USER_PERSISTENT:
                attr = user.getPersistent(attributeGroupName, name, caller);
                break;
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getAttribute",
                        "Exception in getAttribute when getting " + name, e);
        }
        return attr;
    }

    public void setAttribute(String name, Object value) {
        try {
            switch (backendType) {
            case STORAGE_WEB_CONTAINER:
                containerSession.setAttribute(name, value);
                break;

            // Persistent storage holds strings, so the value is turned into text with toString.
            // For example, setAttribute("count", 5) followed by getAttribute("count") yields the
            // String "5", not an Integer; null is passed through as null.
            case STORAGE_USER_PERSISTENT:
                // Stored as a string value
                user.setPersistent(attributeGroupName, name,
                                   value == null ? null : value.toString(),
                                   caller);
                break;
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "setAttribute",
                        "Exception in setAttribute when setting " + name
                        + " to " + value, e);
        }
    }

    public void removeAttribute(String name) {
        if (backendType == STORAGE_WEB_CONTAINER) {
            containerSession.removeAttribute(name);
        } else {
            // For the persistent backend, removal is a write of null; for any other non-container
            // type setAttribute does nothing.
            setAttribute(name, null);
        }
    }

    /**
     * @return enumeration of the names used for the attributes in this session,
     *         or null if we could not get the names from the backend.
     */
    public Enumeration getAttributeNames() {
        Enumeration attrNames = null;
        try {
            String[] names = null;
            // The container case fills attrNames directly and leaves names null; only the
            // persistent case produces an array that is wrapped in StringArrEnum below.
            switch (backendType) {
            case STORAGE_WEB_CONTAINER:
                attrNames = containerSession.getAttributeNames();
                break;
            case STORAGE_USER_PERSISTENT:
                names =
                        user.getPersistentAttributeNames(attributeGroupName, caller);
                break;
            }
            if (names != null) {
                attrNames = (Enumeration) (this.new StringArrEnum(names));
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getAttributeNames",
                        "Exception when getting attribute names", e);
        }
        return attrNames;
    }

    /**
     * Gets max inactive interval of session, or -1 if the session is not
     * stored in the web container.
     */
    public int getMaxInactiveInterval() {
        // -1 is returned for every non-container backend, since only the container session tracks
        // an inactivity timeout.
        int maxInactiveInterval = -1;
        if (backendType == STORAGE_WEB_CONTAINER) {
            maxInactiveInterval = containerSession.getMaxInactiveInterval();
        }
        return maxInactiveInterval;
    }

    public void setMaxInactiveInterval(int interval) {
        if (backendType == STORAGE_WEB_CONTAINER) {
            containerSession.setMaxInactiveInterval(interval);
        }
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public String[] getValueNames() {
        Enumeration names = getAttributeNames();
        ArrayList list = new ArrayList();
        // A null enumeration, from an unknown backend or a failed lookup, yields an empty array
        // rather than null.
        while (names != null && names.hasMoreElements()) { // add all keys to an arraylist
            list.add(names.nextElement());
        }
        String[] valueNames = new String[list.size()];
        return (String[]) list.toArray(valueNames);// return a String[] of the
                                                   // keys
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * Enumerates a fixed array with cursor i, which only moves forward, so each instance can be
     * walked once.
     */
    private class StringArrEnum implements Enumeration {
        private int i;
        private String[] strings;

        public StringArrEnum(String[] strings) {
            this.strings = strings;
            i = 0;
        }

        public boolean hasMoreElements() {
            return i < strings.length;
        }

        public Object nextElement() {
            // With a two-name array, i goes 0 then 1; a third call finds i equal to 2, the length,
            // and throws as the Enumeration contract requires.
            if (i == strings.length) {
                throw new NoSuchElementException();
            }
            return strings[i++];
        }
    }

}
