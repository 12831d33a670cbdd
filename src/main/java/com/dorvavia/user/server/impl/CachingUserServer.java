package com.dorvavia.user.server.impl;

import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.Creator;
import com.dorvavia.cm.client.ServiceUnavailableCMException;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.client.impl.service2client.UserDataImpl;
import com.dorvavia.ejb.user.LdapUserId;
import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ServiceStatusUtil;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.ServiceUnavailableRemoteException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.IdGenerator;
import com.dorvavia.util.TimeoutCache;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * The cached user server.
 */
public class CachingUserServer implements UserServer {
    private static final String CLASS = CachingUserServer.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    private static final int DEFAULT_MAX_NUMBER_OF_NON_GROUP_MEMBERS_TO_CACHE = 1000;

    private static final boolean DEFAULT_READ_FROM_CACHE_WHEN_OTHER_CALLER = true;

    protected String clientName;

    protected IdGenerator idGenerator;

    protected UserService securityHandler;

    protected TimeoutCache userCache;

    protected TimeoutCache aclCache;

    protected TimeoutCache groupCache;

    protected long cachingAclTimeoutMillis;

    protected long cachingGroupTimeoutMillis;

    /**
     * Passed to every CachingGroup created here.
     */
    protected int cachingGroupMaxNumberOfNonGroupMembersToCache = DEFAULT_MAX_NUMBER_OF_NON_GROUP_MEMBERS_TO_CACHE;

    protected boolean readFromCacheWhenOtherCaller = DEFAULT_READ_FROM_CACHE_WHEN_OTHER_CALLER;

    /**
     * Null until first asked, then holds the service's answer for the life of this server.
     */
    protected Boolean isConfiguredWithLdap;

    protected Boolean isConfiguredWithLdapGroups;

    protected long sessionKeyMaxCacheTime;

    protected long sessionKeyRenewalTime;

    protected CMServer cmServer;

    protected AtomicLong aclCacheHit = new AtomicLong();

    protected AtomicLong aclCacheMiss = new AtomicLong();

    protected AtomicLong groupCacheHit = new AtomicLong();

    protected AtomicLong groupCacheMiss = new AtomicLong();

    protected AtomicLong userCacheHit = new AtomicLong();

    protected AtomicLong userCacheMiss = new AtomicLong();

    protected long aclCacheClearedTime = 0;

    protected long userCacheClearedTime = 0;

    protected long groupCacheClearedTime = 0;

    /**
     * True from a disconnect until the next connect. Lookups then try the frozen maps before the
     * live caches.
     */
    protected boolean useFrozenCaches;

    /**
     * Snapshots of the live caches taken on disconnect and emptied on reconnect.
     */
    protected final Map<AclId, CachingAcl> frozenAclCache = new HashMap<AclId, CachingAcl>();

    protected final Map<UserId, CachingUser> frozenUserCache = new HashMap<UserId, CachingUser>();

    protected final Map<GroupId, CachingGroup> frozenGroupCache = new HashMap<GroupId, CachingGroup>();

    /**
     * Maps a login name to a user id. Every service lookup in getUserByLoginName fills it, but it
     * is read only while disconnected.
     */
    protected final Map<String, UserId> userIdByLoginNameCache = new Hashtable<String, UserId>();

    /**
     * Create a new CachingUserServer.
     * 
     * @param securityHandler
     *            the object used to access the portal in order to get/set user
     *            data and perform users search.
     * @param sessionKeyMaxCacheTime
     *            the maximum time that an identity is approved.
     * @param sessionKeyRenewalTime
     *            when a logged in user's key is this old it will be renewed.
     * @param setCallerInCMServer
     *            should setCurrentCaller be called before fetching userdata.
     * @param userCacheTimeout
     *            time to live of cached user data.
     * @param userCacheSize
     *            number of entries to keep hold of, strongly.
     * @param groupCacheTimeout
     *            time to live of cached group data.
     * @param groupCacheSize
     *            number of entries to keep hold of, strongly.
     * @param groupDataRefreshInterval
     *            the maximum cache time for group data.
     * @param aclCacheTimeout
     *            time to live of cached acl data.
     * @param aclCacheSize
     *            number of entries to keep hold of, strongly.
     * @param aclDataRefreshInterval
     *            the maximum cache time for acl data.
     */
    public CachingUserServer(UserService securityHandler,
            long sessionKeyMaxCacheTime, long sessionKeyRenewalTime,
            boolean setCallerInCMServer, String applicationName,
            String clientName, long userCacheTimeout, int userCacheSize,
            long groupCacheTimeout, int groupCacheSize,
            long groupDataRefreshInterval, long aclCacheTimeout,
            int aclCacheSize, long aclDataRefreshInterval,
            ApplicationComponentControl appControl) {
        this.securityHandler = securityHandler;

        idGenerator = new IdGenerator(applicationName, clientName);

        this.clientName = clientName;

        userCache = createCache(userCacheTimeout, userCacheSize);
        groupCache = createCache(groupCacheTimeout, groupCacheSize);
        aclCache = createCache(aclCacheTimeout, aclCacheSize);

        long currentTimeMillis = System.currentTimeMillis();

        userCacheClearedTime = currentTimeMillis;
        groupCacheClearedTime = currentTimeMillis;
        aclCacheClearedTime = currentTimeMillis;

        this.sessionKeyMaxCacheTime = sessionKeyMaxCacheTime;

        this.sessionKeyRenewalTime = sessionKeyRenewalTime;

        this.setCallerInCMServer = setCallerInCMServer;

        userServerCacheManager = new UserServerCacheManager();

        // These refresh intervals go to each CachingAcl and CachingGroup, separate from the cache
        // timeouts.
        cachingGroupTimeoutMillis = groupDataRefreshInterval;
        cachingAclTimeoutMillis = aclDataRefreshInterval;

        this.appControl = appControl;
        // The listener is added before the current status is applied, so a change that arrives in
        // between is still seen. A server that starts disconnected begins with frozen snapshots of
        // caches that are still empty. STATUS_LOCK and the frozen maps are field initializers, so
        // they exist before this body runs. With a null appControl no freezing ever happens, and
        // isInConnectedMode and isCurrentlyConnected throw NullPointerException.
        if (appControl != null) {
            appControl.addStatusChangeListener(new StatusChangeListener() {

                @Override
                public void statusChange(int newStatusCode) {
                    handleStatusChange(newStatusCode);
                }

            });
            handleStatusChange(appControl.getStatusCode());
        }
    }

    public void setCMServer(CMServer cmServer) {
        this.cmServer = cmServer;
    }

    /**
     * Class used to expose caching statistics. Will be examined by reflection.
     */
    public class UserServerCacheManager implements UserServerCacheManagerMBean {
        @Override
        public boolean isInConnectedMode() {
            return CachingUserServer.this.isInConnectedMode();
        }

        public boolean isCurrentlyConnected() {
            return CachingUserServer.this.isCurrentlyConnected();
        }

        /**
         * Number of times acl data have been found in cache.
         */
        @Override
        public long getAclCacheHitCounter() {
            return aclCacheHit.get();
        }

        /**
         * Return in percent how good the acl cache performed since the last
         * clearing of the cache.
         */
        @Override
        public int getAclCacheHitPercentage() {
            return getPercent(getAclCacheHitCounter(),
                    getAclCacheMissCounter());
        }

        /**
         * Return in percent how good the group cache performed since the last
         * clearing of the cache.
         */
        @Override
        public int getGroupCacheHitPercentage() {
            return getPercent(getGroupCacheHitCounter(),
                    getGroupCacheMissCounter());
        }

        /**
         * Return in percent how good the user cache performed since the last
         * clearing of the cache.
         */
        @Override
        public int getUserCacheHitPercentage() {
            return getPercent(getUserCacheHitCounter(),
                    getUserCacheMissCounter());
        }

