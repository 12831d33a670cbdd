/*
 * Presents one group, stored behind UserService, as a Group whose reads come from a locally held
 * GroupInfo record that is refetched only after timeoutMillis has passed. Reads go through the
 * inner MemberCache, which refetches a stale record and rebuilds its member sets from it. Writes
 * send the change to the service, keep the record it returns and zero lastRefreshTime so the next
 * read rebuilds the sets. A RemoteException evicts the group from the server's cache and zeroes
 * the timeout. Membership tests recurse into nested groups found through the server, and additions
 * are checked against making a group its own member, directly or through nesting.
 */
package com.dorvavia.user.service2server;

import com.dorvavia.ejb.user.LdapDN;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.user.server.AllPrincipalsId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.User;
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
 * Methods that read or change the record are synchronized on the instance; addMember and
 * addMembers take the class lock first.
 */
public class CachingGroup implements Group {

	protected static final String CLASS = CachingGroup.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	// Injected objects
	protected final UserService userService;
	protected final ServiceUserServer userServer;

	// Group invariants
	protected final GroupId groupId;

	/**
	 * Latest record for this group; replaced by each refetch in MemberCache.update and by the
	 * record each successful change returns.
	 */
	protected GroupInfo groupInfo;
	/**
	 * Age limit shared by the name, the record and the member sets; uninitialize sets it to 0, so
	 * every later read refetches unless it falls in the same millisecond as the last fetch.
	 */
	protected long timeoutMillis;
	protected int maxNumberOfNonGroupMembersToCache;

	protected String name;
	protected long nameLastUpdateTime;
	/**
	 * Time the member sets were last rebuilt; 0 makes the next read rebuild them from groupInfo
	 * without refetching the record.
	 */
	protected long lastRefreshTime;

	protected MemberCache memberCache;

	/**
	 * Throws IllegalArgumentException on a null record before any field is set; groupId is read
	 * once from the first record and never changes. All timestamps start at 0, so the first read
	 * fetches the record and builds the member sets.
	 */
	public CachingGroup(
		UserService userService,
		ServiceUserServer userServer,
		GroupInfo groupInfo,
		long timeoutMillis,
		int maxNumberOfNonGroupMembersToCache) throws RemoteException {

		if(logger.isLoggable(Level.FINER)) {
			String methodName = "CachingGroup";
			logger.entering(CLASS, methodName,
							new Object[]{userServer, groupInfo,
										 new Long(timeoutMillis),
										 new Integer(maxNumberOfNonGroupMembersToCache)});

		}

		try {
			if(groupInfo == null) {
				throw new IllegalArgumentException("null group");
			}

			this.userServer = userServer;
			this.userService = userService;
			this.groupInfo = groupInfo;
			this.groupId = groupInfo.getGroupId();
			this.timeoutMillis = timeoutMillis;
			this.maxNumberOfNonGroupMembersToCache =
				maxNumberOfNonGroupMembersToCache;

			name = null;
			nameLastUpdateTime = 0;
			lastRefreshTime = 0;
			memberCache = new MemberCache();
		} finally {
			logger.exiting(CLASS, "CachingGroup");
		}
	}


	/**
	 * Ignores the timeout: the name and the record are fetched and the member sets rebuilt at
	 * once.
	 */
	public synchronized void forceRefresh() throws RemoteException {
		String methodName = "forceRefresh";
		logger.entering(CLASS, methodName);

		try {
			memberCache.forceUpdate();
		} finally {
			logger.exiting(CLASS, methodName);
		}
	}

	/**
	 * Refetches the name only when the cached one is older than timeoutMillis; with timeoutMillis
	 * 1000 and a fetch at 5000, calls up to 6000 reuse it and the first later call refetches.
	 */
	protected String getNameAttribute() throws RemoteException {
		long currentTime = System.currentTimeMillis();
		if(currentTime > nameLastUpdateTime + timeoutMillis) {
			name = groupInfo.getName();
			nameLastUpdateTime = currentTime;
		}
		return name;
	}

	/**
	 * Evicts this instance from the server cache; with the timeout at 0, any reference still held
	 * refetches on each call made in a later millisecond.
	 */
	protected void uninitialize() {
		userServer.removeFromCache(groupId);
		timeoutMillis = 0;
		nameLastUpdateTime = 0;
	}

