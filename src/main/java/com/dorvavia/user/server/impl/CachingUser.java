/*
 * Represents one user on the server side. It holds the user's id, the content id of its user-data
 * object, a flag marking the user as having no user data, and a short-lived cache of one session
 * key that has already been checked. Profile attributes are read and written through that
 * user-data content, which is fetched from the owning CachingUserServer and created on demand by
 * getUserDataOrCreate. Registration, login, logout and password changes go to the server's user
 * service, keyed by the login name stored in the content. Most public methods are synchronized, so
 * the cached fields change under the instance lock; a few, such as unregister, setLoginName and
 * validateAndRenew, are not. Content-store failures become RemoteException, and the
 * service-unavailable variant becomes ServiceUnavailableRemoteException, so a failover can be told
 * apart from a real error.
 */
package com.dorvavia.user.server.impl;

import com.dorvavia.cm.ComponentDiff;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ServiceUnavailableCMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.client.impl.service2client.UserDataImpl;
import com.dorvavia.common.collections.DictionaryUtil;
import com.dorvavia.ejb.user.UserSecurityConstants;
import com.dorvavia.ejb.user.service.UserInfo;
import com.dorvavia.user.server.AlreadyRegisteredException;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.ServiceUnavailableRemoteException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;

import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public class CachingUser implements User
{
    /**
     * Class name passed to every entering and exiting call, so all trace records share one source
     * class.
     */
    protected final static String CLASS = CachingUser.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Owning server; it supplies user-data lookup and creation, the user service, the internal
     * system caller and the session-key timing settings.
     */
    protected CachingUserServer cachingUserServer;

    /**
     * Identity of this user; getUserId and getPrimaryKey both return it, and isLoggedIn checks it
     * against the caller's user id.
     */
    protected UserId userId;

    /**
     * Content id of the user-data object; null until getUserDataId resolves it or
     * getUserDataOrCreate creates the content.
     */
    protected ContentId userDataId;

    /**
     * When true, readers treat the user as having no content and getUserDataId stops querying the
     * server; only getUserDataOrCreate sets it back to false after creating content.
     */
    protected boolean isDataLess;

    /**
     * Session key most recently confirmed by isLoggedIn; only one key is held, so confirming
     * another key replaces it.
     */
    protected String sessionKeyCached;

    /**
     * Time in milliseconds before which sessionKeyCached is accepted without asking the service; 0
     * means nothing is cached.
     */
    protected long sessionKeyValidUntil;

    /**
     * Only stores its arguments and performs no lookup, so userDataId may be null here and is
     * resolved lazily on first use.
     */
    CachingUser(CachingUserServer cachingUserServer, UserId userId,
                ContentId userDataId, boolean isDataLess)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "CachingUser", new Object[] {
                    cachingUserServer, userId, userDataId });
        }
        try {
            this.cachingUserServer = cachingUserServer;
            this.userId = userId;
            this.userDataId = userDataId;
            this.isDataLess = isDataLess;
        } finally {
            logger.exiting(CLASS, "CachingUser");
        }
    }

    public synchronized UserId getUserId()
            throws RemoteException
    {
        logger.entering(CLASS, "getUserId");
        try {
            return userId;
        } finally {
            logger.exiting(CLASS, "getUserId", userId);
        }
    }

    /**
     * Creates the user-data content if it is missing, so calling this on a user without data has
     * the side effect of creating content; the result is the minor part of that content's id, and
     * -1 is what gets logged if the call throws.
     */
    public synchronized int getIntegerId()
            throws RemoteException
    {
        logger.entering(CLASS, "getIntegerId");
        int minor = -1;
        try {
            minor = getUserDataOrCreate(new Caller(userId, null, null))
                    .getContentId().getMinor();
            return minor;
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, "getIntegerId",
                               new Integer(minor));
            }
        }
    }

    public synchronized String getLoginName()
            throws RemoteException
    {
        logger.entering(CLASS, "getLoginName");

        String loginName = null;
        try {
            try {
                // When the content id cannot be resolved, null is returned without reading the
                // store, and this makes the user count as anonymous for isAnonymous, isRegistered
                // and login.
                if (getUserDataId(null) != null) 
                    loginName = getUserData(null).getLoginName();
                return loginName;
            } catch (CMException e) {
                if (e instanceof ServiceUnavailableCMException)
                    throw new ServiceUnavailableRemoteException(e);
                throw new RemoteException("Error accessing userdata content",
                                          e);
            }
        } finally {
            logger.exiting(CLASS, "getLoginName", loginName);
        }
    }

    /**
     * The domain argument is only logged; the result is the same as getLoginName().
     */
    public synchronized String getLoginName(String domain)
            throws RemoteException
    {
        logger.entering(CLASS, "getLoginName", domain);
        String loginName = null;
        try {
            loginName = getLoginName();
            return loginName;
        } finally {
            logger.exiting(CLASS, "getLoginName", loginName);
        }
    }

    public synchronized String getLoginNameDomain()
            throws RemoteException
    {
        logger.entering(CLASS, "getLoginNameDomain");
        // Always returns null.
        final String s = null;
        logger.exiting(CLASS, "getLoginNameDomain");
        return s;
    }


    public synchronized boolean isAnonymous()
            throws RemoteException
    {
        logger.entering(CLASS, "isAnonymous");
        // The initial true is only what the exit log shows if getLoginName throws; the real answer
        // is whether a login name is stored.
        boolean isAnonymous = true;
        try {
            isAnonymous = (getLoginName() == null);
            return isAnonymous;
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, "isAnonymous", new Boolean(isAnonymous));
            }
        }
    }

    public synchronized boolean isRegistered()
            throws RemoteException
    {
        logger.entering(CLASS, "isRegistered");
        boolean isRegistered = false;
        try {
            // A user is registered exactly when its content holds a login name, so this is always
            // the opposite of isAnonymous.
            isRegistered = (getLoginName() != null);
            return isRegistered;
        } finally {
            logger.exiting(CLASS, "isRegistered", new Boolean(isRegistered));
        }
    }

    public synchronized boolean isUnregistered()
            throws RemoteException
    {
        logger.entering(CLASS, "isUnregistered");
        try {
            throw new RemoteException("Since version 9.5 it is impossible for the server to determine if a user is unregistered or not.");
        } finally {
            logger.exiting(CLASS, "isUnregistered");
        }
    }

    public synchronized boolean isLdapUser()
            throws RemoteException
    {
        logger.entering(CLASS, "isLdapUser");
        boolean isLdapUser = false;
        try {
            // The && short-circuits, so an anonymous user never fetches user data here and is
            // never treated as an LDAP user.
            isLdapUser = (!isAnonymous() && getUserData(null).isLdapUser());
            return isLdapUser;
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException)
                throw new ServiceUnavailableRemoteException(e);
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } finally {
            logger.exiting(CLASS, "isLdapUser", new Boolean(isLdapUser));
        }
    }

    /**
     * Delegates with a null domain.
     */
    public synchronized void register(String loginName, String password)
            throws RemoteException, NotUniqueException,
                   AlreadyRegisteredException,
                   InvalidLoginNameException,
                   InvalidPasswordException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "register", new Object[] {
                            loginName, password == null ? "null" : "****" });
        }
        try {
            register(loginName, password, null);
        } finally {
            logger.exiting(CLASS, "register");
        }
    }

    public synchronized void register(String loginName, String password,
                                      String domain)
            throws RemoteException, NotUniqueException,
                   AlreadyRegisteredException, InvalidLoginNameException,
                   InvalidPasswordException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "register", new Object[] {
                            loginName, password == null ? "null" : "****",
                            domain });
        }
        try {
            // Content is created first if needed, because the login name is stored in the
            // user-data content; if register throws, the mapping below is not stored.
            getUserDataOrCreate(new Caller(userId, null, null))
                    .register(loginName, password);
            // The mapping uses the login name read back from the content, not the argument, and
            // links it to this userId in the server.
            cachingUserServer.storeLoginNameUserIdMapping(getLoginName(),
                                                          userId);
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException)
                throw new ServiceUnavailableRemoteException(e);
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } finally {
            logger.exiting(CLASS, "register");
        }
    }

    public void unregister(Caller caller)
            throws RemoteException, PermissionDeniedException,
                   InvalidSessionKeyException
    {
        logger.entering(CLASS, "unregister", caller);
        try {
            // The mapping is stored with the current login name before it is cleared below, while
            // getLoginName still returns it.
            cachingUserServer.storeLoginNameUserIdMapping(getLoginName(),
                                                          userId);
            // A user without resolvable content has no login name to clear, so nothing is written.
            if (getUserDataId(caller) != null) 
                getUserData(caller).setLoginName(null, caller);
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException)
                throw new ServiceUnavailableRemoteException(e);
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } catch (InvalidLoginNameException e) {
            throw new RemoteException("Can't unregister user (bug?)", e);
        } catch (NotUniqueException e) {
            throw new RemoteException("Can't unregister user (bug?)", e);
        } finally {
            logger.exiting(CLASS, "unregister");
        }
    }

    public void setLoginName(String loginName, Caller caller)
            throws RemoteException, NotUniqueException,
                   InvalidLoginNameException, PermissionDeniedException,
                   InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setLoginName", new Object[] {
                            loginName, caller });
        }
        try {
            // Checks run in order: registered, not an LDAP user, then caller logged in; the login
            // name is written only if all three pass.
            if (!isRegistered())
                throw new PermissionDeniedException("not registered");
            if (isLdapUser())
                throw new PermissionDeniedException("login name change not allowed for LDAP users");
            if (!caller.isLoggedIn(cachingUserServer))
                throw new InvalidSessionKeyException("invalid caller");
            getUserData(caller).setLoginName(loginName, caller);
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException)
                throw new ServiceUnavailableRemoteException(e);
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } finally {
            logger.exiting(CLASS, "setLoginName");
        }
    }

    public synchronized Caller login(String password, Caller caller)
            throws RemoteException, AuthenticationFailureException,
                   PermissionDeniedException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "login", new Object[] {
                            password == null ? "null" : "****", caller });
        }
        Caller retVal = null;
        try {
            try {
                String loginName = getLoginName();
                // Anonymous users cannot log in because the service authenticates by login name.
                if (loginName == null)
                    throw new PermissionDeniedException("login not allowed");
                // The service checks the password against the login name and user id and returns a
                // new Caller carrying the session keys.
                retVal = cachingUserServer.getUserService()
                        .login(loginName, userId, password);
                // For LDAP users on an LDAP-configured server, forceCacheRefresh is called after a
                // successful login.
                if (cachingUserServer.isConfiguredWithLdap() && isLdapUser())
                    forceCacheRefresh();

                return retVal;
            } catch (FinderException e) {
                throw new RemoteException("Registered user corrupt (not found)",
                                          e);
            }
        } finally {
            logger.exiting(CLASS, "login", retVal);
        }
    }

    public synchronized String[] login(String password)
            throws RemoteException, AuthenticationFailureException,
                   PermissionDeniedException
    {
        logger.entering(CLASS, "login", password == null ? "null" : "****");
        try {
            // No caller is passed; the result is a two-element array of the session key followed
            // by the secure session key.
            final Caller newCaller = login(password, null);
            return new String[] { newCaller.getSessionKey(),
                                  newCaller.getSecureSessionKey() };
        } finally {
            logger.exiting(CLASS, "login");
        }
    }

    /**
     * Does nothing for an anonymous user; otherwise it logs out at the service and resets the key
     * cache so the next isLoggedIn must ask the service again.
     */
    public synchronized void logout()
            throws RemoteException
    {
        logger.entering(CLASS, "logout");
        try {
            // try to logout at the service
            String loginName = getLoginName();
            if (loginName != null) {
                cachingUserServer.getUserService().logout(loginName);

                // reset internal state
                sessionKeyCached = null;
                sessionKeyValidUntil = 0;
            }
        } finally {
            logger.exiting(CLASS, "logout");
        }
    }

    /**
     * Like logout(), but also invalidates the keys held by the given caller, which therefore must
     * be non-null whenever the user has a login name.
     */
    public synchronized void logout(Caller caller)
            throws RemoteException, PermissionDeniedException
    {
        logger.entering(CLASS, "logout", caller);
        try {
            // try to logout at the service
            String loginName = getLoginName();
            if (loginName != null) {
                cachingUserServer.getUserService().logout(loginName,
                                                                   caller);

                // reset internal state
                sessionKeyCached = null;
                sessionKeyValidUntil = 0;
                caller.invalidateSessionKeys();
            }
        } finally {
            logger.exiting(CLASS, "logout");
        }
    }

    public synchronized void changePassword(String oldPassword,
                                            String newPassword)
            throws RemoteException, AuthenticationFailureException,
                   InvalidPasswordException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "changePassword", new Object[] {
                            oldPassword == null ? "null" : "****",
                            newPassword == null ? "null" : "****" });
        }
        // For an anonymous user nothing happens and no exception is thrown;
        // PermissionDeniedException and FinderException from the service are wrapped as
        // RemoteException.
        try {
            String loginName = getLoginName();
            if (loginName != null) {
                cachingUserServer.getUserService().changePassword
                        (loginName, oldPassword, newPassword);
            }
        } catch (PermissionDeniedException e) {
            throw new RemoteException("Permission denied", e);
        } catch (FinderException e) {
            throw new RemoteException("Registered user corrupt (not found)",
                                      e);
        } finally {
            logger.exiting(CLASS, "changePassword");
        }
    }

    public synchronized void setPassword(String newPassword, Caller caller)
            throws RemoteException, PermissionDeniedException,
                   InvalidPasswordException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setPassword", new Object[] {
                            newPassword == null ? "null" : "****",
                            caller });
        }
        // As with changePassword, an anonymous user is a silent no-op; the caller's authority is
        // checked by the service, not here.
        try {
            String loginName = getLoginName();
            if (loginName != null) {
                cachingUserServer.getUserService().setPassword
                        (loginName, newPassword, caller);
            }
        } catch (FinderException e) {
            throw new RemoteException("Registered user corrupt (not found)",
                                      e);
        } catch (AuthenticationFailureException e) {
            throw new RemoteException("Authentication failure", e);
        } finally {
            logger.exiting(CLASS, "setPassword");
        }
    }

    public synchronized boolean isLoggedIn(Caller caller,
                                           long timeInMillis)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "isLoggedIn", new Object[] {
                            caller, new Long(timeInMillis) });
        }
        boolean loggedIn = false;
        try {
            // Every early exit returns false without contacting the service: no login name, no
            // caller, a caller for another user id, or a caller without a session key.
            String loginName = getLoginName();

            // check early termination
            if (loginName == null ||
                caller == null ||
                !userId.equals(caller.getUserId()) ||
                caller.getSessionKey() == null)
                return false;

            // validate the key, then test the session key cache
            long now = System.currentTimeMillis();
            // The key is first checked locally against the static secret at the current time, and
            // its login name must match this user's ignoring case; a failure returns false without
            // any remote call.
            if (caller.validateSessionKey(UserSecurityConstants.
                                          staticSecret,
                                          8,
                                          now) &&
                loginName.equalsIgnoreCase(caller.getLoginName())) {
                // A fast path: the same key confirmed earlier is accepted without a remote call
                // until sessionKeyValidUntil passes. Example with sessionKeyMaxCacheTime 60000:
                // confirmed at now 1000 gives 61000; a call at 30000 returns true locally; at
                // 61000 the strict comparison fails and the service is asked again.
                if (sessionKeyValidUntil > now &&
                    caller.getSessionKey().equals(sessionKeyCached)) {
                    loggedIn = true;
                    return loggedIn;
                }
            } else
                return false;

            // make RMI call to service
            boolean isValid = true;
            // timeInMillis is used only in this remote check; the local checks above always use
            // the current clock.
            try {
                isValid =
                        cachingUserServer.getUserService().
                        isLoggedIn(caller, timeInMillis);
            } catch (ServiceUnavailableRemoteException x) {
                // assume valid in case of no contact with primary service
            }
            // Only a positive answer refreshes the cache, so a rejected key leaves any earlier
            // cached key and its expiry in place.
            if (isValid) {
                sessionKeyValidUntil =
                        now +
                        cachingUserServer.sessionKeyMaxCacheTime;
                sessionKeyCached = caller.getSessionKey();
            }
            loggedIn = isValid;
            return loggedIn;
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, "isLoggedIn", new Boolean(loggedIn));
            }
        }
    }

    public synchronized boolean isValidSessionKey(String sessionKey,
                                                  long timeInMillis)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "isValidSessionKey",
                            new Object[] {
                            sessionKey, new Long(timeInMillis) });
        }
        try {
            // The Caller is built with this user's own id, so the user-id check in isLoggedIn
            // always passes and only the key itself decides.
            return isLoggedIn(new Caller(userId, sessionKey, null),
                              timeInMillis);
        } finally {
            logger.exiting(CLASS, "isValidSessionKey");
        }
    }

    /**
     * Validates a session key and possibly renew it
     * (by interactions with the service).
     */
    public String validateAndRenew(String sessionKey)
            throws RemoteException
    {
        // Returns the key to keep using, a new key from the service, or null when the user is
        // anonymous, the key is null, or local validation fails.
        String loginName = getLoginName();

        // check early termination
        if (loginName == null ||
            sessionKey == null)
            return null;

        long now = System.currentTimeMillis();
        Caller caller = new Caller(userId, sessionKey);
        if (caller.validateSessionKey(UserSecurityConstants.
                                      staticSecret,
                                      8, now) &&
            loginName.equalsIgnoreCase(caller.getLoginName())) {
            // Renewal happens when the remaining lifetime is below the server's renewal time; for
            // example expiry 1000000, now 900000 and renewal time 200000 leave 100000, so a new
            // key is requested and the cache is not consulted.
            if (caller.getExpireTime() - now <
                cachingUserServer.sessionKeyRenewalTime)
                sessionKey =
                        cachingUserServer.getUserService().
                        renewSessionKey(loginName, userId, sessionKey);
            else {
                // Otherwise the key is checked through isValidSessionKey with timeInMillis 0,
                // which may be answered from the cache.
                if (!isValidSessionKey(sessionKey, 0))
                    return null;
            }
            return sessionKey;
        }
        return null;
    }

    public synchronized boolean isLoggedInSecure(Caller caller,
                                                 long timeInMillis)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "isLoggedInSecure",
                            new Object[] {
                            caller, new Long(timeInMillis) });
        }
        try {
            throw new Error("This method is not implemented any more");
        } finally {
            logger.exiting(CLASS, "isLoggedInSecure");
        }
    }

    public synchronized boolean isValidSecureSessionKey(
            String secureSessionKey,
            long timeInMillis)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "isValidSecureSessionKey",
                            new Object[] {
                            secureSessionKey, new Long(timeInMillis) });
        }
        try {
            throw new Error("This method is not implemented any more");
        } finally {
            logger.exiting(CLASS, "isValidSecureSessionKey");
        }
    }

    public synchronized String getPersistent(String attributeGroup,
                                             String attribute,
                                             Caller caller)
            throws RemoteException,
                   PermissionDeniedException, // never thrown
                   // (subclass override)
                   InvalidSessionKeyException // never thrown
            // (subclass override)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getPersistent", new Object[] {
                            attributeGroup, attribute, caller });
        }
        
        String value = null;
        try {
            // Attributes of the "user" group come from the service's registration record for the
            // login name; other names in that group, or a missing record, fall through to the
            // content lookup below.
            if ("user".equals(attributeGroup)) {
                UserInfo regInfo = cachingUserServer.getUserService().getUser(getLoginName());
                if (regInfo != null) {
                    if("hashedPassword".equals(attribute)) {
                        value = regInfo.getHashedPassword();
                    } else if("registrationTime".equals(attribute)) {
                        // Times are converted from milliseconds to whole seconds and cast to int;
                        // for example 12345 ms becomes "12".
                        value = String.valueOf((int) (regInfo.getRegistrationTime() / 1000));
                    } else if("lastLoginTime".equals(attribute)) {
                        value = String.valueOf((int) (regInfo.getLastLoginTime() / 1000));
                    } else if("numberOfLogins".equals(attribute)) {
                        value = String.valueOf(regInfo.getNumberOfLogins());
                    } else if("active".equals(attribute)) {
                        value = String.valueOf(regInfo.isActive());
                    }
                }
            }
            
            // A data-less user returns null at this point, including any value read from the
            // service above.
            if (isDataLess(caller)) {
                value = null;
                return null;
            }
            
            // The content is read only when the service gave no value, so service values take
            // precedence for the attributes they cover.
            if(value == null)
                value = getUserData(caller).
                        getComponent(attributeGroup, attribute);
            
            return value;
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException)
                throw new ServiceUnavailableRemoteException(e);
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } catch (FinderException e) {
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } finally {
            logger.exiting(CLASS, "getPersistent", value);
        }
    }

    public synchronized void setPersistent(String attributeGroup,
                                            String attribute, String value, Caller caller)
            throws RemoteException, PermissionDeniedException,
                   InvalidSessionKeyException,
                   IllegalArgumentException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setPersistent", new Object[] {
                            attributeGroup, attribute, value, caller });
        }
        try {
            // Content is created first even when only "active" is written, so this method never
            // finds the user data-less.
            UserDataImpl userData = getUserDataOrCreate(caller);

            if ("user".equals(attributeGroup)
                    && "active".equals(attribute)) {

                // Only the exact string "true" activates; null, "TRUE" or any other text sets the
                // user inactive.
                boolean active = value != null && value.equals("true");

                cachingUserServer.getUserService().updateActive(
                        getLoginName(), active, caller);
            } else {
                // An empty string is stored as null, so callers cannot store an empty value
                // through this method.
                userData.setComponent(attributeGroup, attribute, "".equals(value) ? null : value);
                try {
                    // If commit fails, clearCache is attempted before the original exception is
                    // rethrown, and a failure of that cleanup is ignored so it cannot hide the
                    // commit error.
                    userData.commit();
                } catch (CMException e) {
                    try {
                        userData.clearCache();
                    }
                    catch (CMException x) {
                        // ignore
                    }
                    throw e;
                }
            }
        } catch (FinderException e) {
            throw new RemoteException("Registered user corrupt (not found)",
                                      e);
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException)
                throw new ServiceUnavailableRemoteException(e);
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } finally {
            logger.exiting(CLASS, "setPersistent");
        }
    }

    public synchronized Map getPersistentGroup(
            String attributeGroup, Caller caller)
            throws RemoteException, PermissionDeniedException,
                   InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getPersistentGroup", new Object[] {
                            attributeGroup, caller });
        }
        try {
            // Returns null rather than an empty map both for a data-less user and for a group with
            // no attributes.
            if (isDataLess(caller))
                return null;

            UserData userData = getUserData(caller);
            String[] names = userData.getComponentNames(attributeGroup);
            Map components = new HashMap();

            if (names.length == 0)
                return null;

            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                // Values are read one name at a time from the same user-data object, in the order
                // given by getComponentNames.
                String value = userData.
                        getComponent(attributeGroup, name);
                components.put(name, value);
            }

            return components;
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException)
                throw new ServiceUnavailableRemoteException(e);
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } finally {
            logger.exiting(CLASS, "getPersistentGroup");
        }
    }

    public synchronized Dictionary getPersistent(String attributeGroup,
                                                 Caller caller)
            throws RemoteException, PermissionDeniedException,
                   InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getPersistent", new Object[] {
                            attributeGroup, caller });
        }
        try {
            // The map from getPersistentGroup, which may be null, is converted to a Dictionary by
            // DictionaryUtil.
            return DictionaryUtil.mapToDictionary
                    (getPersistentGroup(attributeGroup, caller));
        } finally {
            logger.exiting(CLASS, "getPersistent");
        }
    }

    public synchronized void setPersistentGroup(String attributeGroup,
                                                Map attributes,
                                                boolean removeOthers,
                                                Caller caller)
            throws RemoteException, PermissionDeniedException,
                   InvalidSessionKeyException,
                   ClassCastException, IllegalArgumentException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setPersistentGroup", new Object[] {
                            attributeGroup, attributes,
                            new Boolean(removeOthers), caller});
        }
        try {
            // All changes are collected in one ComponentDiff and applied with a single
            // setComponents and commit, rather than one commit per attribute.
            UserDataImpl userData = getUserDataOrCreate(caller);
            ComponentDiff diff = new ComponentDiff();
            String[] oldNames = null;

            // With removeOthers, every existing attribute of the group is first added to the diff
            // as null; the entries from attributes are added after these.
            if (removeOthers) {
                oldNames = userData.getComponentNames(attributeGroup);
                if (oldNames != null) {
                    for (int i = 0; i < oldNames.length; i++) {
                        diff.addDiff(attributeGroup, oldNames[i], null);
                    }
                }
            }

            // set values from attributes
            if (attributes != null) {
                Iterator entries = attributes.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    // Keys and values are cast to String, so a non-String entry throws
                    // ClassCastException, and a failure here happens before anything is written.
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();

                    // As in setPersistent, an empty string value is recorded as null.
                    diff.addDiff(attributeGroup, key, "".equals(value) ? null : value);
                }
            }

            userData.setComponents(diff);
            // Same commit cleanup as setPersistent: a cache clear is attempted and its own failure
            // is ignored before the commit exception propagates.
            try {
                userData.commit();
            } catch (CMException e) {
                try {
                    userData.clearCache();
                }
                catch (CMException x) {
                    // ignore
                }
                throw e;
            }
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException)
                throw new ServiceUnavailableRemoteException(e);
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } finally {
            logger.exiting(CLASS, "setPersistentGroup");
        }
    }

    public synchronized void setPersistent(String attributeGroup,
                                           Dictionary attributes,
                                           boolean removeOthers,
                                           Caller caller)
            throws RemoteException, PermissionDeniedException,
                   InvalidSessionKeyException,
                   ClassCastException, IllegalArgumentException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setPersistent", new Object[] {
                            attributeGroup, attributes,
                            new Boolean(removeOthers), caller});
        }
        try {
            // The Dictionary is converted to a Map and handled by setPersistentGroup.
            setPersistentGroup(attributeGroup,
                               DictionaryUtil.dictionaryToMap(attributes),
                               removeOthers,
                               caller);
        } finally {
            logger.exiting(CLASS, "setPersistent");
        }
    }

    public synchronized String[] getPersistentGroupNames(Caller caller)
            throws RemoteException
    {
        logger.entering(CLASS, "getPersistentGroupNames", caller);
        try {
            // Data-less users get an empty array, not null, so loops over the result need no null
            // check.
            if (isDataLess(caller))
                return new String[0];
        
            return getUserData(caller).getComponentGroupNames();
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException)
                throw new ServiceUnavailableRemoteException(e);
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } finally {
            logger.exiting(CLASS, "getPersistentGroupNames");
        }
    }

    public synchronized String[] getPersistentGroupNames()
            throws RemoteException
    {
        logger.entering(CLASS, "getPersistentGroupNames");
        try {
            // Uses a null caller.
            return getPersistentGroupNames(null);
        } finally {
            logger.exiting(CLASS, "getPersistentGroupNames");
        }
    }

    public synchronized String[] getPersistentAttributeNames
            (String attributeGroup, Caller caller)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getPersistentAttributeNames", new Object[] {
                            attributeGroup, caller });
        }
        try {
            // Like getPersistentGroupNames, a data-less user yields an empty array.
            if (isDataLess(caller))
                return new String[0];
        
            return getUserData(caller).
                    getComponentNames(attributeGroup);
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException)
                throw new ServiceUnavailableRemoteException(e);
            throw new RemoteException("Error accessing userdata content",
                                      e);
        } finally {
            logger.exiting(CLASS, "getPersistentAttributeNames");
        }
    }

    public synchronized String[] getPersistentAttributeNames
            (String attributeGroup)
            throws RemoteException
    {
        logger.entering(CLASS, "getPersistentAttributeNames", attributeGroup);
        try {
            // Uses a null caller.
            return getPersistentAttributeNames(attributeGroup, null);
        } finally {
            logger.exiting(CLASS, "getPersistentAttributeNames");
        }
    }

    public void checkAccess(boolean persistent,
                            String attributeGroup,
                            String attribute,
                            boolean read,
                            Caller caller)
            throws RemoteException, PermissionDeniedException,
                   InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "checkAccess", new Object[] {
                            new Boolean(persistent), attributeGroup, attribute,
                            new Boolean(read), caller });
        }
        logger.exiting(CLASS, "checkAccess");
    }

    public synchronized String lockPersistent(String attributeGroup,
                                              String attribute,
                                              long timeout, /*ms*/
                                              Caller caller)
            throws RemoteException,
                   PermissionDeniedException, // never thrown
                   // (subclass override)
                   InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "lockPersistent", new Object[] {
                            attributeGroup, attribute, new Long(timeout), caller });
        }
        final String s = null;
        logger.exiting(CLASS, "lockPersistent");
        return s;
    }

    public synchronized void unlockPersistent(String lockSessionKey)
            throws RemoteException
    {
        logger.entering(CLASS, "unlockPersistent", lockSessionKey);
        logger.exiting(CLASS, "unlockPersistent");
    }

    public synchronized void mergeAnonymousData(Caller anonymousCaller,
                                                Caller caller)
            throws RemoteException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "mergeAnonymousData", new Object[] {
                            anonymousCaller, caller });
        }
        try {
            // check quick termination
            if (anonymousCaller == null)
                return;
            // Nothing is merged when there is no anonymous caller or it carries no user id.
            UserId anonymousUserId = anonymousCaller.getUserId();
            if (anonymousUserId == null)
                return;

            // find anonymous user object
            CachingUser anonymousUser =
                    cachingUserServer.getCachingUser(anonymousUserId);

            // get persistent groups
            String[] persGroups = anonymousUser.
                    getPersistentGroupNames(anonymousCaller);
            // Walks every group and attribute of the anonymous user, using the anonymous caller
            // for all of its reads.
            for (int i = 0; i < persGroups.length; i++) {
                String persGroup = persGroups[i];
                // get attributes
                String[] attributes = anonymousUser.
                        getPersistentAttributeNames
                        (persGroup, anonymousCaller);
                for (int j = 0; j < attributes.length; j++) {
                    String attribute = attributes[j];
                    // An attribute is copied only when this user's value is null, so values this
                    // user already has are kept. For example, anonymous prefs/lang=en and
                    // prefs/theme=dark merged into a user with prefs/lang=de copy only theme.
                    try {
                        // check if attribute exits in user
                        if (getPersistent(persGroup, attribute, caller) == null) {
                            // get value in anonymous
                            String value = anonymousUser.
                                    getPersistent(persGroup, attribute,
                                                  anonymousCaller);
                            // set value in this persistent
                            setPersistent(persGroup, attribute, value, caller);
                        }
                    } catch (PermissionDeniedException x) {
                    } catch (InvalidSessionKeyException x) {
                    }
                }
            }
        } finally {
            logger.exiting(CLASS, "mergeAnonymousData");
        }
    }

    public synchronized void mergeAnonymousData(UserId anonymousUserId)
            throws RemoteException
    {
        logger.entering(CLASS, "mergeAnonymousData", anonymousUserId);
        try {
            // The anonymous caller is built without a session key, and this user's side uses a
            // null caller.
            mergeAnonymousData(new Caller(anonymousUserId, null), null);
        } finally {
            logger.exiting(CLASS, "mergeAnonymousData");
        }
    }

    public EJBHome getEJBHome()
            throws RemoteException
    {
        logger.entering(CLASS, "getEJBHome");
        logger.exiting(CLASS, "getEJBHome");
        throw new RuntimeException("CachingUser.getEJBHome is not implemented");
    }

    /**
     * The UserId serves as the primary key.
     */
    public java.lang.Object getPrimaryKey()
            throws RemoteException
    {
        logger.entering(CLASS, "getPrimaryKey");
        logger.exiting(CLASS, "getPrimaryKey");
        return userId;
    }

    public void remove()
            throws RemoteException, RemoveException
    {
        logger.entering(CLASS, "remove");
        logger.exiting(CLASS, "remove");
        throw new RuntimeException("CachingUser.remove is not implemented");
    }

    public Handle getHandle()
            throws RemoteException
    {
        logger.entering(CLASS, "getHandle");
        logger.exiting(CLASS, "getHandle");
        throw new RuntimeException("CachingUser.getHandle is not implemented");
    }

    public synchronized boolean isIdentical(EJBObject obj)
            throws RemoteException
    {
        logger.entering(CLASS, "isIdentical", obj);
        try {
            throw new RuntimeException("CachingUser.isIdentical is not implemented");
        } finally {
            logger.exiting(CLASS, "isIdentical");
        }
    }

    protected UserDataImpl getUserData(Caller caller)
            throws RemoteException
    {
        try {
            // A ServiceUnavailableRemoteException is rethrown without touching isDataLess.
            return cachingUserServer.getUserData(this, caller);
        } catch (ServiceUnavailableRemoteException x) {
            // don't set isDataLess in this failover condition!
            throw x;
        } catch (RemoteException x) {
            // Any other remote failure marks the user as data-less, so later reads return empty
            // results at once instead of failing again.
            isDataLess = true;
            throw x;
        }
    }

    protected UserDataImpl getUserDataOrCreate(Caller caller)
            throws RemoteException
    {
        // Content is created when the flag is set or no id can be resolved; the new id is stored
        // and the flag cleared before reading, so getUserData sees the fresh content.
        if (isDataLess(caller)) {
            userDataId = cachingUserServer.createUserData(this, caller);
            isDataLess = false;
        }
        return getUserData(caller);
    }

    protected boolean isDataLess(Caller caller)
    {
        // Calling this may trigger the id lookup in getUserDataId as a side effect.
        return isDataLess || (getUserDataId(caller) == null);
    }

    protected ContentId getUserDataId(Caller caller) {
        // The lookup runs only while no id is known and the user is not flagged, so a found id is
        // kept for the life of this object and a flagged user is not queried again.
        if (userDataId == null && !isDataLess) {
            try {
                userDataId = cachingUserServer.getUserDataId(this, caller);
            } catch (CMException x) {
                userDataId = null;
                // don't cache the user as data-less if there is a failover
                if (!(x instanceof ServiceUnavailableCMException))
                    isDataLess = true;
            }
        }
        return userDataId;
    }

    /**
     * Clears the cached user-data content of this user, if it has any.
     */
    public void forceCacheRefresh() {
        // The server's internal system caller is used, so clearing does not depend on any user
        // session.
        Caller caller = cachingUserServer.internalSystemCaller();

        // When this check passes, getUserDataId has resolved a non-null userDataId, so the id
        // passed to clearCache is set; errors while clearing are ignored.
        if(!isDataLess(caller)) {
            try {
                cachingUserServer.clearCache(userDataId, caller);
            }
            catch (CMException x) {
                // ignore
            }
        }
    }
}