        @Override
        public boolean isCleanUpEnabled() {
            // Frozen caches should not be cleaned since they contain all
            // the users etc used by the system. Otherwise no log ins
            // could be done during a disconnect that used users not
            // yet in cache.

            return !useFrozenCaches;
        }

        /**
         * For example, 3 hits and 1 miss give round(100 / 4 × 3) = 75. A zero total returns 0
         * instead of dividing by zero. The clear methods never reset the counters, so the
         * percentage covers every lookup since construction.
         */
        protected int getPercent(long hits, long misses) {
            long totalCount = hits + misses;

            if (totalCount <= 0) {
                return 0;
            } else {
                return Math.round((100.0f / totalCount) * (float) hits);
            }
        }

        /**
         * Number of times acl data have been missed in cache.
         */
        @Override
        public long getAclCacheMissCounter() {
            return aclCacheMiss.get();
        }

        /**
         * Number of times group data have been found in cache.
         */
        @Override
        public long getGroupCacheHitCounter() {
            return groupCacheHit.get();
        }

        /**
         * Number of times group data have been missed in cache.
         */
        @Override
        public long getGroupCacheMissCounter() {
            return groupCacheMiss.get();
        }

        /**
         * Number of times user data have been found in cache.
         */
        @Override
        public long getUserCacheHitCounter() {
            return userCacheHit.get();
        }

        /**
         * Number of times user data have been missed in cache.
         */
        @Override
        public long getUserCacheMissCounter() {
            return userCacheMiss.get();
        }

        @Override
        public int getUserCacheSize() {
            // While disconnected, lookups use the frozen snapshot, so its size is reported.
            if (useFrozenCaches) {
                return frozenUserCache.size();
            } else {
                return userCache.size();
            }
        }

        @Override
        public void clearUserCache() {
            // Only the live cache is emptied. While disconnected the frozen map keeps serving
            // lookups, and the hit and miss counters are left as they are.
            userCache.clear();

            userCacheClearedTime = System.currentTimeMillis();
        }

        @Override
        public long getUserCacheClearTime() {
            return userCacheClearedTime;
        }

        @Override
        public int getAclCacheSize() {
            if (useFrozenCaches) {
                return frozenAclCache.size();
            } else {
                return aclCache.size();
            }
        }

        @Override
        public void clearAclCache() {
            // Only the live cache is emptied; the frozen map and the counters are untouched.
            aclCache.clear();

            aclCacheClearedTime = System.currentTimeMillis();
        }

        @Override
        public long getAclCacheClearTime() {
            return aclCacheClearedTime;
        }

        @Override
        public int getGroupCacheSize() {
            if (useFrozenCaches) {
                return frozenGroupCache.size();
            } else {
                return groupCache.size();
            }
        }

        @Override
        public void clearGroupCache() {
            // Only the live cache is emptied; the frozen map and the counters are untouched.
            groupCache.clear();

            groupCacheClearedTime = System.currentTimeMillis();
        }

        @Override
        public long getGroupCacheClearTime() {
            return groupCacheClearedTime;
        }

    };

    private final UserServerCacheManager userServerCacheManager;

    private final ApplicationComponentControl appControl;

    public interface UserServerCacheManagerMBean {
        public boolean isInConnectedMode();

        public boolean isCurrentlyConnected();

        public boolean isCleanUpEnabled();

        public int getAclCacheSize();

        public int getAclCacheHitPercentage();

        public long getAclCacheClearTime();

        public long getAclCacheHitCounter();

        public long getAclCacheMissCounter();

        public void clearAclCache();

        public int getGroupCacheSize();

        public int getGroupCacheHitPercentage();

        public long getGroupCacheClearTime();

        public long getGroupCacheHitCounter();

        public long getGroupCacheMissCounter();

        public void clearGroupCache();

        public int getUserCacheSize();

        public int getUserCacheHitPercentage();

        public long getUserCacheClearTime();

        public long getUserCacheHitCounter();

        public long getUserCacheMissCounter();

        public void clearUserCache();
    }

    protected UserServerCacheManager getUserServerCacheManager() {
        return userServerCacheManager;
    }

    public boolean isInConnectedMode() {
        return ServiceStatusUtil.isConnected(appControl
                .getRequestedStatusCode());
    }

    public boolean isCurrentlyConnected() {
        return appControl.isConnected();
    }

    /**
     * Last status code handled by handleStatusChange; -1 until the first call.
     */
    private int oldStatusCode = -1;

    final Object STATUS_LOCK = new Object();

    /**
     * Only a change between connected and not connected acts. A new status code on the same side
     * just updates oldStatusCode. The lock keeps the constructor's initial call and listener
     * callbacks from freezing and unfreezing at the same time.
     */
    protected void handleStatusChange(int newStatusCode) {
        synchronized (STATUS_LOCK) {
            boolean wasConnected = ServiceStatusUtil
                    .isConnected(oldStatusCode);

            boolean isConnected = ServiceStatusUtil.isConnected(newStatusCode);

            if (isConnected != wasConnected) {
                if (isConnected) {
                    changedToConnected();
                } else {
                    changedToDisconnected();
                }
            }

            oldStatusCode = newStatusCode;
        }
    }

    public UserServerCacheManagerMBean getUserServerCacheManagerMBean() {
        return userServerCacheManager;
    }

    public DescriptiveManagedBean[] getManagedBeans() {
        return new DescriptiveManagedBean[] { new StandardDescriptiveManagedBean(
                UserServerCacheManagerMBean.class, userServerCacheManager,
                DetailLevel.FINE, "UserServer", "UserServerCacheManager") };
    }

    public UserService getUserService() {
        return securityHandler;
    }

    /**
     * When setCallerInCMServer is set, every fetch first records the caller on the shared
     * CMServer. The method is synchronized on this server. setCMServer must have been called
     * first, because cmServer starts null.
     */
    private synchronized CMServer getCMServer(Caller caller) {
        if (setCallerInCMServer) {
            cmServer.setCurrentCaller(caller);
        }

        return cmServer;
    }

    synchronized ContentId getUserDataId(CachingUser user, Caller caller)
            throws CMException {
        try {
            UserId userId = user.userId;

            ContentId userDataId = getCMServer(caller).getContent(
                    new ExternalContentId(userId.getPrincipalIdString()))
                    .getContentId();

            return userDataId;
        } catch (Throwable e) {
            throw e;
        }
    }

    synchronized ContentId createUserData(CachingUser user, Caller caller)
            throws RemoteException {
        try {
            UserId userId = user.userId;

            CMServer cmServer = getCMServer(caller);

            // The user data is created under the external id equal to the user's principal id
            // string. getUserDataId, removeUser and getUserByIntegerId find the user through that
            // link.
            Content userData = Creator
                    .createLockedUnversionedContent(cmServer, cmServer
                            .getMajorByName("UserData"));

            userData.setExternalId(userId.getPrincipalIdString());

            userData.commit();

            return userData.getContentId().getOtherVersionId(-6);
        } catch (CMException e) {
            // ServiceUnavailableCMException is mapped to its remote counterpart so callers can
            // tell an outage from other content errors.
            if (e instanceof ServiceUnavailableCMException) {
                throw new ServiceUnavailableRemoteException(e);
            } else {
                throw new RemoteException("Error creating user data", e);
            }
        }
    }

