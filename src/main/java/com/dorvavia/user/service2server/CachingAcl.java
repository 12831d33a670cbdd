package com.dorvavia.user.service2server;

import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * An ACL implementation that will cache the ACL entries following a refresh
 * interval. The AclInfo instance of the last instance will be used to calculate
 * permissions through groups as well.
 */
public class CachingAcl implements Acl {
    /**
     * Public operations synchronize on this instance because update and getEntries swap aclInfo
     * and refill the shared maps in place.
     */
    protected static final String CLASS = CachingAcl.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /** Current user service. */
    protected UserService userService;

    /** User service server. */
    protected ServiceUserServer userServer;

    /** Current last fetched acl info. */
    protected AclInfo aclInfo;

    /** ACL id. */
    protected AclId aclId;

    /** Time out duration in milliseconds. */
    protected long timeoutMillis;

    /** Name of the acl. */
    protected String name;

    /** All cached entries. */
    protected HashMap allEntries;

    /** Cached group entries. */
    protected HashMap groupEntries;

    /** Last update time. */
    protected long lastUpdateTime;

    /** Last refresh time. */
    protected long lastRefreshTime;

    /**
     * Creates a new CachingAcl.
     *
     * @param userService Current user service.
     * @param userServer An object to mark a acl unused (garbage collected).
     * @param aclInfo Currently used acl state.
     * @param timeoutMillis Timeout duration in milliseconds.
     */
    public CachingAcl(UserService userService,
                      ServiceUserServer userServer,
                      AclInfo aclInfo,
                      long timeoutMillis)
        throws RemoteException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "CachingAcl",
                            new Object[] {
                                userService, aclInfo, new Long(timeoutMillis)
                            });
        }

        try {
            // The ACL id is taken from this AclInfo once and keys every later service call.
            if (aclInfo == null) {
                throw new IllegalArgumentException("null acl");
            }

            this.userService = userService;
            this.userServer = userServer;
            this.aclInfo = aclInfo;
            this.aclId = aclInfo.getAclId();
            this.timeoutMillis = timeoutMillis;
            this.name = null;
            this.allEntries = new HashMap();
            this.groupEntries = new HashMap();
            // Both clocks start at 0, so the first read refetches from the service even though an
            // AclInfo was just supplied.
            lastRefreshTime = 0;
            lastUpdateTime = 0;
        } finally {
            logger.exiting(CLASS, "CachingAcl");
        }
    }


    /**
     * Update instance data to point to a newly acquired acl object if the
     * timeout has occured.
     */
    protected void update()
        throws NoSuchObjectException, RemoteException {
        long currentTime = System.currentTimeMillis();

        // A timestamp of 0 always counts as expired for any realistic timeout, so the first call
        // after construction or forceRefresh refetches. A timeoutMillis near Long.MAX_VALUE
        // overflows this sum to a negative value and makes every call refetch.
        if (currentTime > lastUpdateTime + timeoutMillis) {
            try {
                aclInfo = userService.getAcl(aclId);
            } catch (FinderException e) {
                // ACL is removed.
                uninitialize();
                // NoSuchObjectException is a RemoteException, so callers that catch
                // RemoteException also run uninitialize on this path.
                throw new NoSuchObjectException("Acl object " + aclId
                                                + " seems to have been "
                                                + " removed: " + e);
            }
            lastUpdateTime = currentTime;
            // The entry maps were built from the previous AclInfo. Zeroing the refresh time forces
            // getEntries to rebuild them from the new one.
            lastRefreshTime = 0;
        }
    }

    /**
     * Returns the name attribute. Will update if timeout has occured.
     */
    protected String getNameAttribute()
        throws RemoteException {
        update();

        name = aclInfo.getName();
        return name;
    }

    /**
     * Returns a map of all entries. Will fetch all entries if timeout has
     * occured.  The returned map contain all entries.
     */
    protected HashMap getEntries()
        throws RemoteException {
        long currentTime = System.currentTimeMillis();

        // This is a separate clock from lastUpdateTime. It only governs rebuilding the maps from
        // the AclInfo already held; it never contacts the user service.
        if (currentTime > lastRefreshTime + timeoutMillis) {
            allEntries.clear();
            groupEntries.clear();

            AclEntry[] entries = aclInfo.getEntries();

            for (int i = 0; i < entries.length; i++) {
                AclEntry entry = entries[i];
                PrincipalId principalId = entry.getPrincipalId();
                // Entries are keyed by principal id, so if two entries share an id, the later one
                // in the array wins.
                allEntries.put(principalId, entry);
                // groupEntries is always a subset of allEntries. It holds only group principals,
                // so checkPermission can scan groups without touching user entries.
                if (principalId instanceof GroupId) {
                    groupEntries.put(principalId, entry);
                }
            }

            lastRefreshTime = currentTime;
        }

        return allEntries;
    }

    protected void uninitialize() {
        // Dropping the server-side cache entry and nulling aclInfo makes every later assertValid
        // fail. Callers must look up a new instance instead of reusing this one.
        userServer.removeFromCache(aclId);

        lastRefreshTime = 0;
        lastUpdateTime = 0;
        aclInfo = null;
    }

    protected void assertValid() throws RemoteException {
        if (aclInfo == null) {
            throw new RemoteException("CachingAcl instance for" +
                                      aclId + " not valid. Try lookup " +
                                      "a new instance");
        }
    }

    ///
    /// Acl interface
    ///

    /**
     * Returns the acl id.
     */
    public AclId getAclId()
        throws RemoteException {
        logger.entering(CLASS, "getAclId");

        // aclId is fixed at construction and never changes. Only the validity check needs the
        // current state.
        assertValid();
        try {
            return aclId;
        } finally {
            logger.exiting(CLASS, "getAclId");
        }
    }

    /**
     * Will refresh all cached state.
     */
    public synchronized void forceRefresh()
        throws RemoteException {
        String methodName = "forceRefresh";
        logger.entering(CLASS, "forceRefresh");

        assertValid();
        try {
            // Zeroing the update clock forces update to refetch. That in turn zeroes the refresh
            // clock, so getEntries rebuilds the maps as well.
            lastUpdateTime = 0;
            update();
            // The name is read from the AclInfo just fetched. update sees it as still fresh and
            // does not fetch again.
            getNameAttribute();
            getEntries();
        } finally {
            logger.exiting(CLASS, "forceRefresh");
        }
    }

    /**
     * Returns the name of the Acl.
     *
     * @see #setName
     */
    public synchronized String getName()
        throws RemoteException {
        logger.entering(CLASS, "getName");
        assertValid();

        try {
            return getNameAttribute();
        } catch (RemoteException e) {
            uninitialize();
            throw e;
        } finally {
            logger.exiting(CLASS, "getName");
        }
    }

    /**
     * Changes the name of this acl.
     *
     * @param name the name for this acl.
     * @param caller the principal attempting to change the name.
     * @see #getName
     */
    public synchronized void setName(String name, Caller caller) 
        throws RemoteException, PermissionDeniedException, 
        InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setName", new Object[] {name, caller});
        }

        assertValid();
        try {
            // setAclName returns the fresh state. It is stored with the same clock handling as the
            // entry and owner mutators.
            aclInfo = userService.setAclName(aclId, name, caller);
            lastUpdateTime = System.currentTimeMillis();
            lastRefreshTime = 0;
        } catch (RemoteException e) {
            uninitialize();
            throw e;
        } catch (FinderException e) {
            throw new RemoteException("ACL corrupt " + aclId + 
                                      " (not found)", e);
        } finally {
            logger.exiting(CLASS, "setName");
        }
    }

    /**
     * Returns the time in milliseconds when this acl was 
     * created.  The time is a number of milliseconds
     * since January 1, 1970, 00:00:00 GMT.
     *
     * @return the time in milliseconds when this acl was 
     *         created.
     */
    public long getCreationTime()
        throws RemoteException {
        logger.entering(CLASS, "getCreationTime");
        assertValid();

        try {
            // This reads the held AclInfo without calling update, so it may be up to timeoutMillis
            // old.
            return aclInfo.getCreationTime();
        } finally {
            logger.exiting(CLASS, "getCreationTime");
        }
    }

    /**
     * Returns the first owner's principal id.
     *
     * @return the first owner's principal id.
     */
    public PrincipalId getFirstOwnerId()
        throws RemoteException {
        logger.entering(CLASS, "getFirstOwnerId");
        assertValid();

        try {
            return aclInfo.getFirstOwnerId();
        } finally {
            logger.exiting(CLASS, "getFirstOwnerId");
        }
    }

    /**
     * Checks whether the specific principal has the specific permission.
     * Will first search for matching acl entries for the principal id,
     * then search for acl entries for any of the groups which this
     * principal is a member of.
     *
     * @param principal the principal id to check.
     * @param permission the permission to check; must not be null.
     * @return true if the principal has the permission.
     */
    public synchronized boolean checkPermission(PrincipalId principal,
                                                String permission)
        throws RemoteException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "checkPermission",
                            new Object[] {principal, permission});
        }
        assertValid();

        try {
            if (permission == null) {
                throw new IllegalArgumentException("null permission");
            }
            // first, check if the principal has been given explicit
            // permission.

            update();
            getEntries();

            // Finding an explicit entry that lacks the permission does not end the check. Group
            // entries below can still grant it.
            AclEntry entry = (AclEntry) allEntries.get(principal);
            if (entry != null) {
                if (entry.checkPermission(permission)) {
                    return true;
                }
            }

            // second, check if the principal has been given permission to a
            // group that it is a member of.

            Iterator groupEntryIter = groupEntries.values().iterator();

            while (groupEntryIter.hasNext()) {
                AclEntry groupEntry = (AclEntry) groupEntryIter.next();

                if (groupEntry.checkPermission(permission)) {
                    // Group membership is resolved on every check through the user server. Only
                    // group entries that grant the permission pay that cost.
                    GroupId entryGroupId = (GroupId)groupEntry.getPrincipalId();
                    try {
                        Group entryGroup = userServer.findGroup(entryGroupId);

                        if (entryGroup.isMember(principal)) {
                            return true;
                        }
                    } catch (FinderException e) {
                        // A group entry pointing at a group that no longer exists is logged and
                        // skipped. It neither grants nor fails the check.
                        logger.logp(Level.WARNING, CLASS, "checkPermission",
                                "CachingAcl.isMember found non-existing group: " + entryGroupId.getPrincipalIdString());
                    }
                }
            }
        } catch (RemoteException e) {
            // Any remote failure, including one from update, invalidates this instance before it
            // propagates.
            uninitialize();
            throw e;
        } finally {
            logger.exiting(CLASS, "checkPermission");
        }

        return false;
    }

    /**
     * Returns an Iterator of all acl entries in this acl.
     *
     * @return an Iterator if all entries in this acl.
     * @see #getEntry
     * @see #addEntry
     * @see #removeEntry
     * @see #entries
     * @see AclEntry
     */
    public synchronized Iterator entries()
        throws RemoteException {
        logger.entering(CLASS, "entries");
        assertValid();

        try {
            update();

            Collection theEntries = getEntries().values();
            ArrayList entries = new ArrayList(theEntries.size());
            Iterator iter = theEntries.iterator();
            while (iter.hasNext()) {
                // Entries are cloned so that callers cannot alter the cached map. The list is
                // filled while the lock is held.
                entries.add(((AclEntry)iter.next()).clone());
            }

            return entries.iterator();
        } catch (RemoteException e) {
            uninitialize();
            throw e;
        } finally {
            logger.exiting(CLASS, "entries");
        }
    }
    
    /**
     * Returns the AclEntry corresponding to the PrincipalId.
     *
     * @param principal the principal whose ACL entry is to be returned.
     */
    public synchronized AclEntry getEntry(PrincipalId principal)
         throws RemoteException {
        logger.entering(CLASS, "getEntry", principal);
        assertValid();
        // update runs before the try, so a RemoteException from it skips the uninitialize below.
        // Only the FinderException path inside update already uninitializes.
        update();
        try {
            AclEntry entry = (AclEntry) getEntries().get(principal);
            if (entry == null) {
                return null;
            } else {
                // A clone is returned for the same reason as in entries().
                return entry.clone();
            }    
        } catch (RemoteException e) {
            uninitialize();
            throw e;
        } finally {
            logger.exiting(CLASS, "getEntry");
        }
    }
    
    /**
     * Adds a new entry to this acl.
     *
     * This call may trigger an instance refresh.
     *
     * @param entry the ACL entry to be added.
     * @param caller the caller attempting to modify the entries.
     * @return true if successful.
     */
    public synchronized boolean addEntry(AclEntry entry, Caller caller) 
        throws RemoteException, PermissionDeniedException, 
        InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "addEntry", new Object[] {entry, caller});
        }
        assertValid();

        try {
            try {
                // The service returns the ACL state after the change. A null result means nothing
                // changed, so false is returned and the cached state is kept.
                AclInfo newAcl = userService.addAclEntry(aclId, entry, caller);
                boolean result = false;
                if (newAcl != null) {
                    aclInfo = newAcl;
                    result = true;
                    // The returned AclInfo is current, so the update clock restarts from now. The
                    // refresh clock is zeroed so that the next read rebuilds the maps from it.
                    lastUpdateTime = System.currentTimeMillis();
                    lastRefreshTime = 0;
                }

                return result;
            } catch (RemoteException e) {
                uninitialize();
                throw e;
            } catch (FinderException e) {
                // Unlike a RemoteException, a missing ACL here is reported without uninitializing.
                // The instance stays valid.
                throw new RemoteException("ACL corrupt " + aclId 
                                          + " (not found)", e);
            }
        } finally {
            logger.exiting(CLASS, "addEntry");
        }
    }

    /**
     * Remove an entry which which has the specified principal id.
     *
     * @param principalId the principal who's entry is to be removed.
     * @param caller the caller attempting to remove the entry.
     * @return true if found and removed.
     */
    public synchronized boolean removeEntry(PrincipalId principalId, 
                                            Caller caller)
        throws RemoteException, PermissionDeniedException,
        InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeEntry",
                            new Object[] {principalId, caller});
        }
        assertValid();

        try {
            try {
                AclInfo newAcl = userService.
                    removeAclEntry(aclId, principalId, caller);
                boolean result = false;
                if (newAcl != null) {
                    aclInfo = newAcl;
                    result = true;
                    lastUpdateTime = System.currentTimeMillis();
                    lastRefreshTime = 0;
                }

                return result;
            } catch (RemoteException e) {
                uninitialize();
                throw e;
            } catch (FinderException e) {
                throw new RemoteException("ACL corrupt " + aclId 
                                          + " (not found)", e);
            }
        } finally {
            logger.exiting(CLASS, "removeEntry");
        }
    }

    /**
     * Returns an Iterator of all acl owners.
     *
     * @return an Iterator of all owners of this acl.
     * @see #isOwner
     */
    public synchronized Iterator owners()
        throws RemoteException {
        logger.entering(CLASS, "owners");
        assertValid();

        // update runs outside the try, and owners never uninitializes on a remote failure.
        update();

        try {
            // Owners come straight from the current AclInfo rather than from the entry maps.
            return Arrays.asList(aclInfo.getOwners()).iterator();
        } finally {
            logger.exiting(CLASS, "owners");
        }
    }

    /**
     * Checks to see if the specified principal is an owner of this acl.
     *
     * @param principal the principal whose entry is to be compared with.
     * @return true if the principal is an owner.
     */
    public synchronized boolean isOwner(PrincipalId principal)
        throws RemoteException {
        logger.entering(CLASS, "isOwner", principal);
        assertValid();

        try {
            // Ownership is asked of the service on every call and is never cached.
            return userService.isAclOwner(aclId, principal);
        } catch (RemoteException e) {
            uninitialize();
            throw e;
        } catch (FinderException e) {
            throw new RemoteException("ACL corrupt " + aclId 
                                      + " (not found)", e);
        } finally {
            logger.exiting(CLASS, "isOwner");
        }
    }

    /**
     * Adds a new principal to the list of owners for this acl.
     *
     * @param owner the principal to add to the list of owners for this acl.
     * @param caller the caller attempting to add the owner.
     * @return true if successful.
     */
    public synchronized boolean addOwner(PrincipalId owner, 
                                         Caller caller)
         throws RemoteException, PermissionDeniedException,
         InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "addOwner",
                            new Object[] {owner, caller});
        }
        assertValid();

        try {
            try {
                AclInfo newAcl = userService.addAclOwner(aclId, owner, caller);
                boolean result = false;
                if (newAcl != null) {
                    aclInfo = newAcl;
                    result = true;
                    lastUpdateTime = System.currentTimeMillis();
                    lastRefreshTime = 0;
                }

                return result;
            } catch (RemoteException e) {
                uninitialize();
                throw e;
            } catch (FinderException e) {
                throw new RemoteException("ACL corrupt " + aclId 
                                          + " (not found)", e);
            }
        } finally {
            logger.exiting(CLASS, "addOwner");
        }
    }

    /**
     * Removes the specified principal from the list of owners for this acl.
     *
     * @param owner the principal to remove from the list of owners for this acl.
     * @param caller the caller attempting to remove the owner.
     * @return true if successful.
     */
    public synchronized boolean removeOwner(PrincipalId owner, Caller caller)
        throws RemoteException, PermissionDeniedException,
        InvalidSessionKeyException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeOwner",
                            new Object[] {owner, caller});
        }
        assertValid();

        try {
            try {
                AclInfo newAcl = userService.removeAclOwner(aclId, owner, caller);
                boolean result = false;
                if (newAcl != null) {
                    aclInfo = newAcl;
                    result = true;
                    lastUpdateTime = System.currentTimeMillis();
                    lastRefreshTime = 0;
                }

                return result;
            } catch (RemoteException e) {
                uninitialize();
                throw e;
            } catch (FinderException e) {
                throw new RemoteException("ACL corrupt " + aclId 
                                          + " (not found)", e);
            }
        } finally {
            logger.exiting(CLASS, "removeOwner");
        }
    }

    ///
    /// EJB Object interface
    ///

    public EJBHome getEJBHome()
        throws RemoteException {
        logger.entering(CLASS, "getEJBHome");

        try {
            throw new UnsupportedOperationException("No supported any more");
        } finally {
            logger.exiting(CLASS, "getEJBHome");
        }
    }

    public Handle getHandle()
        throws RemoteException {
        logger.entering(CLASS, "getHandle");

        try {        
            throw new UnsupportedOperationException("No supported any more");
        } finally {
            logger.exiting(CLASS, "getHandle");
        }
    }

    public Object getPrimaryKey()
        throws RemoteException {
        logger.entering(CLASS, "getPrimaryKey");

        // There is no assertValid here, so the id is still returned after uninitialize or remove.
        try {
            return aclId;
        } finally {
            logger.exiting(CLASS, "getPrimaryKey");
        }
    }

    public boolean isIdentical(EJBObject x)
        throws RemoteException {
        logger.entering(CLASS, "isIdentical", x);

        try {
            throw new UnsupportedOperationException("No supported any more");
        } finally {
            logger.exiting(CLASS, "isIdentical");
        }
    }

    public synchronized void remove()
        throws RemoteException, RemoveException {
        logger.entering(CLASS, "remove");
        assertValid();

        try {
            // The instance is invalidated only after removeAcl succeeds. If removeAcl throws, the
            // instance stays usable.
            userServer.removeAcl(aclId);
            uninitialize();
        } catch (FinderException e) {
            throw new RemoteException("ACL corrupt " + aclId 
                                      + " (not found)", e);
        } finally {
            logger.exiting(CLASS, "remove");
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("CachingAcl(");
        // After uninitialize, aclInfo prints as null.
        buf.append(aclInfo);
        buf.append(", CACHED_ENTRIES:").append(allEntries);
        buf.append(", LAST_REFRESH:").append(lastRefreshTime);
        buf.append(", LAST_UPDATE:").append(lastUpdateTime);
        buf.append(")");

        return buf.toString();
    }
}
