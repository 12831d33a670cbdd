/*
 * Declares the remote contract of a user service. On top of the authentication, LDAP and
 * user-search operations it inherits, it adds registration, password handling, user lookup, and
 * management of groups and ACLs. Each group or ACL change takes a Caller, can be refused with
 * PermissionDeniedException or InvalidSessionKeyException, and returns the updated GroupInfo or
 * AclInfo, so a client can refresh its copy from the return value. Groups and ACLs are created for
 * a PrincipalId given as owner and are addressed afterwards by GroupId or AclId. Every method is
 * declared to throw RemoteException.
 */
package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface UserService extends AuthenticationService, LdapService,
        UserSearchService {
    /**
     * Takes no Caller; a taken, malformed or rejected login name or password is reported through
     * the three checked exceptions declared here.
     */
    void register(String loginName, String password) throws NotUniqueException,
            InvalidLoginNameException, InvalidPasswordException,
            RemoteException;

    void unregister(String loginName, Caller caller) throws FinderException,
            PermissionDeniedException, RemoteException;

    /**
     * Unlike setPassword below, the user is identified only by the old password, with no Caller.
     */
    void changePassword(String loginName, String oldPassword,
            String newPassword) throws FinderException,
            AuthenticationFailureException, InvalidPasswordException,
            PermissionDeniedException, RemoteException;

    /**
     * Takes a Caller instead of the old password, and can be refused with
     * PermissionDeniedException.
     */
    void setPassword(String loginName, String password, Caller caller)
            throws PermissionDeniedException, AuthenticationFailureException,
            InvalidPasswordException, FinderException, RemoteException;

    UserInfo getUser(String loginName) throws FinderException, RemoteException;

    boolean isLdapUser(String loginName) throws FinderException,
            RemoteException;

    GroupInfo createGroup(PrincipalId userId) throws CreateException,
            RemoteException;

    void removeGroup(GroupId groupId) throws FinderException, RemoveException,
            RemoveException, RemoteException;

    GroupInfo getGroup(GroupId groupId) throws FinderException, RemoteException;

    /**
     * Batch form of getGroup: it takes an array of ids and returns an array of GroupInfo.
     */
    GroupInfo[] getGroups(GroupId groupIds[]) throws FinderException,
            RemoteException;

    /**
     * Returns only ids and declares no FinderException, unlike getAllGroups.
     */
    GroupId[] getAllGroupIds() throws RemoteException;

    GroupInfo[] getAllGroups() throws RemoteException, FinderException;

    GroupInfo setGroupName(GroupId groupId, String name, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException;

    GroupInfo addGroupMember(GroupId groupId, PrincipalId userId, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException;

    /**
     * Array forms of the single-member calls; each returns one GroupInfo for the group after the
     * change.
     */
    GroupInfo addGroupMembers(GroupId groupId, PrincipalId userIds[],
            Caller caller) throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    GroupInfo removeGroupMember(GroupId groupId, PrincipalId userId,
            Caller caller) throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    GroupInfo removeGroupMembers(GroupId groupId, PrincipalId userIds[],
            Caller caller) throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    GroupInfo addGroupOwner(GroupId groupId, PrincipalId userId, Caller caller)
            throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    GroupInfo removeGroupOwner(GroupId groupId, PrincipalId userId,
            Caller caller) throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    /**
     * A read-only check that takes no Caller and declares no permission exceptions.
     */
    boolean isGroupOwner(GroupId groupId, PrincipalId userId)
            throws RemoteException, FinderException;

    AclInfo createAcl(PrincipalId aclOwner) throws CreateException,
            RemoteException;

    AclInfo getAcl(AclId aclId) throws FinderException, RemoteException;

    AclInfo setAclName(AclId aclId, String name, Caller caller)
            throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    AclInfo addAclEntry(AclId aclId, AclEntry aclEntry, Caller caller)
            throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    /**
     * An entry is removed by the PrincipalId it names, not by the full AclEntry that addAclEntry
     * takes.
     */
    AclInfo removeAclEntry(AclId aclId, PrincipalId principalId, Caller caller)
            throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    AclInfo addAclOwner(AclId aclId, PrincipalId userId, Caller caller)
            throws RemoteException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    AclInfo removeAclOwner(AclId aclId, PrincipalId userId, Caller caller)
            throws RemoteException, FinderException, FinderException,
            PermissionDeniedException, InvalidSessionKeyException;

    boolean isAclOwner(AclId aclId, PrincipalId userId) throws RemoteException,
            FinderException;

    void removeAcl(AclId aclId) throws RemoteException, FinderException,
            RemoveException;

    /**
     * Returns a Caller for a login name alone; no password is passed, yet the call can still fail
     * with AuthenticationFailureException or PermissionDeniedException.
     */
    Caller insecureLogin(String loginName) throws FinderException,
            AuthenticationFailureException, PermissionDeniedException,
            RemoteException;
}