    synchronized UserDataImpl getUserData(CachingUser user, Caller caller)
            throws RemoteException {
        try {
            ContentId userDataId = user.userDataId;

            return (UserDataImpl) getCMServer(caller).getContent(userDataId);
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException) {
                throw new ServiceUnavailableRemoteException(e);
            } else {
                throw new RemoteException("Error getting userdata content", e);
            }
        }
    }

    synchronized void clearCache(ContentId userDataId, Caller caller) throws CMException {
        // The CMServer given to setCMServer must also implement CacheControl, or this cast throws
        // ClassCastException.
        CacheControl cacheControl = (CacheControl) getCMServer(caller);

        cacheControl.clearContentVersionIfInCache(userDataId);
    }

    /**
     * Helper method to create a TimeoutCache with a max number of objects.
     * 
     * @param timeout
     *            the timeout in milliseconds.
     * @param maxStrongElements
     *            the max number of entries in the cache.
     * @return the created cache.
     */
    protected TimeoutCache createCache(long timeout, int maxStrongElements) {
        TimeoutCache timeoutCache = new TimeoutCache();

        timeoutCache.setHardAccessTimeout(timeout);
        timeoutCache.setMaxNumberOfStrongElements(maxStrongElements);

        // Expiry checks run every sixth of the timeout, but no more often than once a minute and
        // never less often than once per timeout. A timeout of 600000 gives 100000 and 120000
        // gives 60000. A timeout of 30000 gives 30000, because the interval is capped at the
        // timeout.
        long checkInterval = Math.min(Math.max(timeout / 6, 60000), timeout);

        timeoutCache.setCheckInterval(checkInterval);

        return timeoutCache;
    }

    /**
     * Get the cached user for a certain user id, creating and caching it if
     * it is missing.
     * 
     * @param userId
     *            the user to get.
     * @return the cached user for the user id.
     */
    protected CachingUser getCachingUser(UserId userId) throws RemoteException {
        CachingUser user;

        // Lookup and insert happen under the userCache lock, so two threads asking for the same id
        // get the same CachingUser. While disconnected the frozen map is tried first and the live
        // cache second. A miss in both still creates and caches a new CachingUser rather than
        // failing.
        synchronized (userCache) {
            CachingUser cachingUser = null;

            if (useFrozenCaches) {
                cachingUser = frozenUserCache.get(userId);
            }

            if (cachingUser == null) {
                cachingUser = (CachingUser) userCache.get(userId);
            }

            if (cachingUser != null) {
                userCacheHit.incrementAndGet();
            } else {
                userCacheMiss.incrementAndGet();

                cachingUser = new CachingUser(this, userId, null, false);

                userCache.put(userId, cachingUser);
            }

            user = cachingUser;
        }

        return user;

    }

    public String getClientName() {
        return clientName;
    }

    public UserId createUserId() throws RemoteException {
        logger.entering(CLASS, "createUserId");
        try {
            return new UserId(idGenerator.createId());
        } finally {
            logger.exiting(CLASS, "createUserId");
        }

    }

    /**
     * Create a user view of the user with a certain id. (This user may or
     * may not be persistent)
     * 
     * @param userId
     *            the id of the requested user.
     * @return The user instance.
     */
    public User getUserByUserId(UserId userId) throws RemoteException,
            CreateException {
        logger.entering(CLASS, "getUserByUserId", userId);
        try {
            // Null ids and the id "0" are rejected before the cache is touched, so this method
            // never caches them.
            if (userId == null) {
                throw new CreateException("null userId");
            } else if ("0".equals(userId.getPrincipalIdString())) {
                throw new CreateException("userId 0 is internal to system");
            }

            return getCachingUser(userId);
        } finally {
            logger.exiting(CLASS, "getUserByUserId");
        }
    }

    /**
     * Create a user with a newly generated id and put it in the user cache.
     */
    public User createUser() throws RemoteException, CreateException {
        logger.entering(CLASS, "createUser");
        try {
            UserId userId = new UserId(idGenerator.createId());

            // The new user goes straight into the live cache. Unlike a miss in getCachingUser, it
            // is not counted in the hit and miss statistics.
            CachingUser cachingUser = new CachingUser(this, userId, null, true);

            userCache.put(userId, cachingUser, true);

            return cachingUser;
        } finally {
            logger.exiting(CLASS, "createUser");
        }
    }

    public void removeUser(UserId userId, Caller caller) throws
            RemoteException, RemoveException, PermissionDeniedException,
            InvalidSessionKeyException {
        logger.entering(CLASS, "removeUser");
        // The steps run in order: the login is unregistered, the user data content is removed,
        // then the cached user is evicted. A failure in an earlier step leaves the later ones
        // undone and the user still cached.
        try {
            User user = getUserByUserId(userId);
            if (user.isRegistered()) {
                getUserService().unregister(user.getLoginName(), caller);
            }

            ExternalContentId userDataId = new ExternalContentId(userId
                    .getPrincipalIdString());

            synchronized (this) {
                CMServer cmServer = getCMServer(caller);

                if (cmServer.contentExists(userDataId)) {
                    cmServer.removeContent(userDataId);
                }
            }

            // Only the live cache is evicted. A frozen copy of the user, and any login name
            // mapping, remain until reconnect.
            userCache.remove(userId);
        } catch (CreateException e) {
            throw new RemoteException("Error accessing user to remove", e);
        } catch (FinderException e) {
            throw new RemoteException("Error accessing user to remove", e);
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException) {
                throw new ServiceUnavailableRemoteException(e);
            } else {
                throw new RemoteException("Error accessing user to remove", e);
            }
        } finally {
            logger.exiting(CLASS, "removeUser");
        }
    }

    /**
     * Answer if there is a user with a certain login name.
     * 
     * @param loginName
     *            a login name with which a user may have registered
     * @exception FinderException
     *                if there is no user logged in with that name.
     * @exception RemoteException
     *                if there is any network problem
     */
    public User getUserByLoginName(String loginName) throws RemoteException,
            FinderException {
        logger.entering(CLASS, "getUserByLoginName", loginName);
        try {
            UserId userId = null;
            // While disconnected, a login name already seen maps to its user id without asking the
            // service. Every service lookup records the mapping, and reconnecting does not clear
            // it, so names learned while connected are available on the next disconnect. The map
            // is a Hashtable, so a null login name or user id throws NullPointerException.
            if (useFrozenCaches) {
                userId = userIdByLoginNameCache.get(loginName);
            }

            if (userId == null) {
                userId = getUserService().getUserIdByLoginName(
                        loginName);

                storeLoginNameUserIdMapping(loginName, userId);
            }

            return handlePotentiallyNewLdapUser(userId);
        } finally {
            logger.exiting(CLASS, "getUserByLoginName");
        }
    }

    protected void storeLoginNameUserIdMapping(String loginName, UserId userId) {
        userIdByLoginNameCache.put(loginName, userId);
    }

    /**
     * Answer if there is a user with a certain login name and in a certain
     * domain. There is currently no support for login domains. If a non- null
     * domain is passed a FinderException will be thrown.
     * 
     * @param loginName
     *            a login name with which a user may have registered
     * @param domain
     *            the domain in which the user is expected to be visible. FAILS
     *            if not null.
     * @exception FinderException
     *                if there is no user logged in with that name. Or if domain
     *                is not null.
     * @exception RemoteException
     *                if there is any network problem
     */
    public User getUserByLoginName(String loginName, String domain)
            throws RemoteException, FinderException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getUserByLoginName", new Object[] {
                    loginName, domain });
        }

        try {
            if (domain != null) {
                throw new FinderException("Login domains not currently working");
            } else {
                return getUserByLoginName(loginName);
            }
        } finally {
            logger.exiting(CLASS, "getUserByLoginName");
        }
    }

    /**
     * Answer if there is a user with a certain integer id.
     * 
     * @param integerId
     *            an integer id with which a user may have registered
     * @exception FinderException
     *                if there is no user with that id
     * @exception RemoteException
     *                if there is any network problem
     */
    public User getUserByIntegerId(int integerId) throws RemoteException,
            FinderException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getUserByIntegerId", new Integer(integerId));
        }

        try {
            UserId userId;
            synchronized (this) {
                CMServer cmServer = getCMServer(Caller.NOBODY_CALLER);

                // The user id is read back from the external id of the UserData content with this
                // integer id. A missing content surfaces as ContentOperationFailedException and
                // becomes FinderException.
                userId = new UserId(cmServer.getContent(
                        new ContentId(cmServer.getMajorByName("UserData"),
                                integerId).getOtherVersionId(-6))
                        .getExternalId().getExternalId());
            }
            return getCachingUser(userId);
        } catch (ContentOperationFailedException e) {
            throw new FinderException("Not found");
        } catch (CMException e) {
            if (e instanceof ServiceUnavailableCMException) {
                throw new ServiceUnavailableRemoteException(e);
            } else {
                throw new RemoteException("Error accessing user by integerid", e);
            }
        } finally {
            logger.exiting(CLASS, "getUserByIntegerId");
        }
    }

    public boolean canAuthenticate(UserId userId, String password)
            throws RemoteException, FinderException {
        if (logger.isLoggable(Level.FINER)) {
            // The password itself is never logged, only whether it is null.
            logger.entering(CLASS, "canAuthenticate", new Object[] { userId,
                    password == null ? "null" : "****" });
        }

        try {
            User user = getCachingUser(userId);

            String loginName = user.getLoginName();

            // A user without a login name is not registered. FinderException is thrown without
            // asking the service.
            if (loginName == null) {
                throw new FinderException("Not a registered user: " + userId);
            }

            return getUserService().canAuthenticate(
                    loginName, password);
        } finally {
            logger.exiting(CLASS, "canAuthenticate");
        }
    }

    /**
     * Log in a user and merge the data of the old caller (containing an
     * anonymous user id and an optional session key) into it. Returns the new
     * caller for the logged in user.
     */
    public Caller loginAndMerge(String loginName, String password,
            Caller oldCaller) throws RemoteException, CreateException,
            FinderException, AuthenticationFailureException,
            PermissionDeniedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "loginAndMerge", new Object[] { loginName,
                    password == null ? "null" : "****", oldCaller });
        }

        try {
            return loginAndMerge(loginName, password, null, oldCaller);
        } finally {
            logger.exiting(CLASS, "loginAndMerge");
        }
    }

    /**
     * Log in a user and merge the data of the old caller (containing an
     * anonymous user id and an optional session key) into it. Returns the
     * user, the session key and the secure session key.
     */
    public Object[] loginAndMerge(Caller oldCaller, String loginName,
            String password) throws RemoteException, CreateException,
            FinderException, AuthenticationFailureException,
            PermissionDeniedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "loginAndMerge", new Object[] { oldCaller,
                    loginName, password == null ? "null" : "****" });
        }

        try {
            return loginAndMerge(oldCaller, loginName, password, null);
        } finally {
            logger.exiting(CLASS, "loginAndMerge");
        }
    }

    public Object[] loginAndMerge(UserId oldUserId, String loginName,
            String password) throws RemoteException, CreateException,
            FinderException, AuthenticationFailureException,
            PermissionDeniedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "loginAndMerge", new Object[] { oldUserId,
                    loginName, password == null ? "null" : "****" });
        }

        try {
            return loginAndMerge(new Caller(oldUserId, null), loginName,
                    password, null);
        } finally {
            logger.exiting(CLASS, "loginAndMerge");
        }
    }

    public Caller loginAndMerge(String loginName, String password,
            String domain, Caller oldCaller) throws RemoteException,
            CreateException, FinderException, AuthenticationFailureException,
            PermissionDeniedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "loginAndMerge", new Object[] { loginName,
                    password == null ? "null" : "****", domain, oldCaller });
        }

        try {
            Caller newCaller;

            // A failed login throws here, before any cache is touched. LDAP ids are swapped for
            // the plain UserId of the cached user, which also creates that user's data if missing.
            // The rebuilt Caller carries the user id, the session key and the secure session key.
            newCaller = getUserService().login(
                    loginName, password);

            if (newCaller.getUserId() instanceof LdapUserId) {
                UserId userId = handlePotentiallyNewLdapUser(
                        newCaller.getUserId()).getUserId();
                newCaller = new Caller(userId, newCaller.getSessionKey(),
                        newCaller.getSecureSessionKey());
            }

            // Refresh the cached data of LDAP users on login.

            if (isConfiguredWithLdap()) {
                // isConfiguredWithLdap keeps its first answer, so this check makes a remote call
                // only once per server.
                CachingUser user = getCachingUser(newCaller.getUserId());

                if (user.isLdapUser()) {
                    user.forceCacheRefresh();
                }
            }

            // Data is merged only when the old caller's user is anonymous. A null oldCaller, or
            // one without a user id, skips merging.
            if (oldCaller != null && oldCaller.getUserId() != null) {
                CachingUser oldUser = getCachingUser(oldCaller.getUserId());

                if (oldUser.isAnonymous()) {
                    getCachingUser(newCaller.getUserId()).mergeAnonymousData(
                            oldCaller, newCaller);
                }
            }

            return newCaller;
        } finally {
            logger.exiting(CLASS, "loginAndMerge");
        }
    }

    /**
     * Merge an anonymous user with a logged on user including login see
     * loginAndMerge (Caller, String, String). Returns the user, the session
     * key and the secure session key of the logged in user.
     */
    public Object[] loginAndMerge(Caller oldCaller, String loginName,
            String password, String domain) throws RemoteException,
            CreateException, FinderException, AuthenticationFailureException,
            PermissionDeniedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "loginAndMerge", new Object[] { oldCaller,
                    loginName, password == null ? "null" : "****", domain,
                    domain });
        }

        try {
            // The domain is not passed on; the login always takes the no-domain path.
            Caller newCaller = loginAndMerge(loginName, password, null,
                    oldCaller);

            return new Object[] {
                    getCachingUser(newCaller.getUserId()),
                    newCaller.getSessionKey(), newCaller.getSecureSessionKey() };
        } finally {
            logger.exiting(CLASS, "loginAndMerge");
        }
    }

    public Object[] loginAndMerge(UserId oldUserId, String loginName,
            String password, String domain) throws RemoteException,
            CreateException, FinderException, AuthenticationFailureException,
            PermissionDeniedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "loginAndMerge", new Object[] { oldUserId,
                    loginName, password == null ? "null" : "****", domain,
                    domain });
        }

        try {
            // The domain is not passed on; the login always takes the no-domain path.
            return loginAndMerge(new Caller(oldUserId, null, null), loginName,
                    password, null);
        } finally {
            logger.exiting(CLASS, "loginAndMerge");
        }
    }

    /**
     * Max time that the persistent value may be cached. Always returns 0.
     */
    public synchronized long getPersistentMaxCacheTime(String group,
            String attribute, String clientDomain) throws RemoteException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getPersistentMaxCacheTime", new Object[] {
                    group, attribute, clientDomain });
        }

        long l = 0;

        logger.exiting(CLASS, "getPersistentMaxCacheTime");

        return l;
    }

    /**
     * Max time that the persistent values in the given persistent group may be
     * cached. Always returns 0.
     */
    public synchronized long getPersistentGroupMaxCacheTime(String group,
            String clientDomain) throws RemoteException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "getPersistentGroupMaxCacheTime",
                    new Object[] { group, clientDomain });
        }

        long l = 0;

        logger.exiting(CLASS, "getPersistentGroupMaxCacheTime");

        return l;
    }

    /**
     * Find the ids of users whose persistent value under a certain group
     * matches a certain value.
     * 
     * @param group
     *            the group name of the persistent value.
     * @param attribute
     *            the attribute name of the persistent value or null if none
     * @param value
     *            the value to look for.
     * @return the ids of the users which match the given search criteria.
     */

    public UserId[] findUserIdsByAttributeValue(String group, String attribute,
            String value) throws RemoteException, PermissionDeniedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "findUserIdsByAttributeValue", new Object[] {
                    group, attribute, value });
        }

        try {
            // This overload passes a null caller, and its signature has no
            // InvalidSessionKeyException. Such an exception is therefore wrapped in a
            // RemoteException.
            return findUserIdsByAttributeValue(group, attribute, value, null);
        } catch (InvalidSessionKeyException e) {
            throw new RemoteException("Unexpected InvalidSessionKeyException",
                    e);
        } finally {
            logger.exiting(CLASS, "findUserIdsByAttributeValue");
        }
    }

    public UserId[] findUserIdsByAttributeValue(String group, String attribute,
            String value, Caller caller) throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "findUserIdsByAttributeValue", new Object[] {
                    group, attribute, value, caller });
        }

        try {
            return findUserIdsByAttributeValues(new String[] { group },
                    new String[] { attribute }, new String[] { value }, caller);
        } finally {
            logger.exiting(CLASS, "findUserIdsByAttributeValue");
        }
    }

    /**
     * Very much the same as findUserIdsByAttributeValue, but uses a search
     * condition where attribute and value arrays matches element-wise, e g
     * groups[0], attributes[0] matches values[0] etc.
     */
    public UserId[] findUserIdsByAttributeValues(String[] groups,
            String[] attributes, String[] values, Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "findUserIdsByAttributeValues", new Object[] {
                    groups, attributes, values, caller });
        }

        try {
            // One operator is made per group, so groups.length sets the number of conditions, and
            // attributes and values must be at least that long. Every condition gets operator 2.
            int[] operators = new int[groups.length];

            for (int i = 0; i < operators.length; i++) {
                operators[i] = 2;
            }

            return findUserIdsByAttributeValues(groups, attributes, operators,
                    values, caller);
        } finally {
            logger.exiting(CLASS, "findUserIdsByAttributeValues");
        }
    }

    /**
     * Very much the same as findUserIdsByAttributeValue, but uses a search
     * condition where attribute and value arrays matches element-wise, e g
     * groups[0], attributes[0], operators[0] matches values[0] etc.
     */
    public UserId[] findUserIdsByAttributeValues(String[] groups,
            String[] attributes, int[] operators, String[] values,
            Caller caller) throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "findUserIdsByAttributeValues", new Object[] {
                    groups, attributes, operators, values, caller });
        }

        try {
            UserId[] userIds = getUserService()
                    .findUserDataIdsByAttributeValues(groups,
                            attributes, operators, values, caller);

            // LDAP ids are replaced in place by the plain ids of their cached users. A search may
            // therefore create user data for LDAP users seen for the first time.
            for (int i = 0; i < userIds.length; i++) {
                if (userIds[i] instanceof LdapUserId) {
                    userIds[i] = handlePotentiallyNewLdapUser(userIds[i])
                            .getUserId();
                }
            }

            return userIds;
        } finally {
            logger.exiting(CLASS, "findUserIdsByAttributeValues");
        }
    }

    /**
     * Find a group of users whose persistent value under a certain group
     * matches a certain value.
     * 
     * @param group
     *            the group name of the persistent value.
     * @param attribute
     *            the attribute name of the persistent value or null if none
     * @param value
     *            the value to look for.
     * @return A collection of users which match the given search criteria.
     */

    public Collection<User> findUsersByAttributeValue(String group,
            String attribute, String value, Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "findUsersByAttributeValue", new Object[] {
                    group, attribute, value, caller });
        }

        try {
            return findUsersByAttributeValues(new String[] { group },
                    new String[] { attribute }, new String[] { value }, caller);
        } finally {
            logger.exiting(CLASS, "findUsersByAttributeValue");
        }
    }

    /**
     * Very much the same as findUsersByAttributeValue, but uses a search
     * condition where attribute and value arrays matches element-wise, e g
     * groups[0], attributes[0] matches values[0] etc.
     */
    public Collection<User> findUsersByAttributeValues(String[] groups,
            String[] attributes, String[] values, Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "findUsersByAttributeValues", new Object[] {
                    groups, attributes, values, caller });
        }

        try {
            // One operator per group; groups.length sets the condition count, and every condition
            // gets operator 2.
            int[] operators = new int[groups.length];

            for (int i = 0; i < operators.length; i++) {
                operators[i] = 2;
            }

            return findUsersByAttributeValues(groups, attributes, operators,
                    values, caller);
        } finally {
            logger.exiting(CLASS, "findUsersByAttributeValues");
        }
    }

    /**
     * Very much the same as findUsersByAttributeValue, but uses a search
     * condition where attribute and value arrays matches element-wise, e g
     * groups[0], attributes[0], operators[0] matches values[0] etc.
     */
    public Collection<User> findUsersByAttributeValues(String[] groups,
            String[] attributes, int[] operators, String[] values,
            Caller caller) throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "findUsersByAttributeValues", new Object[] {
                    groups, attributes, operators, values, caller });
        }

        try {
            // A set is used, so one CachingUser returned twice from the cache is kept once. The
            // order of the result is not defined.
            Collection<User> result = new HashSet<User>();
            UserId[] userIds = findUserIdsByAttributeValues(groups, attributes,
                    operators, values, caller);

            for (int i = 0; i < userIds.length; i++) {
                result.add(getCachingUser(userIds[i]));
            }

            return result;
        } finally {
            logger.exiting(CLASS, "findUsersByAttributeValues");
        }
    }

    /**
     * Find a collection of tuples of userIds and persistent values for users
     * whose persistent value under a certain group matches a certain value.
     * 
     * @param retGroup
     *            a persistent value under this group will be returned if
     *            exists.
     * @param retAttribute
     *            a persistent value of this name will be returned if exists
     * @param findGroup
     *            the group of the persistent value to look for
     * @param findAttribute
     *            the name of the persistent value of to look for
     * @param findValue
     *            the value to look for.
     */

    public Collection<Object[]> getPersistentFromUsersWithAttributeValue(
            String retGroup, String retAttribute, String findGroup,
            String findAttribute, String findValue, Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS,
                    "getPersistentFromUsersWithAttributeValue", new Object[] {
                            retGroup, retAttribute, findGroup, findAttribute,
                            findValue, caller });
        }

        try {
            return getPersistentFromUsersWithAttributeValues(
                    new String[] { retGroup }, new String[] { retAttribute },
                    new String[] { findGroup }, new String[] { findAttribute },
                    new String[] { findValue }, caller);
        } finally {
            logger.exiting(CLASS,
                    "getPersistentFromUsersWithAttributeValue");
        }
    }

    /**
     * Very much the same as getPersistentFromUsersWithAttributeValue, but uses
     * a search condition where attribute and value arrays matches
     * element-wise. Collection elements will be an array consisting of length
     * retGroups.length + 1, where the 0th element will be the userId, and the
     * rest values will correspond to retGroups array.
     */
    public Collection<Object[]> getPersistentFromUsersWithAttributeValues(
            String[] retGroups, String[] retAttributes, String[] findGroups,
            String[] findAttributes, String[] findValues, Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS,
                    "getPersistentFromUsersWithAttributeValues", new Object[] {
                            retGroups, retAttributes, findGroups,
                            findAttributes, findValues, caller });
        }

        try {
            // One operator per find group; findGroups.length sets the condition count, and every
            // condition gets operator 2.
            int[] operators = new int[findGroups.length];

            for (int i = 0; i < operators.length; i++) {
                operators[i] = 2;
            }

            return getPersistentFromUsersWithAttributeValues(retGroups,
                    retAttributes, findGroups, findAttributes, operators,
                    findValues, caller);
        } finally {
            logger.exiting(CLASS,
                    "getPersistentFromUsersWithAttributeValues");
        }
    }

    /**
     * Very much the same as getPersistentFromUsersWithAttributeValue, but uses
     * a search condition where attribute and value arrays matches
     * element-wise. Collection elements will be an array consisting of length
     * retGroups.length + 1, where the 0th element will be the userId, and the
     * rest values will correspond to retGroups array.
     */
    public Collection<Object[]> getPersistentFromUsersWithAttributeValues(
            String[] retGroups, String[] retAttributes, String[] findGroups,
            String[] findAttributes, int[] findOperators, String[] findValues,
            Caller caller) throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS,
                    "getPersistentFromUsersWithAttributeValues", new Object[] {
                            retGroups, retAttributes, findGroups,
                            findAttributes, findOperators, findValues, caller });
        }

        try {
            Iterator<User> users = findUsersByAttributeValues(findGroups,
                    findAttributes, findOperators, findValues, caller)
                    .iterator();
            // Arrays compare by identity, so the set never merges rows with equal content; there
            // is one row per user found. Each row has retGroups.length + 1 slots. With retGroups
            // {"a", "b"}, a row is {userId, value for a, value for b}. retAttributes must be at
            // least as long as retGroups.
            Collection<Object[]> result = new HashSet<Object[]>();
            int numRetValues = retGroups.length + 1;

            while (users.hasNext()) {
                User u = users.next();
                Object[] retValues = new Object[numRetValues];

                retValues[0] = u.getUserId();

                for (int i = 1; i < numRetValues; i++) {
                    retValues[i] = u.getPersistent(retGroups[i - 1],
                            retAttributes[i - 1], caller);
                }

                result.add(retValues);
            }

            return result;
        } finally {
            logger.exiting(CLASS,
                    "getPersistentFromUsersWithAttributeValues");
        }
    }

    /**
     * No longer supported; always throws an Error.
     */
    public void storeMasterUserId(String domain, UserId domainUserId,
            UserId masterUserId) throws RemoteException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "storeMasterUserId", new Object[] {
                    masterUserId, domain, domainUserId });
        }

        try {
            throw new Error("Not available any more");
        } finally {
            logger.exiting(CLASS, "storeMasterUserId");
        }
    }

    /**
     * No longer supported; always throws an Error.
     */
    public UserId lookupMasterUserId(String domain, UserId domainUserId)
            throws RemoteException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "lookupMasterUserId", new Object[] { domain,
                    domainUserId });
        }

        try {
            throw new Error("Not available any more");
        } finally {
            logger.exiting(CLASS, "lookupMasterUserId");
        }
    }

    /**
     * Create an ACL containing a single principal as owner.
     * 
     * @param firstOwner
     *            null for global acl or a user for user acl
     */
    public Acl createAcl(PrincipalId firstOwner) throws RemoteException,
            CreateException {
        logger.entering(CLASS, "createAcl", firstOwner);

        try {
            AclInfo acl = getUserService().createAcl(firstOwner);

            AclId aclId = acl.getAclId();

            CachingAcl cachingAcl = new CachingAcl(this, acl, aclId,
                    cachingAclTimeoutMillis);

            if (aclCache != null) {
                aclCache.put(aclId, cachingAcl);
            }

            return cachingAcl;
        } finally {
            logger.exiting(CLASS, "createAcl");
        }
    }

    /**
     * Find an existing acl, using the acl cache if there is one.
     */
    public Acl findAcl(AclId aclId) throws RemoteException, FinderException {
        logger.entering(CLASS, "findAcl", aclId);

        try {
            if (aclId == null) {
                throw new FinderException("null aclId");
            } else {
                if (aclCache != null) {
                    CachingAcl cachingAcl = null;
                    if (useFrozenCaches) {
                        cachingAcl = frozenAclCache.get(aclId);
                    }

                    if (cachingAcl == null) {
                        cachingAcl = (CachingAcl) aclCache.get(aclId);
                    }

                    if (cachingAcl != null) {
                        aclCacheHit.incrementAndGet();

                        return cachingAcl;
                    }

                    aclCacheMiss.incrementAndGet();

                    AclInfo acl = getUserService().getAcl(aclId);
                    CachingAcl newCachingAcl = new CachingAcl(this, acl, aclId,
                            cachingAclTimeoutMillis);

                    // The ACL is fetched outside the lock so a slow remote call does not block
                    // other lookups. Inside the lock the cache is checked again. If another thread
                    // stored an entry meanwhile, that instance is returned and this one is
                    // discarded, so all callers share one CachingAcl per id.
                    synchronized (aclCache) {
                        cachingAcl = (CachingAcl) aclCache.get(aclId);

                        if (cachingAcl == null) {
                            // use the new cachingAcl, put that in cache too.

                            cachingAcl = newCachingAcl;

                            aclCache.put(aclId, cachingAcl);
                        }

                        return cachingAcl;
                    }
                } else {
                    AclInfo acl = getUserService().getAcl(aclId);

                    return new CachingAcl(this, acl, aclId,
                            cachingAclTimeoutMillis);
                }
            }
        } finally {
            logger.exiting(CLASS, "findAcl");
        }
    }

    public void removeAcl(AclId aclId) throws RemoteException, FinderException,
            RemoveException {
        logger.entering(CLASS, "removeAcl", aclId);

        try {
            // The service removal runs first. If it throws, the cached ACL stays.
            getUserService().removeAcl(aclId);

            if (aclCache != null) {
                synchronized (aclCache) {
                    aclCache.remove(aclId);
                }
            }
        } finally {
            logger.exiting(CLASS, "removeAcl");
        }
    }

    public boolean removeFromCache(AclId aclId) {
        // Only the live ACL cache is affected; a frozen entry stays until reconnect. Returns true
        // only if an entry was present.
        return aclCache.remove(aclId) != null;
    }

    public Group createGroup(PrincipalId firstOwner) throws RemoteException,
            CreateException {
        logger.entering(CLASS, "createGroup", firstOwner);

        try {
            GroupInfo group = getUserService().createGroup(
                    firstOwner);

            GroupId groupId = group.getGroupId();

            CachingGroup cachingGroup = new CachingGroup(this, group, groupId,
                    cachingGroupTimeoutMillis,
                    cachingGroupMaxNumberOfNonGroupMembersToCache);

            if (groupCache == null) {
                return cachingGroup;
            } else {
                groupCache.put(groupId, cachingGroup);

                return cachingGroup;
            }
        } finally {
            logger.exiting(CLASS, "createGroup");
        }
    }

    public void removeGroup(GroupId groupId) throws RemoteException,
            RemoveException, FinderException {
        logger.entering(CLASS, "removeGroup", groupId);

        try {
            // The service removal runs first. If it throws, the cached group stays.
            getUserService().removeGroup(groupId);

            if (groupCache != null) {
                synchronized (groupCache) {
                    groupCache.remove(groupId);
                }
            }
        } finally {
            logger.exiting(CLASS, "removeGroup");
        }
    }

    /**
     * Fetch group from user server if not already in local cache.
     */
    public Group findGroup(GroupId groupId) throws RemoteException,
            FinderException {
        logger.entering(CLASS, "findGroup", groupId);

        try {
            if (groupId == null) {
                throw new FinderException("null groupId");
            }

            if (groupCache != null) {
                CachingGroup cachingGroup = null;

                if (useFrozenCaches) {
                    cachingGroup = frozenGroupCache.get(groupId);
                }

                if (cachingGroup == null) {
                    cachingGroup = (CachingGroup) groupCache.get(groupId);
                }

                if (cachingGroup != null) {
                    groupCacheHit.incrementAndGet();

                    return cachingGroup;
                }

                groupCacheMiss.incrementAndGet();

                GroupInfo group = getUserService().getGroup(groupId);

                CachingGroup newCachingGroup = new CachingGroup(this, group,
                        groupId, cachingGroupTimeoutMillis,
                        cachingGroupMaxNumberOfNonGroupMembersToCache);

                // As in findAcl, the remote fetch happens outside the lock and the cache is
                // checked again inside it. Concurrent misses for one id therefore end up sharing a
                // single CachingGroup.
                synchronized (groupCache) {
                    cachingGroup = (CachingGroup) groupCache.get(groupId);

                    if (cachingGroup == null) {
                        // use the new cachingGroup, put that in cache too.

                        cachingGroup = newCachingGroup;

                        groupCache.put(groupId, cachingGroup);
                    }

                    return cachingGroup;
                }
            } else {
                GroupInfo group = getUserService().getGroup(groupId);

                return new CachingGroup(this, group, groupId,
                        cachingGroupTimeoutMillis,
                        cachingGroupMaxNumberOfNonGroupMembersToCache);
            }
        } finally {
            logger.exiting(CLASS, "findGroup");
        }
    }

    public GroupId[] getAllGroups() throws RemoteException {
        logger.entering(CLASS, "getAllGroups");

        try {
            return getUserService().getAllGroupIds();
        } finally {
            logger.exiting(CLASS, "getAllGroups");
        }
    }

    /**
     * Find all groups whose name matches the regular expression pattern.
     */
    public GroupId[] findGroupsByName(String namePattern)
            throws RemoteException {
        logger.entering(CLASS, "findGroupsByName", namePattern);

        try {
            return getUserService()
                    .findGroupsByName(namePattern);
        } finally {
            logger.exiting(CLASS, "findGroupsByName");
        }
    }

    /**
     * Find all groups for which a principal is a member.
     */
    public GroupId[] findGroupsByMember(PrincipalId memberId)
            throws RemoteException {
        logger.entering(CLASS, "findGroupsByMember", memberId);

        try {
            return getUserService()
                    .findGroupsByMember(memberId);
        } finally {
            logger.exiting(CLASS, "findGroupsByMember");
        }
    }

    /**
     * Find all groups for which a principal is an owner.
     */
    public GroupId[] findGroupsByOwner(PrincipalId ownerId)
            throws RemoteException {
        logger.entering(CLASS, "findGroupsByOwner", ownerId);

        try {
            return getUserService()
                    .findGroupsByOwner(ownerId);
        } finally {
            logger.exiting(CLASS, "findGroupsByOwner");
        }
    }

    public Group findGroupByLdapDistinguishedName(String ldapDn)
            throws RemoteException, FinderException {
        logger.entering(CLASS, "findGroupByLdapDistinguishedName", ldapDn);

        try {
            if (ldapDn == null) {
                throw new FinderException("null ldapDn");
            }

            GroupInfo group = getUserService()
                    .findGroupByLdapDistinguishedName(ldapDn);

            GroupId groupId = group.getGroupId();

            if (groupCache == null) {
                return new CachingGroup(this, group, groupId,
                        cachingGroupTimeoutMillis,
                        cachingGroupMaxNumberOfNonGroupMembersToCache);
            } else {

                // we need to synchronize here as we are
                // adding
                // a group with the same groupId to the cache...

                synchronized (groupCache) {
                    // An instance already in the cache wins, and the GroupInfo just fetched is
                    // discarded. This lookup therefore does not refresh a cached group.
                    CachingGroup cachingGroup = (CachingGroup) groupCache
                            .get(groupId);

                    if (cachingGroup == null) {
                        cachingGroup = new CachingGroup(this, group, groupId,
                                cachingGroupTimeoutMillis,
                                cachingGroupMaxNumberOfNonGroupMembersToCache);

                        groupCache.put(groupId, cachingGroup);
                    }

                    return cachingGroup;
                }
            }
        } finally {
            logger.exiting(CLASS, "findGroupByLdapDistinguishedName");
        }

    }

    public Collection<Group> findAllLdapGroups() throws RemoteException,
            FinderException {
        logger.entering(CLASS, "findAllLdapGroups");
        Object mutex = groupCache != null ? groupCache : new Object();

        // The whole call, including both remote calls, holds the group cache lock. Group inserts
        // in findGroup, removeGroup and findGroupByLdapDistinguishedName wait until it finishes.
        // Without a group cache the lock is taken on a new object, so nothing is serialized.
        synchronized (mutex) {
            try {
                GroupId[] groups = getUserService()
                        .findAllLdapGroups();

                Collection<Group> result = new HashSet<Group>();

                GroupId[] groupsToFetch = groups;
                if (groupCache != null) {
                    // group cache is used

                    // refresh the groups found in the cache, the others
                    // are fetched below.
                    ArrayList<GroupId> notInCache = new ArrayList<GroupId>();

                    for (int i = 0; i < groups.length; i++) {
                        GroupId groupId = groups[i];
                        CachingGroup cachingGroup = (CachingGroup) groupCache
                                .get(groupId);

                        // Cached groups are refreshed in place and returned. A group whose refresh
                        // throws NoSuchObjectException is evicted and left out of the result. Only
                        // groups missing from the cache are fetched, in one batch call below.
                        if (cachingGroup != null) {
                            try {
                                cachingGroup.forceRefresh();

                                result.add(cachingGroup);
                            } catch (NoSuchObjectException ignoredException) {
                                // group must have been deleted
                                groupCache.remove(groupId);
                            }
                        } else {
                            // groups not in the cache will be fetched
                            // later
                            notInCache.add(groupId);
                        }
                    }

                    groupsToFetch = notInCache
                            .toArray(new GroupId[notInCache.size()]);
                }

                GroupInfo[] groupInfos = getUserService().getGroups(
                        groupsToFetch);

                // create caching versions of the fetched groups and put
                // them in the cache, if there is one.
                for (int i = 0; i < groupInfos.length; i++) {
                    GroupInfo groupInfo = groupInfos[i];
                    CachingGroup cachingGroup = new CachingGroup(this,
                            groupInfo, groupInfo.getGroupId(),
                            cachingGroupTimeoutMillis,
                            cachingGroupMaxNumberOfNonGroupMembersToCache);

                    result.add(cachingGroup);

                    if (groupCache != null) {
                        groupCache.put(groupInfo.getGroupId(), cachingGroup);
                    }
                }

                return result;
            } finally {
                logger.exiting(CLASS, "findAllLdapGroups");
            }
        }
    }

    public boolean removeFromCache(GroupId groupId) {
        // Only the live group cache is affected; a frozen entry stays until reconnect. Returns
        // true only if an entry was present.
        return groupCache.remove(groupId) != null;
    }

    /**
     * Checks if the system is configured for LDAP. This call does not tell if
     * the the LDAP can be connected to. If <code>true</code> is returned the
     * server has read the current configuration and is going to attempt to
     * connect to the LDAP server. <code>false</code> means that no LDAP user
     * realms are set up.
     */
    public synchronized boolean isConfiguredWithLdap() throws RemoteException {
        logger.entering(CLASS, "isConfiguredWithLdap");

        try {
            // The answer is fetched from the service on the first call and kept for the life of
            // this server, so later configuration changes are not seen. The method is
            // synchronized, so concurrent first calls make only one remote call.
            if (isConfiguredWithLdap == null) {
                isConfiguredWithLdap = getUserService().isConfiguredWithLdap();
            }

            return isConfiguredWithLdap.booleanValue();
        } finally {
            logger.exiting(CLASS, "isConfiguredWithLdap");
        }
    }

    /**
     * Not implemented; throws UnsupportedOperationException when the system
     * is configured for LDAP.
     */
    public void refreshLdapUserMapping(String loginName) throws RemoteException {
        String methodName = "refreshLdapUserMapping";
        logger.entering(CLASS, "refreshLdapUserMapping", loginName);

        try {
            if (isConfiguredWithLdap()) {
                throw new UnsupportedOperationException(
                        "refreshLdapUserMapping is not implemented yet");
            }
        } finally {
            logger.exiting(CLASS, "refreshLdapUserMapping");
        }
    }

    /**
     * Checks if the system is configured for LDAP groups. This call does not
     * tell if the the LDAP can be connected to. If <code>true</code> is
     * returned the server has read the current configuration and is going to
     * attempt to connect to the LDAP server. <code>false</code> means that no
     * LDAP user realms are set up.
     */
    public synchronized boolean isConfiguredWithLdapGroups()
            throws RemoteException {
        logger.entering(CLASS, "isConfiguredWithLdapGroups");

        try {
            // Fetched once and kept for the life of this server, like isConfiguredWithLdap.
            if (isConfiguredWithLdapGroups == null) {
                isConfiguredWithLdapGroups = new Boolean(getUserService()
                        .isConfiguredWithLdapGroups());
            }

            return isConfiguredWithLdapGroups.booleanValue();
        } finally {
            logger.exiting(CLASS, "isConfiguredWithLdapGroups");
        }
    }

    public Map<String, TimeoutCache> getTimeoutCaches() {
        Map<String, TimeoutCache> map = new TreeMap<String, TimeoutCache>();
        map.put("userCache", userCache);
        map.put("aclCache", aclCache);
        map.put("groupCache", groupCache);
        return map;
    }

    //
    // EJB
    //

    public UserServer getRawUserServer() throws RemoteException {
        return this;
    }

    public EJBHome getEJBHome() throws RemoteException {
        logger.entering(CLASS, "getEJBHome");
        logger.exiting(CLASS, "getEJBHome");
        throw new RuntimeException("PEARCachingUserServer.getEJBHome is not implemented");
    }

    public Object getPrimaryKey() throws RemoteException {
        logger.entering(CLASS, "getPrimaryKey");
        logger.exiting(CLASS, "getPrimaryKey");
        return "";
    }

    public void remove() throws RemoteException, RemoveException {
        logger.entering(CLASS, "remove");
        logger.exiting(CLASS, "remove");
        throw new RuntimeException("PEARCachingUserServer.remove is not implemented");
    }

    public Handle getHandle() throws RemoteException {
        logger.entering(CLASS, "getHandle");
        logger.exiting(CLASS, "getHandle");
        throw new RuntimeException("PEARCachingUserServer.getHandle is not implemented");
    }

    public boolean isIdentical(EJBObject o) throws RemoteException {
        logger.entering(CLASS, "isIdentical", o);
        logger.exiting(CLASS, "isIdentical");
        return true;
    }

    public String getStatusString() throws RemoteException {
        logger.entering(CLASS, "getStatusString");

        try {
            StringBuffer buf = new StringBuffer();

            buf.append("PEARCachingUserServer\n");

            buf.append("userCache: ");
            buf.append(userCache.getStatistics());

            if (aclCache != null) {
                buf.append("\naclCache: ");
                buf.append(aclCache.getStatistics());
            }

            if (groupCache != null) {
                buf.append("\ngroupCache: ");
                buf.append(groupCache.getStatistics());
            }

            buf.append("\n\n");

            return buf.toString();
        } finally {
            logger.exiting(CLASS, "getStatusString");
        }
    }

    /**
     * Force re-fetch of all acls currently in cache
     */
    public void refreshAclCache() throws RemoteException {
        String methodName = "refreshAclCache";

        // Iterates a copy of the keys, so entries can be added or expire meanwhile; an expired
        // entry returns null and is skipped. A failed refresh is logged at FINE and the loop goes
        // on. The clear time is updated although nothing is removed, so the reported clear time
        // also marks the last refresh.
        Set<AclId> keySet = aclCache.keySetCopy();
        for (AclId aclId : keySet) {
            CachingAcl acl = (CachingAcl) aclCache.get(aclId);

            if (acl != null) {
                try {
                    acl.forceRefresh();
                } catch (RemoteException e) {
                    // Here we should log this but not to warning level.

                    logger.logp(Level.FINE, CLASS, "refreshAclCache",
                            "Exception when refreshing" + aclId, e);
                }
            }
        }

        aclCacheClearedTime = System.currentTimeMillis();
    }

    /**
     * Force re-fetch of all group currently in cache
     */
    public void refreshGroupCache() throws RemoteException {
        String methodName = "refreshGroupCache";

        // Same pattern as refreshAclCache: a key copy, skipped nulls, failures logged at FINE, and
        // the clear time moved to now.
        Set<GroupId> keySet = groupCache.keySetCopy();
        for (GroupId groupId : keySet) {
            CachingGroup group = (CachingGroup) groupCache.get(groupId);

            if (group != null) {
                try {
                    group.forceRefresh();
                } catch (RemoteException e) {
                    // Here we should log this but not to warning level.

                    logger.logp(Level.FINE, CLASS, "refreshGroupCache",
                            "Exception when refreshing" + groupId, e);
                }
            }
        }

        groupCacheClearedTime = System.currentTimeMillis();
    }

    protected boolean setCallerInCMServer;

    Caller internalSystemCaller() {
        return new Caller(new UserId("98"), null, null);
    }

    /**
     * Returns the cached user for the id. For LDAP user ids the user data is
     * created if missing and given the LDAP login name.
     */
    private CachingUser handlePotentiallyNewLdapUser(UserId userId)
            throws RemoteException {
        // The cache key for an LDAP user is a plain UserId made from its principal id string, so
        // LDAP and plain ids for one principal share an entry. The login name is written into the
        // user data on every call, not only when the data is created. The user data is read as the
        // internal system caller, not the requesting one.
        CachingUser user = null;

        if (userId instanceof LdapUserId) {
            LdapUserId ldapUserId = (LdapUserId) userId;

            try {
                user = getCachingUser(new UserId(userId.getPrincipalIdString()));

                Caller intSysCaller = internalSystemCaller();

                UserDataImpl userData = user.getUserDataOrCreate(intSysCaller);

                userData.setLoginNameInternal(ldapUserId.getLoginName());
            } catch (CMException e) {
                throw new RemoteException("Error creating userdata for ldapuser", e);
            }
        } else {
            user = getCachingUser(userId);
        }

        return user;
    }

    /**
     * The flag is cleared before the frozen maps are emptied. Lookups go back to the live caches
     * first and do not read a frozen map while it is being cleared.
     */
    protected void changedToConnected() {
        useFrozenCaches = false;

        frozenAclCache.clear();
        frozenUserCache.clear();
        frozenGroupCache.clear();
    }

    /**
     * Entering disconnected mode copies every live entry into the frozen maps before the flag is
     * raised. Lookups therefore switch to the frozen maps only once those maps hold the snapshot.
     * The frozen maps are kept until reconnect, while the live caches may still expire entries in
     * the meantime.
     */
    protected void changedToDisconnected() {
        getAll(aclCache, frozenAclCache);
        getAll(userCache, frozenUserCache);
        getAll(groupCache, frozenGroupCache);

        useFrozenCaches = true;
    }

    /**
     * Fills the target map with a snapshot of the cache. Keys come from a copy, so the cache may
     * change while this runs. An entry that expires between the copy and the get returns null and
     * is left out, as are null keys. The target is cleared first so nothing from an earlier
     * snapshot survives.
     */
    protected <K, V> void getAll(TimeoutCache cache, Map<K, V> to) {
        to.clear();

        Collection<K> keys = cache.keySetCopy();

        Iterator<K> iterator = keys.iterator();

        while (iterator.hasNext()) {
            K key = iterator.next();

            if (key != null) {
                V value = (V) cache.get(key);

                if (value != null) {
                    to.put(key, value);
                }
            }
        }
    }
}
