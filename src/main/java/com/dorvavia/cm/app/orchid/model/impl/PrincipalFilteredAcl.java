/*
 * Wraps an Acl so that entries() yields only the entries whose principal is the given user, one of
 * the user's groups, or the all-principals id. Every other call is passed straight to the wrapped
 * Acl. The constructor asks the user server for the user's groups once, so membership is fixed
 * when the object is built and later group changes are not seen. entries() filters the wrapped
 * Acl's current entries afresh on each call.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.AllPrincipalsId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public class PrincipalFilteredAcl implements Acl {

	/**
	 * All the methods of this class just calls the corresponding methods on this variable, 
	 * except entries().
	 */
	private final Acl aclDelegate;
	
	/**
	 * All entries of aclDelegate will be filtered by this principal.
	 */
	private final PrincipalId userPrincipal;
	
	/**
	 * userPrincipal's groups.
	 */
	private Set<GroupId> groups;
	
	/**
	 * This makes a remote call, and a RemoteException from findGroupsByMember propagates out, so
	 * no instance is created when the group lookup fails.
	 */
	public PrincipalFilteredAcl(Acl aclToFilter, PrincipalId userPrincipal, UserServer userServer) throws RemoteException {
		aclDelegate = aclToFilter;
		this.userPrincipal = userPrincipal;
		GroupId[] userGroups = userServer.findGroupsByMember(userPrincipal);
		// Copying into a HashSet gives entries() a constant-time membership test and collapses
		// duplicate group ids.
		groups = new HashSet<GroupId>(Arrays.asList(userGroups));
		// Adding the all-principals id lets entries granted to everyone pass the filter, whether
		// or not findGroupsByMember returns that id.
		groups.add(AllPrincipalsId.ALL_PRINCIPALS_ID);
	}
	
	public boolean addEntry(AclEntry entry, Caller session)
			throws RemoteException, PermissionDeniedException,
			InvalidSessionKeyException {
		return aclDelegate.addEntry(entry,session);
	}

	public boolean addOwner(PrincipalId owner, Caller session)
			throws RemoteException, PermissionDeniedException,
			InvalidSessionKeyException {
		return aclDelegate.addOwner(owner, session);
	}

	/**
	 * This is not filtered, so the answer reflects the full wrapped ACL rather than only the
	 * entries entries() shows.
	 */
	public boolean checkPermission(PrincipalId userId, String save)
			throws RemoteException {
		return aclDelegate.checkPermission(userId, save);
	}

	/**
	 * This method just calls the method with the same name on #aclDelegate,
	 * filters the result, and returns it.
	 */
	public Iterator<AclEntry> entries() throws RemoteException {
		// Matching entries are copied into a new list, so the returned iterator walks a snapshot
		// and removing through it changes only that copy.
		List<AclEntry> aclEntries = new ArrayList<AclEntry>();
		
		Iterator<AclEntry> entries = aclDelegate.entries();
		while( entries.hasNext() ) {
			AclEntry next = entries.next();
			PrincipalId principalId = next.getPrincipalId();
			// A user is kept when it is the user or belongs to the group set. For example, if user
			// u has groups {g1, all-principals} and the entries are for u, g1, g2 and
			// all-principals, then u, g1 and all-principals are kept and g2 is skipped.
			if(!(principalId.equals(userPrincipal) || groups.contains(principalId))) {
				continue;
			}
			aclEntries.add(next);
		}
		return aclEntries.iterator();
	}

	public AclId getAclId() throws RemoteException {
		return aclDelegate.getAclId();
	}

	public long getCreationTime() throws RemoteException {
		return aclDelegate.getCreationTime();
	}

	public EJBHome getEJBHome() throws RemoteException {
		return aclDelegate.getEJBHome();
	}

	/**
	 * This is not filtered, so it can return an entry for a principal that entries() would hide.
	 */
	public AclEntry getEntry(PrincipalId userId) throws RemoteException {
		return aclDelegate.getEntry(userId);
	}

	public PrincipalId getFirstOwnerId() throws RemoteException {
		return aclDelegate.getFirstOwnerId();
	}

	public Handle getHandle() throws RemoteException {
		return aclDelegate.getHandle();
	}

	public String getName() throws RemoteException {
		return aclDelegate.getName();
	}

	public Object getPrimaryKey() throws RemoteException {
		return aclDelegate.getPrimaryKey();
	}

	public boolean isIdentical(EJBObject eo) throws RemoteException {
		return aclDelegate.isIdentical(eo);
	}

	public boolean isOwner(PrincipalId userId) throws RemoteException {
		return aclDelegate.isOwner(userId);
	}

	public Iterator<PrincipalId> owners() throws RemoteException {
		return aclDelegate.owners();
	}

	public void remove() throws RemoteException, RemoveException {
		aclDelegate.remove();
	}

	public boolean removeEntry(PrincipalId eooryRemovedUserId, Caller session)
			throws RemoteException, PermissionDeniedException,
			InvalidSessionKeyException {
		return aclDelegate.removeEntry(eooryRemovedUserId, session);
	}

	public boolean removeOwner(PrincipalId ownerRemovedUserId, Caller session)
			throws RemoteException, PermissionDeniedException,
			InvalidSessionKeyException {
		return aclDelegate.removeOwner(ownerRemovedUserId, session);
	}

	public void setName(String name, Caller session) throws RemoteException,
			PermissionDeniedException, InvalidSessionKeyException {
		aclDelegate.setName(name, session);
	}
}