	// -- Group --

	/** @see Group */
	public GroupId getGroupId() throws RemoteException {
		logger.entering(CLASS, "getGroupId");
		try {
			return groupId;
		}
		finally {
			logger.exiting(CLASS, "getGroupId");
		}
	}

	/** @see Group */
	synchronized public String getName() throws RemoteException {
		logger.entering(CLASS, "getName");
		try {
			// update() runs first so the name comes from a record no older than timeoutMillis.
			memberCache.update();
			return groupInfo.getName();
		}
		finally {
			logger.exiting(CLASS, "getName");
		}
	}

	/** @see Group */
	public synchronized void setName(String name, Caller caller)
		throws RemoteException, PermissionDeniedException,
		InvalidSessionKeyException {

		if(logger.isLoggable(Level.FINER)) {
			String methodName = "setName";
			logger.entering(CLASS, methodName, new Object[]{name, caller});
		}

		try {
			// The service returns the renamed record; zeroing lastRefreshTime makes the next read
			// rebuild the member sets from it.
			groupInfo = userService.setGroupName(groupId, name, caller);
			lastRefreshTime = 0;
		}
		catch(RemoteException e) {
			// A RemoteException evicts the group, while a FinderException below is rethrown as a
			// RemoteException without evicting it.
			uninitialize();
			throw e;
		} catch (FinderException e) {
			throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
		}
		finally {
			logger.exiting(CLASS, "setName");
		}
	}

	/** @see Group */
	public synchronized long getCreationTime() throws RemoteException {
		logger.entering(CLASS, "getCreationTime");
		try {
			memberCache.update();
			return groupInfo.getCreationTime();
		}
		catch(RemoteException e) {
			uninitialize();
			throw e;
		} finally {
			logger.exiting(CLASS, "getCreationTime");
		}
	}

	/** @see Group */
	public synchronized PrincipalId getFirstOwnerId() throws RemoteException {
		logger.entering(CLASS, "getFirstOwnerId");
		try {
			memberCache.update();
			return groupInfo.getFirstOwnerId();
		}
		catch(RemoteException e) {
			uninitialize();
			throw e;
		} finally {
			logger.exiting(CLASS, "getFirstOwnerId");
		}
	}

	/** @see Group */
	public synchronized Iterator members() throws RemoteException {
		logger.entering(CLASS, "members");
		try {
			return memberCache.members();
		} catch(RemoteException e) {
			uninitialize();
			throw e;
		} finally {
			logger.exiting(CLASS, "members");
		}

	}

	/** @see Group */
	public synchronized Iterator groupMembers() throws RemoteException {
		logger.entering(CLASS, "groupMembers");
		try {
			return memberCache.groupMembers();
		} catch(RemoteException e) {
			uninitialize();
			throw e;
		} finally {
			logger.exiting(CLASS, "groupMembers");
		}
	}

	/** @see Group */
	public synchronized boolean isMember(PrincipalId member)
		throws RemoteException {

		logger.entering(CLASS, "isMember", member);
		try {
			return memberCache.isMember(member);
		} catch(RemoteException e) {
			uninitialize();
			throw e;
		} finally {
			logger.exiting(CLASS, "isMember");
		}
	}

	/** @see Group */
	synchronized public boolean isDirectMember(PrincipalId member)
		throws RemoteException {

		logger.entering(CLASS, "isDirectMember", member);
		try {
			return memberCache.isDirectMember(member);
		} catch(RemoteException e) {
			uninitialize();
			throw e;
		} finally {
			logger.exiting(CLASS, "isDirectMember");
		}
	}

