package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJBObject;

/**
 * <p>
 * Represents a Group of Users administered by UserServer.
 * </p>
 * 
 * <p>
 * A Group has some global properties such as a name and owners. These properties should
 * be managed with regards to the security of a user management application. The
 * <code>getName()</code> method does not require authorization and might thus be used
 * for web applications.
 * </p>
 * 
 * <p>
 * <b>Access to a Group is regarded as sensitive</b> and should be done with an active
 * session as Caller object.
 * </p>
 */
@PublicApi
public interface Group extends EJBObject
{
    /**
     * Get the unique id of this group.
     */
    GroupId getGroupId() throws RemoteException;

    /**
     * Get the name of this group.
     */
    String getName() throws RemoteException;

    /**
     * Sets the name of this group. If the caller is not as the owner(s) to the group
     * PermissionDeniedException is thrown.
     * 
     * @param name a new name of the group.
     * @param caller requires an active session since this method is secured
     * @throws PermissionDeniedException if caller is not as owner to group.
     * @throws InvalidSessionKeyException if caller is not logged in or its session is not
     * valid
     * @see #getName
     */
    void setName(String name, Caller caller) throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Time in milliseconds since epoch when the group was created.
     */
    long getCreationTime() throws RemoteException;

    /**
     * Get the id of the first owner of this group or null if it is an empty group. The
     * first owner is always the first owner added to this group (if it is never removed)
     * and may thus change over time.
     */
    PrincipalId getFirstOwnerId() throws RemoteException;

    /**
     * Iterate over the members of this group.
     * 
     * @return an iterator over all the members of the group. Note that this iterator is a
     * snapshot of the current group. It is made to work optimistically with concurrent
     * modifications of the group.
     */
    Iterator<PrincipalId> members() throws RemoteException;

    /**
     * Iterate over a snapshot of the group id's of all the groups that are direct members
     * of this group. Note that this set <strong>do not</strong> contain any users directly
     * but possibly their groups. The returned iterator will thus have no elements if this
     * group was empty.
     */
    Iterator<PrincipalId> groupMembers() throws RemoteException;

    /**
     * Checks whether a user or subgroup is a member of this group.
     * 
     * @param principalId the user or group to test.
     * @return true if principal with PrincipalId is a member of this group, false
     * otherwise.
     */
    boolean isMember(PrincipalId principalId) throws RemoteException;

    /**
     * Checks if a user or subgroup is a direct member of this group.
     * 
     * @param principalId the user or group to check.
     */
    boolean isDirectMember(PrincipalId principalId) throws RemoteException;

    /**
     * Adds a user or group as a member of this group.
     * 
     * @param principalId the user or group to add as member to this group.
     * @param caller the caller of this operation.
     * @return true if this is the first member of this group.
     * @throws PermissionDeniedException if caller have insufficient permissions
     * @throws InvalidSessionKeyException if caller is not logged in or his session has
     * expired
     */
    boolean addMember(PrincipalId principalId, Caller caller) throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Add a sequence of users or groups as members to this group.
     * 
     * @param memberIds the users or groups to add to this group. Each id in the list must
     * be UserId or GroupId instances.
     */
    void addMembers(Set<PrincipalId> memberIds, Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException;

    /**
     * Removes a user or group as a member of this group. Removing a group to a member of
     * this group requires the flag <code>Flags.RECURSIVE_GROUP</code>, even if to remove
     * an empty group.
     * 
     * @param userId the user or group to remove as member from this group.
     * @param caller the caller of this operation.
     * @return true if this just removed the last member of this group.
     * @throws PermissionDeniedException if caller have insufficient permissions, or if
     * trying to remove an active owner or direct subgroup to this group.
     * @throws InvalidSessionKeyException if caller is not logged in or his session has
     * expired
     */
    boolean removeMember(PrincipalId userId, Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException;

    /**
     * Removes a number of member users or groups from this group.
     * 
     * @param memberIds the set of members to remove from this group.
     * @param caller the caller of this operation
     * @throws PermissionDeniedException if caller have insufficient permissions, of if
     * trying to remove an active direct subgroup to this group.
     * @throws InvalidSessionKeyException if caller is not logged in or his session has
     * expired
     */
    void removeMembers(Set<PrincipalId> memberIds, Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException;

    /**
     * Count the number of users that is a member of this group, but counting users in
     * subgroups once. The latter means that if user a is a member of both sub group 1 and
     * 2 it will only be counted once.
     */
    int numberOfNonGroupMembers() throws RemoteException;

    /**
     * Iterate over all principals owning this group. An owner is a user or group that is
     * fully responsible for this group and should be capable of taking any action on the
     * group including dismissing existing owners.
     */
    Iterator<PrincipalId> owners() throws RemoteException;

    /**
     * Check if a user or group is an owner of this group.
     * 
     * @param ownerId a UserId or GroupId instance.
     * @return true if <code>ownerId</code> is among the owners of this group.
     */
    boolean isOwner(PrincipalId ownerId) throws RemoteException;

    /**
     * Add <code>ownerId</code> to the set of owners of this group. Adding a new owner
     * requires the instruction of at least one current owner of the group.
     * 
     * @param ownerId the new owner of the group.
     * @param caller the caller performing this operation on behalf of himself or his
     * group.
     * @return true if <code>ownerId</code> was not already an owner of this group.
     * @throws PermissionDeniedException if caller have insufficient permissions, or if
     * trying to add an owner that is not a direct member of this group.
     * @throws InvalidSessionKeyException if caller is not logged in or his session has
     * expired
     */
    boolean addOwner(PrincipalId ownerId, Caller caller) throws RemoteException,
            PermissionDeniedException, InvalidSessionKeyException;

    /**
     * Remove a user or group from owning this group. Removing the last owner of a group
     * is not allowed and cannot be done by the group-remove flag.
     * 
     * @param ownerId the id of the owner to remove from being a fully responsible owner of
     * this group.
     * @param caller the caller performing this operation.
     * @return true if user <code>ownerId</code> was an owner of this group.
     * @throws PermissionDeniedException if caller have insufficient permissions, or if
     * trying to remove the last owner of a group.
     * @throws InvalidSessionKeyException if caller is not logged in or his session has
     * expired
     */
    boolean removeOwner(PrincipalId ownerId, Caller caller)
            throws RemoteException, PermissionDeniedException,
            InvalidSessionKeyException;
}
