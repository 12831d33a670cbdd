/*
 * Serves one group's data to callers from a locally held GroupInfo snapshot, which is fetched
 * through the caching user server's user service and kept for timeoutMillis. Reads go through the
 * inner MemberCache. It refetches the snapshot once its update time is past the timeout, and it
 * rebuilds its group and non-group member sets once lastRefreshTime is past the timeout. Writes
 * call the user service, adopt the GroupInfo it returns and zero lastRefreshTime, so the next read
 * rebuilds the sets. A RemoteException from the service makes the group drop itself from the
 * server's cache and zero its timeout. Nested membership is checked recursively through other
 * groups found on the server.
 */
package com.dorvavia.user.server.impl;

import com.dorvavia.ejb.user.LdapDN;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.user.server.AllPrincipalsId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.SafeIterator;
import com.dorvavia.util.SerializableIterator;
import com.dorvavia.util.TimeoutCache;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * This is the class that handles caching of a single Group.
 * A CachingGroup knows it's group id and the time the cached value was refreshed from the DB.
 * If a cache hit occurs the refresh timeout will be compared to the time now.
 */
public class CachingGroup implements Group {
    protected final static String CLASS = CachingGroup.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Supplies the user service and the group and user lookups, and holds the cache that this
     * group removes itself from in uninitialize.
     */
    protected CachingUserServer cachingUserServer;

    /**
     * Latest group snapshot; replaced by update() after a timeout and by the non-null result of
     * each add, remove or rename call.
     */
    protected GroupInfo groupInfo;

    protected GroupId groupId;

    /**
     * Used by MemberCache both as the age limit of the fetched snapshot and as the age limit of
     * the rebuilt member sets; uninitialize sets it to zero.
     */
    protected long timeoutMillis;

    protected int maxNumberOfNonGroupMembersToCache;

    /**
     * Time the member sets were last rebuilt from groupInfo. Zero means the next refresh rebuilds
     * them, since any current time exceeds 0 plus a non-negative timeout.
     */
    protected long lastRefreshTime;

    /**
     * Owns the member sets derived from groupInfo; the reads of member data go through it while
     * this object's lock is held.
     */
    protected MemberCache memberCache;