	/** @see Group */
	public boolean addMember(PrincipalId member, Caller caller)
		throws RemoteException, PermissionDeniedException,
			   InvalidSessionKeyException {

		if(logger.isLoggable(Level.FINER)) {
			String methodName = "addMember";
			logger.entering(CLASS, methodName, new Object[]{member, caller});
		}

		try {

			if(member == null) {
				throw new IllegalArgumentException("null member argument");
			}

			// Checked before the remote call so that a rejected member leaves the group unchanged.
			// One check and addition runs at a time, and this group's lock is taken only after the
			// check, since the member group's isMember takes the member's lock.
			synchronized(CachingGroup.class) {
				checkMemberForLoops(member);

				synchronized(this) {
					GroupInfo newGroup =
						userService.addGroupMember(groupId, member, caller);
					// A null reply from the service is reported as false and the cached record is
					// kept.
					boolean result = false;
					if(newGroup != null) {
						groupInfo = newGroup;
						result = true;
						lastRefreshTime = 0;
					}

					return result;
				}
			}
		} catch(RemoteException e) {
			uninitialize();
			throw e;
		} catch (FinderException e) {
			throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
		} finally {
			logger.exiting(CLASS, "addMember");
		}
	}

	/** @see Group */
	public void addMembers(Set members, Caller caller)
		throws RemoteException, PermissionDeniedException,
			   InvalidSessionKeyException {
		if(logger.isLoggable(Level.FINER)) {
			String methodName = "addMembers";
			logger.entering(CLASS, methodName, new Object[]{members, caller});
		}

		try {
			if(members == null) {
				throw new IllegalArgumentException("null members argument");
			}

			// Every element is type-checked and loop-checked before the single remote call, so one
			// bad element adds nothing. Checks and additions are ordered as in addMember.
			synchronized(CachingGroup.class) {
				// Sized from the set before iterating, so every slot is filled in iteration order;
				// an empty set sends a zero-length array.
				PrincipalId[] memberIds = new PrincipalId[members.size()];
				int i=0;
				for(Iterator iter = members.iterator(); iter.hasNext(); ) {
					Object id = iter.next();
					if(!(id instanceof PrincipalId)) {
						throw new IllegalArgumentException("non PrincipalId member");
					}
					checkMemberForLoops((PrincipalId)id);
					memberIds[i] = (PrincipalId)id;
					i = i + 1;
				}


				synchronized(this) {
					GroupInfo newGroup = userService.addGroupMembers(groupId,
													   memberIds, caller);
					// Nothing is returned here; a null reply just keeps the cached record.
					if(newGroup != null) {
						groupInfo = newGroup;
						lastRefreshTime = 0;
					}
				}
			}
		} catch(RemoteException e) {
				uninitialize();
				throw e;
		} catch(FinderException e) {
			throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
		} finally {
			logger.exiting(CLASS, "addMembers");
		}

	}

	/** @see Group */
	synchronized public boolean removeMember(PrincipalId member, Caller caller)
		throws RemoteException, PermissionDeniedException,
			   InvalidSessionKeyException {
		if(logger.isLoggable(Level.FINER)) {
			String methodName = "removeMember";
			logger.entering(CLASS, methodName, new Object[] {member, caller});
		}

		try {
			GroupInfo newGroup =
				userService.removeGroupMember(groupId, member, caller);
			boolean result = false;
			if(newGroup != null) {
				groupInfo = newGroup;
				result = true;
				lastRefreshTime = 0;
			}
			return result;
		}
		catch(RemoteException e) {
			uninitialize();
			throw e;
		} catch (FinderException e) {
			throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
		}
		finally {
			logger.exiting(CLASS, "removeMember");
		}
	}

	/** @see Group */
	synchronized public void removeMembers(Set members, Caller caller)
		throws RemoteException, PermissionDeniedException,
			   InvalidSessionKeyException {

		if(logger.isLoggable(Level.FINER)) {
			String methodName = "removeMembers";
			logger.entering(CLASS, methodName, new Object[]{members, caller});
		}

		try {
			// Elements are not checked first as in addMembers: a null set throws
			// NullPointerException and a non-PrincipalId element makes toArray throw
			// ArrayStoreException, both before the remote call.
			GroupInfo newGroup =
				userService.removeGroupMembers
				(groupId,
				 (PrincipalId[])members.toArray(new PrincipalId[members.size()]),
				 caller);
			if(newGroup != null) {
				groupInfo = newGroup;
				lastRefreshTime = 0;
			}
		}
		catch(RemoteException e) {
			uninitialize();
			throw e;
		} catch(FinderException e) {
			throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
		}
		finally {
			logger.exiting(CLASS, "removeMembers");
		}
	}

