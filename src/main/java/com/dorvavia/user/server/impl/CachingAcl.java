/*
 * Keeps a local, time-limited copy of one access control list held by a remote user service and
 * answers reads from it. Read calls go through update(), which fetches a new AclInfo snapshot once
 * timeoutMillis has passed since the last fetch, then getEntries(), which rebuilds the
 * per-principal lookup maps from that snapshot on its own timer. Each write is sent to the
 * service, and the AclInfo it returns becomes the cache, with the fetch time set to now and the
 * map rebuild time reset. A RemoteException from most operations calls uninitialize(), which drops
 * this instance from the server cache and nulls aclInfo, so later calls that check validity fail
 * with a RemoteException.
 */
package com.dorvavia.user.server.impl;

import com.dorvavia.ejb.user.service.AclInfo;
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

public class CachingAcl
    implements Acl
{
    /**
     * Used as the source class name in every entering, exiting and logp call.
     */
    protected final static String CLASS = CachingAcl.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Supplies the user service for fetches and writes, the group lookup used by checkPermission,
     * and the cache this instance is removed from on failure.
     */
    protected CachingUserServer cachingUserServer;

    /** Cached content. Is replaced by instance received from server. */
    protected AclInfo aclInfo;
    /**
     * Identifies the list on the service and is the key passed to removeFromCache; getPrimaryKey
     * also returns it.
     */
    protected AclId aclId;

    /** How many millis do we wait until we consider cache invalid. By definition,
     * lastUpdateTime+timeoutMillis<currentTimeMillis() is the condition to update. */
    protected long timeoutMillis;

    /**
     * Holds the last name read by getNameAttribute; nothing else in this class reads it.
     */
    protected String name;
    /** Caches all entries of aclInfo, keyed by principal. */
    protected HashMap<PrincipalId,AclEntry> allEntries;
    /** Caches only the entries whose principal is a group. */
    protected HashMap<PrincipalId,AclEntry> groupEntries;

    /** Last time aclInfo was fetched from the server. */
    protected long lastUpdateTime;
    /** Last time allEntries and groupEntries were rebuilt from aclInfo. */
    protected long lastRefreshTime;

    /**
     * Stores the collaborators and starts with empty maps. Both timestamps start at zero, so the
     * first read that calls update fetches a fresh snapshot unless timeoutMillis is at least the
     * current clock value, even though aclInfo was just supplied.
     */
    public CachingAcl(CachingUserServer cachingUserServer, AclInfo aclInfo,
                      AclId aclId, long timeoutMillis)
        throws RemoteException
    {
        // The argument array is built only when FINER logging is on, which saves the allocation
        // otherwise.
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "CachingAcl", new Object[] {cachingUserServer, aclInfo,
                                                               new Long(timeoutMillis)});
        }

        try {
            // A null snapshot is rejected here because every reader dereferences aclInfo, and
            // assertValid treats null as an uninitialized instance.
            if (aclInfo == null) {
                throw new IllegalArgumentException("null acl");
            }

            this.cachingUserServer = cachingUserServer;
            this.aclInfo = aclInfo;
            this.aclId = aclId;

            this.timeoutMillis = timeoutMillis;

            name = null;
            allEntries = new HashMap<PrincipalId, AclEntry>();
            groupEntries = new HashMap<PrincipalId, AclEntry>();

            // nothing cached yet
            lastRefreshTime = 0;
            lastUpdateTime = 0;
        }
        finally {
            logger.exiting(CLASS, "CachingAcl");
        }
    }

    protected void update()
        throws NoSuchObjectException, RemoteException
    {
        // timestamp
        long currentTime = System.currentTimeMillis();

        // With timeoutMillis 5000 and lastUpdateTime 1000, a call at 6000 keeps the cache and a
        // call at 6001 fetches again. Because the comparison is strict, a timeout of zero still
        // skips the fetch when two calls land in the same millisecond.
        if (currentTime > lastUpdateTime + timeoutMillis) {
            try {
                aclInfo = cachingUserServer.getUserService().getAcl(aclId);
            }
            catch (FinderException e) {
                // A FinderException means the service no longer knows this id, so the instance is
                // invalidated before the NoSuchObjectException is thrown.
                uninitialize();

                throw new NoSuchObjectException("Acl object " + aclId +
                                                " seems to have been " +
                                                " removed: " + e);
            }

            lastUpdateTime = currentTime;
            // Zeroing the rebuild time makes the next getEntries call rebuild both maps from the
            // new snapshot instead of serving maps built from the old one.
            lastRefreshTime = 0;
        }
    }

    /**
     * Relies on update for freshness, so the name comes from a snapshot no older than
     * timeoutMillis.
     */
    protected String getNameAttribute()
        throws RemoteException
    {
        update();

        name = aclInfo.getName();
        return name;
    }

    /**
     * Does not call update itself; callers must call update first, or the maps are rebuilt from a
     * stale snapshot. The map returned is the internal one, so public methods copy from it rather
     * than handing it out.
     */
    protected HashMap<PrincipalId,AclEntry> getEntries()
        throws RemoteException
    {
        // timestamp
        long currentTime = System.currentTimeMillis();

        // Runs on its own timer, apart from update; every path that replaces aclInfo sets
        // lastRefreshTime to zero, which forces this branch on the next call.
        if (currentTime > lastRefreshTime + timeoutMillis) {
            // Both maps are cleared first, so entries removed on the server do not survive the
            // rebuild.
            allEntries.clear();
            groupEntries.clear();

            AclEntry[] entries = aclInfo.getEntries();
            for (int i = 0; i < entries.length; i++) {
                AclEntry entry = entries[i];

                PrincipalId id = entry.getPrincipalId();
                // If the snapshot has two entries for the same principal, the later one in the
                // array replaces the earlier one in both maps.
                allEntries.put(id, entry);
                // Only GroupId principals go into groupEntries; checkPermission walks that map to
                // resolve membership without scanning user entries.
                if (id instanceof GroupId) {
                    groupEntries.put(id, entry);
                }
            }

            lastRefreshTime = currentTime;
        }

        return allEntries;
    }

    /**
     * Zeroing both timestamps and nulling aclInfo makes assertValid fail on the next public call,
     * which tells callers to look up a new instance from the server.
     */
    protected void uninitialize()
    {
        cachingUserServer.removeFromCache(aclId);

        // timestamp
        lastRefreshTime = 0;
        lastUpdateTime = 0;
        aclInfo = null;
    }

    protected void assertValid()
        throws RemoteException
    {
        // Null aclInfo is the only marker of an instance invalidated by uninitialize.
        if (aclInfo == null)
            throw new RemoteException("CachingAcl instance for" + aclId +
                                      " not valid. Try lookup a new instance");
    }

    public AclId getAclId()
        throws RemoteException
    {
        logger.entering(CLASS, "getAclId");
        assertValid();
        try {
            return aclId;
        }
        finally {
            logger.exiting(CLASS, "getAclId");
        }
    }

    /**
     * Shares the monitor with the other synchronized methods, so a refresh cannot interleave with
     * a read that is rebuilding the maps.
     */
    public synchronized void forceRefresh()
        throws RemoteException
    {
        String methodName = "forceRefresh";
        logger.entering(CLASS, "forceRefresh");
        assertValid();
        try {
            // invalidate timestamps
            lastUpdateTime = 0;

            // will be updated right now
            update();
            // The fetch has already happened and lastUpdateTime is now current, so this call and
            // its update only store the name; getEntries then rebuilds the maps because update
            // zeroed lastRefreshTime.
            getNameAttribute();
            getEntries();
        }
        finally {
            logger.exiting(CLASS, "forceRefresh");
        }
    }

    public synchronized String getName()
        throws RemoteException
    {
        logger.entering(CLASS, "getName");
        assertValid();

        try {
            return getNameAttribute();
        }
        catch (RemoteException e) {
            // Network failures invalidate the instance so that callers stop using a cache that may
            // no longer match the server.
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "getName");
        }
    }

    public synchronized void setName(String name, Caller caller)
        throws  RemoteException, PermissionDeniedException,
                InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setName", new Object[] {name, caller});
        }

        assertValid();
        try {
            // The service returns the changed snapshot, which replaces the cache directly without
            // a separate fetch.
            aclInfo = cachingUserServer.getUserService().setAclName(aclId, name, caller);
            lastUpdateTime = System.currentTimeMillis();
            lastRefreshTime = 0;
        }
        catch (RemoteException e) {
            uninitialize();
            throw e;
        } catch (FinderException fe) {
            // A FinderException from a write is wrapped but does not call uninitialize, so the
            // instance stays valid.
            throw new RemoteException("ACL corrupt "+aclId+" (not found)", fe);
        } finally {
        	logger.exiting(CLASS, "setName");
        }
    }

    /**
     * Reads the cached snapshot without calling update; it is not synchronized, so it may race
     * with a concurrent replacement of aclInfo.
     */
    public long getCreationTime()
        throws RemoteException
    {
        logger.entering(CLASS, "getCreationTime");
        assertValid();
        try {
            return aclInfo.getCreationTime();
        }
        finally {
            logger.exiting(CLASS, "getCreationTime");
        }
    }

    public PrincipalId getFirstOwnerId()
        throws RemoteException
    {
        logger.entering(CLASS, "getFirstOwnerId");
        assertValid();
        try {
            return aclInfo.getFirstOwnerId();
        }
        finally {
            logger.exiting(CLASS, "getFirstOwnerId");
        }
    }

    /**
     * First checks the principal's own entry, then each group entry that grants the permission and
     * whose group contains the user. For example, if user U has no entry but group G's entry
     * grants read and G has U as a member, the result is true.
     */
    public synchronized boolean checkPermission(PrincipalId user,
                                                String permission)
        throws RemoteException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "checkPermission", new Object[] {user, permission});
        }
        assertValid();
        try {
            if (permission == null) {
                throw new IllegalArgumentException("null permission");
            }

            // update must come before getEntries, because getEntries rebuilds from whatever
            // aclInfo holds.
            update();

            // retrieve entries
            getEntries();

            // find the entry for this principal

            AclEntry entry = allEntries.get(user);
            // A direct entry that does not grant the permission does not stop the search, so group
            // membership can still grant it.
            if (entry != null) {
                if (entry.checkPermission(permission)) {
                    return true;
                }
            }

            // find group membership
            Iterator<AclEntry> groupEntryIter = this.groupEntries.values().iterator();

            while (groupEntryIter.hasNext()) {
                AclEntry groupEntry = groupEntryIter.next();

                // Groups are looked up only for entries that grant the permission, which avoids
                // remote membership checks for groups that could not change the answer.
                if (groupEntry.checkPermission(permission)) {
                    GroupId entryGroupId = (GroupId) groupEntry.getPrincipalId();

                    try {
                        Group entryGroup = this.cachingUserServer.findGroup(entryGroupId);
                        if (entryGroup.isMember(user)) {
                            return true;
                        }
                    } catch (FinderException e) {
                        logger.logp(Level.WARNING, CLASS, "checkPermission",
                                "CachingAcl.isMember found non-existing group: "+entryGroupId.getPrincipalIdString());
                    }
                }
            }

            // Reached when neither the user's entry nor any group that contains the user grants
            // the permission, including when the list has no entries at all.
            return false;
        }
        catch (RemoteException e) {
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "checkPermission");
        }
    }

    public synchronized Iterator<AclEntry> entries()
        throws RemoteException
    {
        logger.entering(CLASS, "entries");
        assertValid();
        try {
            update();
            Collection<AclEntry> values = getEntries().values();
            // Each entry is cloned, so callers changing an entry cannot alter the cached maps.
            ArrayList<AclEntry> entries = new ArrayList<AclEntry>(values.size());
            for (AclEntry entry : values) {
                entries.add(entry.clone());
            }
            
            return entries.iterator();
        }
        catch (RemoteException e) {
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "entries");
        }
    }

    public synchronized AclEntry getEntry(PrincipalId principal)
        throws RemoteException
    {
        logger.entering(CLASS, "getEntry", principal);
        assertValid();
        // The fetch runs before the try block, so a RemoteException thrown by update is not
        // handled by this method's catch.
        update();

        try {
            AclEntry entry = getEntries().get(principal);
            if (entry != null) {
                // A clone is returned for the same reason as in entries; a principal with no entry
                // gives null.
                return entry.clone();
            }
            return null;
        }
        catch (RemoteException e) {
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "getEntry");
        }
    }

    public synchronized boolean addEntry(AclEntry entry, Caller caller)
        throws RemoteException, PermissionDeniedException,
               InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "addEntry", new Object[] {entry, caller});
        }
        assertValid();
        try {
            AclInfo newAcl = cachingUserServer.getUserService().addAclEntry(aclId, entry, caller);

            boolean result = false;
            // A null result from the service leaves the cache untouched and returns false.
            if (newAcl != null) {
                aclInfo = newAcl;

                result = true;

                // The fresh snapshot counts as a fetch, and zeroing the rebuild time makes the
                // maps follow it on the next read.
                lastUpdateTime = System.currentTimeMillis();
                lastRefreshTime = 0;
            }

            return result;
        }
        catch (RemoteException e) {
            uninitialize();
            throw e;
        } catch (FinderException fe) {
            throw new RemoteException("ACL corrupt "+aclId+" (not found)", fe);
        } finally {
        	logger.exiting(CLASS, "addEntry");
        }
    }

    public synchronized boolean removeEntry(PrincipalId principalId, Caller caller)
        throws RemoteException, PermissionDeniedException,
               InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeEntry", new Object[] {principalId, caller});
        }
        assertValid();
        try {
            AclInfo newAcl = cachingUserServer.getUserService().removeAclEntry(aclId, principalId, caller);

            boolean result = false;
            if (newAcl != null) {
                aclInfo = newAcl;

                result = true;

                lastUpdateTime = System.currentTimeMillis();
                lastRefreshTime = 0;
            }

            return result;
        }
        catch (RemoteException e) {
            uninitialize();
            throw e;
        } catch (FinderException fe) {
            throw new RemoteException("ACL corrupt "+aclId+" (not found)", fe);
        } finally {
            logger.exiting(CLASS, "removeEntry");
        }
    }

    public synchronized Iterator<PrincipalId> owners()
        throws RemoteException
    {
        logger.entering(CLASS, "owners");
        assertValid();
        update();
        try {
            // The iterator comes from a fixed-size list view, so calling remove on it throws
            // UnsupportedOperationException.
            return Arrays.asList(aclInfo.getOwners()).iterator();
        }
        finally {
            logger.exiting(CLASS, "owners");
        }
    }

    public synchronized boolean isOwner(PrincipalId principalId)
        throws  RemoteException
    {
        logger.entering(CLASS, "isOwner", principalId);
        assertValid();

        try {
            // Asks the service directly on every call and does not consult the cached owners.
            return cachingUserServer.getUserService().isAclOwner(aclId, principalId);
        } catch (RemoteException e) {
            uninitialize();
            throw e;
        } catch (FinderException ee) {
            throw new RemoteException("ACL corrupt "+aclId+" (not found)", ee);
        } finally {
            logger.exiting(CLASS, "isOwner");
        }
    }

    public synchronized boolean addOwner(PrincipalId owner, Caller caller)
        throws RemoteException, PermissionDeniedException,
               InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "addOwner", new Object[] {owner, caller});
        }
        assertValid();

        try {
            AclInfo newAcl = cachingUserServer.getUserService().addAclOwner(aclId, owner, caller);

            boolean result = false;
            if (newAcl != null) {
                aclInfo = newAcl;

                result = true;

                lastUpdateTime = System.currentTimeMillis();
                lastRefreshTime = 0;
            }

            return result;
        }
        catch (RemoteException e) {
            uninitialize();
            throw e;
        } catch (FinderException fe) {
            throw new RemoteException("ACL corrupt "+aclId+" (not found)", fe);
        } finally {
        	logger.exiting(CLASS, "addOwner");
        }
    }

    public synchronized boolean removeOwner(PrincipalId owner, Caller caller)
        throws RemoteException, PermissionDeniedException,
               InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeOwner", new Object[] {owner, caller});
        }
        assertValid();

        try {
            AclInfo newAcl = cachingUserServer.getUserService().removeAclOwner(aclId, owner, caller);

            boolean result = false;
            if (newAcl != null) {
                aclInfo = newAcl;

                result = true;

                lastUpdateTime = System.currentTimeMillis();
                lastRefreshTime = 0;
            }

            return result;
        }
        catch (RemoteException e) {
            uninitialize();
            throw e;
        } catch (FinderException fe) {
            throw new RemoteException("ACL corrupt "+aclId+" (not found)", fe);
        } finally {
            logger.exiting(CLASS, "removeOwner");
        }
    }

    public EJBHome getEJBHome()
        throws RemoteException
    {
        logger.entering(CLASS, "getEJBHome");

        try {
            // The finally block still logs the exit before the exception leaves the method.
            throw new UnsupportedOperationException("No supported any more");
        }
        finally {
            logger.exiting(CLASS, "getEJBHome");
        }
    }

    public Handle getHandle()
        throws RemoteException
    {
        logger.entering(CLASS, "getHandle");

        try {
            throw new UnsupportedOperationException("No supported any more");
        }
        finally {
            logger.exiting(CLASS, "getHandle");
        }
    }

    /**
     * Skips assertValid, so it still returns the id after the instance has been invalidated.
     */
    public Object getPrimaryKey()
        throws RemoteException
    {
        logger.entering(CLASS, "getPrimaryKey");

        try {
            return aclId;
        }
        finally {
            logger.exiting(CLASS, "getPrimaryKey");
        }
    }

    public boolean isIdentical(EJBObject x)
        throws RemoteException
    {
        logger.entering(CLASS, "isIdentical", x);

        try {
            throw new UnsupportedOperationException("No supported any more");
        }
        finally {
            logger.exiting(CLASS, "isIdentical");
        }
    }

    public synchronized void remove()
        throws RemoteException, RemoveException
    {
        logger.entering(CLASS, "remove");
        assertValid();

        try {
            // The server-side removal comes first; uninitialize runs only if it returns normally,
            // so a failed removal leaves this instance valid.
            cachingUserServer.removeAcl(aclId);
            uninitialize();
        }
        catch (FinderException e) {
            throw new RemoteException("ACL corrupt "+aclId+" (not found)", e);
        }
        finally {
            logger.exiting(CLASS, "remove");
        }
    }

    /**
     * Reports the current state without calling update or assertValid, so it also works on an
     * invalidated instance and shows null for aclInfo.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer("CachingAcl(");
        buf.append(aclInfo);
        buf.append(", CACHED_ENTRIES:").append(allEntries);
        buf.append(", LAST_REFRESH:").append(lastRefreshTime);
        buf.append(", LAST_UPDATE:").append(lastUpdateTime);
        buf.append(")");

        return buf.toString();
    }
}