    public CachingGroup(CachingUserServer cachingUserServer,
                        GroupInfo groupInfo,
                        GroupId groupId,
                        long timeoutMillis,
                        int maxNumberOfNonGroupMembersToCache)
        throws RemoteException
    {
        // The argument array and boxed numbers are only built when FINER logging is on.
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "CachingGroup", new Object[] {cachingUserServer, groupInfo,
                                                                 new Long(timeoutMillis),
                                                                 new Integer(maxNumberOfNonGroupMembersToCache)});
        }
        try {
            // A null snapshot is refused here; groupId is stored without a check.
            if (groupInfo == null) {
                throw new IllegalArgumentException("null group");
            }

            this.cachingUserServer = cachingUserServer;
            this.groupInfo = groupInfo;
            this.groupId = groupId;
            this.timeoutMillis = timeoutMillis;
            this.maxNumberOfNonGroupMembersToCache = maxNumberOfNonGroupMembersToCache;

            // Zero makes the first read rebuild the member sets; the MemberCache's own update time
            // also starts at zero, so that read refetches the snapshot from the service too
            // whenever the current time exceeds timeoutMillis.
            this.lastRefreshTime = 0;

            memberCache = new MemberCache();
        }
        finally {
            logger.exiting(CLASS, "CachingGroup");
        }
    }

    /**
     * Forces an immediate update of the cached group.
     */
    public synchronized void forceRefresh() throws RemoteException {
        final String methodName = "forceRefresh";
        logger.entering(CLASS, "forceRefresh");
        try {
            // Zeroes the cache's update time so update() refetches the snapshot; because a refetch
            // zeroes lastRefreshTime, the member sets are rebuilt as well.
            memberCache.forceUpdate();
        }
        finally {
            logger.exiting(CLASS, "forceRefresh");
        }
    }

    /**
     * Called after a failed service call or a removal. It takes this group out of the server's
     * cache, and a zero timeout makes every later update() on this instance refetch: with
     * lastUpdateTime 5000, a call at 5001 refetches because 5001 > 5000 + 0.
     */
    protected void uninitialize() {
        cachingUserServer.removeFromCache(groupId);
        timeoutMillis = 0;
    }

    /**
     * Not synchronized: groupId is set once in the constructor and never reassigned.
     */
    public GroupId getGroupId() throws RemoteException {
        logger.entering(CLASS, "getGroupId");
        try {
            return groupId;
        }
        finally {
            logger.exiting(CLASS, "getGroupId");
        }
    }

    public synchronized String getName() throws RemoteException {
        logger.entering(CLASS, "getName");
        try {
            // Brings the snapshot up to date before its name is read.
            memberCache.update();
            return groupInfo.getName();
        }
        finally {
            logger.exiting(CLASS, "getName");
        }
    }

    public synchronized void setName(String name, Caller caller)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "setName", new Object[] {name, caller});
        }
        try {
            // The service returns the renamed group's snapshot, which becomes the cached one
            // without a further fetch.
            groupInfo = cachingUserServer.getUserService().setGroupName(groupId, name, caller);
            // Zeroing makes the next read rebuild the member sets from the new snapshot.
            lastRefreshTime = 0;
        }
        catch (java.rmi.RemoteException e) {
            // After a failed remote call this object drops itself from the server cache before
            // rethrowing; the other methods below handle RemoteException the same way.
            uninitialize();
            throw e;
        }
        catch (FinderException e) {
            // should not occur
            throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
        }
        finally {
            logger.exiting(CLASS, "setName");
        }
    }

    public synchronized long getCreationTime() throws RemoteException {
        logger.entering(CLASS, "getCreationTime");
        try {
            memberCache.update();
            return groupInfo.getCreationTime();
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;

        }
        finally {
            logger.exiting(CLASS, "getCreationTime");
        }
    }

    public synchronized PrincipalId getFirstOwnerId() throws RemoteException {
        logger.entering(CLASS, "getFirstOwnerId");
        try {
            memberCache.update();
            return groupInfo.getFirstOwnerId();
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "getFirstOwnerId");
        }
    }

    /**
     * Yields the direct group member ids followed by the non-group member ids, with LDAP DNs
     * mapped to user ids; see MemberCache.members.
     */
    public synchronized java.util.Iterator members()
        throws RemoteException
    {
        logger.entering(CLASS, "members");
        try {
            return memberCache.members();
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "members");
        }
    }

    /**
     * Only the direct member groups, not their nested members.
     */
    public synchronized Iterator groupMembers() throws RemoteException {
        logger.entering(CLASS, "groupMembers");
        try {
            return memberCache.groupMembers();
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "groupMembers");
        }
    }

    /**
     * Checks direct membership and then, recursively, membership in each member group; with nested
     * groups this calls isMember on other group objects while this lock is held.
     */
    public synchronized boolean isMember(PrincipalId member) throws RemoteException {
        logger.entering(CLASS, "isMember", member);
        try {
            return memberCache.isMember(member);
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "isMember");
        }
    }

    public synchronized boolean isDirectMember(PrincipalId member) throws RemoteException {
        logger.entering(CLASS, "isDirectMember", member);
        try {
            return memberCache.isDirectMember(member);
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "isDirectMember");
        }
    }

    /**
     * Returns true only when the service handed back a new snapshot; false means the service
     * reported no change, and the cached state is kept as it is.
     */
    public boolean addMember(PrincipalId member, Caller caller)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "addMember", new Object[] {member, caller});
        }
        try {
            try {
                // Refused before any lock is taken or any remote call is made.
                if (member == null) {
                    throw new IllegalArgumentException("null member argument");
                }
                // Runs before the remote call, so a refused member leaves the group untouched.
                // One check and addition runs at a time, and this group's lock is taken only after
                // the check, since the member group's isMember takes the member's lock.
                synchronized (CachingGroup.class) {
                    checkMemberForLoops(member);

                    synchronized (this) {
                        GroupInfo newGroup = cachingUserServer.getUserService().addGroupMember(groupId, member, caller);

                        boolean result = false;
                        if (newGroup != null) {
                            groupInfo = newGroup;
                            result = true;
                            lastRefreshTime = 0;
                        }
                        // else the member wasn't added and we don't need to update the member cache
                        return result;
                    }
                }
            }
            catch (java.rmi.RemoteException e) {
                uninitialize();
                throw e;
            }
            catch (FinderException e) {
                // Reported to the caller as a RemoteException but without uninitialize, so this
                // group stays in the server cache.
                throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
            }
        }
        finally {
            logger.exiting(CLASS, "addMember");
        }
    }

    /**
     * Adds all members in one service call and returns nothing; a null snapshot from the service
     * leaves the cached state unchanged.
     */
    public void addMembers(Set members, Caller caller)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "addMembers", new Object[] {members, caller});
        }
        try {
            if (members == null) {
                throw new IllegalArgumentException("null members argument");
            }
            // Every element is type-checked and loop-checked before the remote call. One bad
            // element means nothing is sent. An empty set sends an empty array. Checks and
            // additions are ordered as in addMember.
            synchronized (CachingGroup.class) {
                // The array is sized from the set before iteration, and i counts the elements
                // copied: a set of three user ids yields a three-slot array filled in iteration
                // order.
                PrincipalId[] memberIds = new PrincipalId[members.size()];
                int i = 0;
                for (Iterator iter = members.iterator(); iter.hasNext();) {
                    Object id = iter.next();
                    // A null element also fails this test and is refused.
                    if (!(id instanceof PrincipalId)) {
                        throw new IllegalArgumentException("non PrincipalId member");
                    }
                    checkMemberForLoops((PrincipalId)id);
                    memberIds[i] = (PrincipalId)id;
                    ++i;
                }

                synchronized (this) {
                    GroupInfo newGroup = cachingUserServer.getUserService().addGroupMembers(groupId,
                                                                                            memberIds,
                                                                                            caller);

                    if (newGroup != null) {
                        groupInfo = newGroup;
                        lastRefreshTime = 0;
                    }
                    // else the members weren't added and we don't need to update the member cache
                }
            }
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;
        }
        catch (FinderException e) {
            throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
        }
        finally {
            logger.exiting(CLASS, "addMembers");
        }
    }

    /**
     * Holds only this lock and does no loop check, because taking a member out cannot create a
     * membership loop.
     */
    public synchronized boolean removeMember(PrincipalId member, Caller caller)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeMember", new Object[] {member, caller});
        }
        try {
            try {
                GroupInfo newGroup = cachingUserServer.getUserService().removeGroupMember(groupId, member, caller);

                boolean result = false;
                if (newGroup != null) {
                    groupInfo = newGroup;
                    result = true;
                    lastRefreshTime = 0;
                }
                // else the member wasn't removed and we don't need to refresh the member cache
                return result;
            }
            catch (java.rmi.RemoteException e) {
                uninitialize();
                throw e;
            }
            catch (FinderException e) {
                throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
            }
        }
        finally {
            logger.exiting(CLASS, "removeMember");
        }
    }

    public synchronized void removeMembers(Set members, Caller caller)
        throws RemoteException, PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeMembers", new Object[] {members, caller});
        }
        try {
            // toArray into a PrincipalId array throws ArrayStoreException for any element of
            // another type before the service is called, and a null set throws
            // NullPointerException.
            GroupInfo newGroup = cachingUserServer.getUserService().removeGroupMembers(
                groupId, (PrincipalId[])members.toArray(new PrincipalId[members.size()]), caller);

            if (newGroup != null) {
                groupInfo = newGroup;
                lastRefreshTime = 0;
            }
            // else the members weren't removed and we don't need to refresh the member cache
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;
        }
        catch (FinderException e) {
            throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
        }
        finally {
            logger.exiting(CLASS, "removeMembers");
        }
    }

    /**
     * Counts only direct members that are not groups, as held in the snapshot; members of nested
     * groups are not included.
     */
    public synchronized int numberOfNonGroupMembers() throws RemoteException {
        logger.entering(CLASS, "numberOfNonGroupMembers");
        try {
            return memberCache.numberOfNonGroupMembers();
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "numberOfNonGroupMembers");
        }
    }

    /**
     * Owners come straight from the refreshed snapshot; the iterator runs over a fixed-size list
     * view of the array, so its remove throws UnsupportedOperationException.
     */
    public synchronized Iterator owners()
        throws RemoteException
    {
        logger.entering(CLASS, "owners");
        try {
            memberCache.update();
            return Arrays.asList(groupInfo.owners()).iterator();
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;
        }
        finally {
            logger.exiting(CLASS, "owners");
        }
    }

    /**
     * Unlike the other reads, this skips the snapshot and asks the service on every call, so it
     * reflects owner changes made elsewhere at once.
     */
    public synchronized boolean isOwner(PrincipalId principal) throws RemoteException {
        logger.entering(CLASS, "isOwner", principal);
        try {
            return cachingUserServer.getUserService().isGroupOwner(groupId, principal);
        }
        catch (java.rmi.RemoteException e) {
            uninitialize();
            throw e;
        }
        catch (FinderException e) {
            // should not occur
            throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
        }
        finally {
            logger.exiting(CLASS, "isOwner");
        }
    }

    /**
     * Owner changes update the snapshot the same way member changes do, and the next read rebuilds
     * the member sets even though only owners() reads owners from it.
     */
    public synchronized boolean addOwner(PrincipalId owner, Caller caller) throws RemoteException,
            PermissionDeniedException,
            InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "addOwner", new Object[] {owner, caller});
        }
        try {
            try {
                GroupInfo newGroup = cachingUserServer.getUserService().addGroupOwner(groupId, owner, caller);

                boolean result = false;
                if (newGroup != null) {
                    groupInfo = newGroup;
                    result = true;
                    lastRefreshTime = 0;
                }
                // else the owner wasn't added and we don't need to refresh the cache
                return result;
            }
            catch (java.rmi.RemoteException e) {
                uninitialize();
                throw e;
            }
            catch (FinderException e) {
                // should not occur
                throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
            }
        }
        finally {
            logger.exiting(CLASS, "addOwner");
        }
    }

    public synchronized boolean removeOwner(PrincipalId owner, Caller caller)
        throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, "removeOwner", new Object[] {owner, caller});
        }
        try {
            try {
                GroupInfo newGroup = cachingUserServer.getUserService().removeGroupOwner(groupId, owner, caller);

                boolean result = false;
                if (newGroup != null) {
                    groupInfo = newGroup;
                    result = true;
                    lastRefreshTime = 0;
                }
                // else the owner wasn't removed and we don't need to refresh the cache
                return result;
            }
            catch (java.rmi.RemoteException e) {
                uninitialize();
                throw e;
            }
            catch (FinderException e) {
                // should not occur
                throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
            }
        }
        finally {
            logger.exiting(CLASS, "removeOwner");
        }
    }

    // ---- Methods from EJBObject etc ---- //
    public EJBHome getEJBHome() throws RemoteException {
        // Every call throws UnsupportedOperationException; the finally block still logs the exit,
        // as it does in getHandle and isIdentical.
        logger.entering(CLASS, "getEJBHome");
        try {
            throw new UnsupportedOperationException("No supported any more");
        }
        finally {
            logger.exiting(CLASS, "getEJBHome");
        }
    }

    public Handle getHandle() throws RemoteException {
        logger.entering(CLASS, "getHandle");
        try {
            throw new UnsupportedOperationException("No supported any more");
        }
        finally {
            logger.exiting(CLASS, "getHandle");
        }
    }

    public Object getPrimaryKey() throws RemoteException {
        // Unlike the home, handle and identity methods, this one answers, and the group id serves
        // as the key.
        logger.entering(CLASS, "getPrimaryKey");
        try {
            return groupId;
        }
        finally {
            logger.exiting(CLASS, "getPrimaryKey");
        }
    }

    public boolean isIdentical(EJBObject x) throws RemoteException {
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
        // Deletes the group through the server, then drops this object from the cache and zeroes
        // its timeout; if removeGroup throws, uninitialize is skipped and this object stays
        // cached.
        logger.entering(CLASS, "remove");
        try {
            cachingUserServer.removeGroup(groupId);
            uninitialize();
        }
        catch (FinderException e) {
            throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
        }
        finally {
            logger.exiting(CLASS, "remove");
        }
    }

    /**
     * Only group members can close a loop. Adding group B to A is refused when B is A, or when B
     * already contains A directly or through nested groups, since A would then contain itself.
     * With A inside B, adding B to A finds B.isMember(A) true and throws
     * PermissionDeniedException. Non-group ids pass unchecked.
     */
    protected void checkMemberForLoops(PrincipalId memberId) throws PermissionDeniedException, RemoteException {
        if (memberId instanceof GroupId) {
            try {
                GroupId memberGroupId = (GroupId)memberId;

                if (memberGroupId.equals(groupId)) {
                    throw new PermissionDeniedException("can't add " + groupId.getPrincipalIdString() +
                                                        " as a member to iself");
                }

                // findGroup throws FinderException for an unknown id; that is caught below and the
                // addition goes ahead.
                Group member = cachingUserServer.findGroup(memberGroupId);
                if (member.isMember(groupId)) {
                    throw new PermissionDeniedException("adding " + memberId.getPrincipalIdString() +
                                                        " as member to " +
                                                        groupId.getPrincipalIdString() + " would create a loop");
                }
            }
            catch (FinderException e) {
                // the group doesn't exist and thus can't be a member
            }
        }
    }

    /**
     * Keeps information about groups and what their members are.
     */
    class MemberCache {
        /**
         * Stays null until the first rebuild, then is cleared and refilled in place.
         */
        protected HashSet nonGroupMembers = null; // non-group members, cache to avoid looking at groups
        /**
         * Maps a member user id to the LdapDN found for that user; it is cleared on every rebuild,
         * so DNs are looked up again after a refresh.
         */
        protected HashMap nonGroupLdapDNCache; // LdapDNs of non-group members
        protected TimeoutCache nonGroupMemberCache = null; // non-group members, cache to avoid looking at groups
        /**
         * Holds GroupIds only; isMember casts each element to GroupId.
         */
        protected HashSet groupMembers = new HashSet();
        /**
         * Time groupInfo was last fetched from the service; separate from the outer
         * lastRefreshTime, which tracks rebuilding the sets.
         */
        protected long lastUpdateTime = 0;

        /**
         * Force an update of the member cache.
         */
        void forceUpdate() throws RemoteException {
            lastUpdateTime = 0;
            update();
        }

        /**
         * Updates the member cache.
         */
        void update()
            throws NoSuchObjectException, RemoteException
        {
            long currentTime = System.currentTimeMillis();

            // With timeoutMillis 60000 and lastUpdateTime 100000, calls up to time 160000 reuse
            // the snapshot and one at 160001 fetches a new one.
            if (currentTime > lastUpdateTime + timeoutMillis) {
                try {
                    groupInfo = cachingUserServer.getUserService().getGroup(groupId);
                }
                catch (FinderException e) {
                    // A missing group is dropped from the server cache and reported as
                    // NoSuchObjectException, a RemoteException subtype, so the calling method's
                    // RemoteException handler runs as well.
                    uninitialize();
                    throw new NoSuchObjectException("Group object " + groupId + " seems to have been " +
                                                    " removed: " + e);
                }

                lastUpdateTime = currentTime;

                // force refresh of cache
                lastRefreshTime = 0;
            }

            // Runs whether or not a fetch happened, so a write that zeroed lastRefreshTime is seen
            // on the next read even inside the fetch timeout.
            refresh(currentTime);
        }

        /**
         * Refreshes the member cache.
         */
        void refresh() {
            refresh(System.currentTimeMillis());
        }

        /**
         * Refreshes the member cache.
         */
        void refresh(long currentTime) {
            // Rebuilds only after the timeout or after lastRefreshTime was zeroed; groupMembers is
            // cleared and refilled in place rather than replaced.
            if (currentTime > lastRefreshTime + timeoutMillis) {
                groupMembers.clear();

                // reuse the existing sets if we already have them

                if (nonGroupMembers == null) {
                    nonGroupMembers = new HashSet();
                    nonGroupLdapDNCache = new HashMap();
                }
                else {
                    nonGroupMembers.clear();
                    nonGroupLdapDNCache.clear();
                }


                // Both sets are filled from the current snapshot, and duplicate entries in the
                // arrays collapse into one.
                groupMembers.addAll(Arrays.asList(groupInfo.groupMembers()));
                nonGroupMembers.addAll(Arrays.asList(groupInfo.nonGroupMembers()));

                lastRefreshTime = currentTime;
            }
        }

        /**
         * Combines direct group members and non-group members in one iterator. Non-group entries
         * stored as LdapDN are turned into the matching user's UserId through the login name, so
         * callers see user ids for LDAP users; other ids are added unchanged. Each LDAP entry
         * costs two lookups per call, and a failed DN lookup comes out as a RemoteException
         * carrying only the message.
         */
        Iterator members() throws RemoteException {
            update();

            SerializableIterator membersIter = new SerializableIterator(groupMembers.iterator());

            Set otherMembers = nonGroupMembers;
            if (otherMembers == null) {
                otherMembers = nonGroupMembers;
            }
            for (Iterator otherIter = otherMembers.iterator(); otherIter.hasNext();) {
                PrincipalId id = (PrincipalId)otherIter.next();
                if (id instanceof LdapDN) {
                    try {
                        // if we have a LDAP user as part of the caching then we return the userId instead of the LDAP DN
                        String loginName = cachingUserServer.getUserService().getLoginNameByDistinguishedName (id.getPrincipalIdString());
                        CachingUser user = (CachingUser) cachingUserServer.getUserByLoginName(loginName);
                        id = user.getUserId();
                    }
                    catch (FinderException e) {
                       throw new RemoteException(e.getMessage());
                    }
                }
                membersIter.addElement(id);
            }

            return membersIter;
        }

        /**
         * Returns only the direct member GroupIds, not nested ones.
         */
        Iterator groupMembers() throws RemoteException {
            update();
            // protection against concurrent changes, might threw a ConcurrentModificationException
            return new SafeIterator (groupMembers.iterator());
        }

        /**
         * Searches member groups depth first, and each nested call runs that group's own update
         * under that group's lock. A member group missing from the server is logged and skipped
         * rather than failing the check. The recursion keeps no visited set; checkMemberForLoops
         * keeps cycles out when members are added.
         */
        boolean isMember(PrincipalId member) throws RemoteException {
            update();

            if (isDirectMemberInternal(member)) {
                return true;
            }

            for (Iterator iter = groupMembers.iterator(); iter.hasNext();) {
                // Shadows the outer groupId; here it is the member group being searched.
                GroupId groupId = (GroupId)iter.next();

                Group group;
                try {
                    group = cachingUserServer.findGroup(groupId);

                    if (group.isMember(member)) {
                        return true;
                    }
                }
                catch (FinderException e) {
                    logger.logp(Level.WARNING, CLASS, "isMember",
                                "found non-existing group: " + groupId.getPrincipalIdString());
                }
            }

            return false;
        }

        boolean isDirectMember(PrincipalId member) throws RemoteException {
            update();

            return isDirectMemberInternal(member);
        }

        protected boolean isDirectMemberInternal(PrincipalId member) throws RemoteException {
            // The all-principals group contains everyone, so this holds even for a null member.
            if (groupId instanceof AllPrincipalsId) {
                return true;
            }

            if (member == null) {
                return false;
            }

            // Groups are matched only against the group set, never against non-group entries.
            if (member instanceof GroupId) {
                if (groupMembers.contains(member)) { // LdapGroup not supported
                    return true;
                }
                return false;
            }

            // if the member is a user then we have to check both LDAP DN and user id
            CachingUser user = null;
            try {
                // Any member that is not a group is treated as a UserId here; the cached user
                // tells whether a DN must be checked too.
                user = (CachingUser)cachingUserServer.getUserByUserId((UserId)member);
            }
            catch (CreateException e) {
                throw new RemoteException("Error accessing user: " + member, e);
            }

            // The id is tried as stored first, because LDAP users may instead be listed by their
            // DN.
            boolean isMember = nonGroupMembers.contains(member);

            if (!isMember && user.isLdapUser()) {
                // DNs are cached per user id until the next rebuild clears the map, so repeated
                // checks for one LDAP user cost one service lookup per rebuild.
                PrincipalId ldapDN = (PrincipalId)nonGroupLdapDNCache.get(member);
                if (ldapDN == null) {
                    try {
                        String loginName = user.getLoginName();
                        String dn = cachingUserServer.getUserService().getDistinguishedNameByLoginName(loginName);
                        ldapDN = new LdapDN(dn);
                        nonGroupLdapDNCache.put(member, ldapDN);
                    }
                    catch (FinderException e) {
                        throw new RemoteException("Error looking up dn for: " + member, e);
                    }
                }
                isMember = nonGroupMembers.contains(ldapDN);
            }

            return isMember;
        }

        /**
         * Counts direct non-group entries after an update; members of nested groups are not
         * included.
         */
        int numberOfNonGroupMembers() throws RemoteException {
            update();
            return nonGroupMembers.size();
        }
    }
}