	/** @see Group */
	public synchronized int numberOfNonGroupMembers()
		throws RemoteException {

		logger.entering(CLASS, "numberOfNonGroupMembers");
		try {
			return memberCache.numberOfNonGroupMembers();
		} catch(RemoteException e) {
			uninitialize();
			throw e;
		} finally {
			logger.exiting(CLASS, "numberOfNonGroupMembers");
		}
	}

	/** @see Group */
	public synchronized Iterator owners() throws RemoteException {
		logger.entering(CLASS, "owners");
		try {
			memberCache.update();
			// Owners are read from the cached record, so an owner change made by another path
			// shows only after the next refetch.
			return Arrays.asList(groupInfo.owners()).iterator();
		} catch(RemoteException e) {
			uninitialize();
			throw e;
		} finally {
			logger.exiting(CLASS, "owners");
		}

	}

	/** @see Group */
	synchronized public boolean isOwner(PrincipalId principal)
		throws RemoteException {
		logger.entering(CLASS, "isOwner", principal);
		try {
			// Asks the service on every call instead of reading the cached record.
			return userService.isGroupOwner(groupId, principal);
		}
		catch(RemoteException e) {
			uninitialize();
			throw e;
		} catch (FinderException e) {
			throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
		} finally {
			logger.exiting(CLASS, "isOwner");
		}
	}

	/** @see Group */
	synchronized public boolean addOwner(PrincipalId owner, Caller caller)
		throws RemoteException, PermissionDeniedException,
		InvalidSessionKeyException {

		if(logger.isLoggable(Level.FINER)) {
			String methodName = "addOwner";
			logger.entering(CLASS, methodName, new Object[]{owner, caller});
		}

		try
			{
				GroupInfo newGroup = userService.addGroupOwner(groupId,
															   owner,
															   caller);

				boolean result = false;
				if(newGroup != null) {
					groupInfo = newGroup;
					result = true;
					lastRefreshTime = 0;
				}
				return result;
			}
		catch(RemoteException e) {
			uninitialize();
			throw e;
		} catch (FinderException e) {
			throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
		} finally {
			logger.exiting(CLASS, "addOwner");
		}
	}

	/** @see Group */
	synchronized public boolean removeOwner(PrincipalId owner, Caller caller)
		throws RemoteException, PermissionDeniedException,
			   InvalidSessionKeyException {

		if(logger.isLoggable(Level.FINER)) {
			String methodName = "removeOwner";
			logger.entering(CLASS, methodName, new Object[]{owner, caller});
		}

		try {
			GroupInfo newGroup =
				userService.removeGroupOwner(groupId, owner, caller);
			boolean result = false;
			if(newGroup != null) {
				groupInfo = newGroup;
				result = true;
				lastRefreshTime = 0;
			}
			return result;
		}
		catch(RemoteException e) {
			uninitialize();
			throw e;
		} catch (FinderException e) {
			throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
		} finally {
			logger.exiting(CLASS, "removeOwner");
		}
	}

	/** @see Group */
	public EJBHome getEJBHome() throws RemoteException {
		logger.entering(CLASS, "getEJBHome");
		try {
			throw new UnsupportedOperationException("No supported any more");
		}
		finally {
			logger.exiting(CLASS, "getEJBHome");
		}
	}

	/** @see Group */
	public Handle getHandle() throws RemoteException {
		logger.entering(CLASS, "getHandle");
		try {
			throw new UnsupportedOperationException("No supported any more");
		}
		finally {
			logger.exiting(CLASS, "getHandle");
		}
	}

	/** @see Group */
	public Object getPrimaryKey() throws RemoteException {
		logger.entering(CLASS, "getPrimaryKey");
		try {
			return groupId;
		}
		finally {
			logger.exiting(CLASS, "getPrimaryKey");
		}
	}

	/** @see Group */
	public boolean isIdentical(EJBObject x) throws RemoteException {
		logger.entering(CLASS, "isIdentical", x);
		try {
			throw new UnsupportedOperationException("No supported any more");
		} finally {
			logger.exiting(CLASS, "isIdentical");
		}
	}

	/** @see Group */
	public synchronized void remove() throws RemoteException, RemoveException {
		logger.entering(CLASS, "remove");
		try {
			// The group is removed on the server before this instance is evicted; if the removal
			// throws, uninitialize does not run.
			userServer.removeGroup(groupId);
			uninitialize();
		} catch (FinderException e) {
			throw new RemoteException("Group corrupt " + groupId + " (not found)", e);
		} finally {
			logger.exiting(CLASS, "remove");
		}
	}

	/**
	 * Only group members can form a loop, so other ids pass unchecked. Adding the group to itself
	 * is denied; otherwise the candidate is asked whether this group is already inside it,
	 * directly or through nesting. Example: if A contains B, B.addMember(A) asks A.isMember(B),
	 * which is true, so the addition is denied. A candidate group the server cannot find is not
	 * rejected here, because the FinderException is caught and dropped.
	 */
	protected void checkMemberForLoops(PrincipalId memberId)
		throws PermissionDeniedException, RemoteException {

		if(memberId instanceof GroupId) {
			try {
				GroupId memberGroupId = (GroupId)memberId;
				if(memberGroupId.equals(groupId)) {
					throw new PermissionDeniedException
						("can't add " + groupId.getPrincipalIdString() +
						 " as a member to iself");
				}

				Group member = userServer.findGroup(memberGroupId);
				if(member.isMember(groupId)) {
					throw new PermissionDeniedException
						("adding " + memberId.getPrincipalIdString() +
						 " as member to " + groupId.getPrincipalIdString() +
						 " would create a loop");
				}
			} catch(FinderException e) {
			}
		}
	}

	/**
	 * Holds the member sets built from groupInfo and the timestamp that decides when to refetch;
	 * it reads and writes the outer fields directly and is called only from the outer class's
	 * synchronized methods.
	 */
	class MemberCache
	{
		/**
		 * Null until the first rebuild, which also creates nonGroupLdapDNCache; both are cleared
		 * on each later rebuild.
		 */
		protected HashSet nonGroupMembers = null;
		/**
		 * Maps a user id to its LDAP distinguished name, filled on demand by
		 * isDirectMemberInternal.
		 */
		protected HashMap nonGroupLdapDNCache;
		protected TimeoutCache nonGroupMemberCache = null;
		protected HashSet groupMembers = new HashSet();
		/**
		 * Time groupInfo was last fetched; the outer lastRefreshTime tracks the member sets
		 * separately.
		 */
		protected long lastUpdateTime = 0;

		/**
		 * Zeroing both timestamps bypasses the timeout: the name is refetched at once, then update
		 * refetches the record and, since that zeroes lastRefreshTime, rebuilds the sets.
		 */
		void forceUpdate() throws RemoteException {
			nameLastUpdateTime = 0;
			// force name update
			getNameAttribute();
			lastUpdateTime = 0;
			update();
		}


		/**
		 * A stale record is refetched first, and zeroing lastRefreshTime then makes the refresh
		 * call below rebuild the sets from the new record within the same call. If the service no
		 * longer finds the group, the instance is evicted and NoSuchObjectException is thrown.
		 */
		void update()
			throws NoSuchObjectException, RemoteException {

			long currentTime = System.currentTimeMillis();

			// Update group object?
			if(currentTime > lastUpdateTime + timeoutMillis) {
				try {
					groupInfo = userService.getGroup(groupId);
				} catch(FinderException e) {
					uninitialize();
					throw new NoSuchObjectException
						("Group object " + groupId + " seems to have been " +
						 " removed: " + e);
				}

				lastUpdateTime = currentTime;
				lastRefreshTime = 0;
			}

			refresh(currentTime);
		}

		void refresh() {
			refresh(System.currentTimeMillis());
		}


		/**
		 * Rebuilds both sets from groupInfo when they are older than timeoutMillis, clearing the
		 * DN cache with them so no cached name outlives the record it was checked against.
		 */
		void refresh(long currentTime) {

			// Refresh member sets?
			if(currentTime > lastRefreshTime + timeoutMillis) {
				groupMembers.clear();

				if(nonGroupMembers == null) {
					nonGroupMembers = new HashSet();
					nonGroupLdapDNCache = new HashMap();
				} else {
					nonGroupMembers.clear();
					nonGroupLdapDNCache.clear();
				}

				groupMembers
					.addAll(Arrays.asList(groupInfo.groupMembers()));

				nonGroupMembers
					.addAll(Arrays.asList(groupInfo.nonGroupMembers()));

				lastRefreshTime = currentTime;
			}
		}

		/**
		 * Nested group ids come first, then the other members. Each LdapDN entry is turned into
		 * its user id by looking up the login name and then the user, which costs remote calls per
		 * entry on every call. A failed lookup ends the whole listing with a RemoteException that
		 * carries only the message.
		 */
		Iterator members() throws RemoteException {
			update();

			SerializableIterator membersIter =
				new SerializableIterator
				(groupMembers.iterator());

			Set otherMembers = nonGroupMembers;
			otherMembers = nonGroupMembers;

			Iterator otherIter = otherMembers.iterator();
				while(otherIter.hasNext()) {

					PrincipalId id = (PrincipalId)otherIter.next();

					if(id instanceof LdapDN) {
						try {
							String loginName = userService.getLoginNameByDistinguishedName(id.getPrincipalIdString());

							User user = userServer.getUserByLoginName(loginName);
							id = user.getUserId();
						} catch(FinderException e) {
							throw new RemoteException(e.getMessage());
						}
					}

					membersIter.addElement(id);
				}

			return membersIter;
		}

		Iterator groupMembers() throws RemoteException {
			update();
			return new SafeIterator(groupMembers.iterator());
		}

		// PrincipalId members may be nested groups
		boolean isMember(PrincipalId member)
			throws RemoteException {

			update();

			if(isDirectMemberInternal(member)) {
				return true;
			}

			// When the member is not a direct one, each nested group is asked in turn, and its
			// isMember runs its own update and recursion, so the search goes depth-first through
			// all levels and stops at the first hit. The loop variable shadows the outer groupId,
			// so the warning names the missing nested group, which is skipped.
			Iterator iter = groupMembers.iterator();
			while(iter.hasNext()) {
				GroupId groupId = (GroupId)iter.next();
				try {
					Group group = userServer.findGroup(groupId);
					if (group.isMember(member)) {
						return true;
					}
				} catch (FinderException e) {
					logger.logp(Level.WARNING, CLASS, "isMember", "found non-existing group: " + groupId.getPrincipalIdString());
				}
			}

			return false;
		}

		boolean isDirectMember(PrincipalId member) throws RemoteException {

			update();

			return isDirectMemberInternal(member);
		}

		/**
		 * An AllPrincipalsId group counts every principal, null included, as a member. Group ids
		 * match only against the nested-group set.
		 */
		protected boolean isDirectMemberInternal(PrincipalId member) throws RemoteException {
			if(groupId instanceof AllPrincipalsId) {
				return true;
			}

			if(member == null) {
				return false;
			}

			if(member instanceof GroupId) {
				if(groupMembers.contains(member)) {
					return true;
				} else {
					return false;
				}
			}

			// Any other member is looked up as a user, and a CreateException from that lookup is
			// rethrown as a RemoteException.
			User user = null;
			try {
				user = userServer.getUserByUserId((UserId) member);
			} catch (CreateException e) {
				throw new RemoteException("Error accessing user: " + member, e);
			}

			boolean isMember = nonGroupMembers.contains(member);
			// A user not listed by id may be listed by its LDAP distinguished name. That name is
			// found from the login name once and cached per user id until the next rebuild clears
			// the cache.
			if(!isMember && user.isLdapUser()) {
				PrincipalId ldapDN = (PrincipalId) nonGroupLdapDNCache.get(member);

				if (ldapDN == null) {
					try {
						String loginName = user.getLoginName();
						String dn = userService.getDistinguishedNameByLoginName(loginName);
						ldapDN = new LdapDN(dn);

						nonGroupLdapDNCache.put(member, ldapDN);
					} catch (FinderException e) {
						throw new RemoteException("Error looking up dn for: " + member, e);
					}
				}

				isMember = nonGroupMembers.contains(ldapDN);
			}

			return isMember;
		}

		/**
		 * Counts the entries as listed in the record, LdapDN entries included, without resolving
		 * them to users.
		 */
		int numberOfNonGroupMembers()
			throws RemoteException {

			update();
			return nonGroupMembers.size();
		}
	}
}
