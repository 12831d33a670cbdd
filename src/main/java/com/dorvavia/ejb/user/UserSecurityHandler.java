/*
 * Remote EJB business interface that gathers the user operations: registration, passwords, login
 * and session keys, user lookups, ACL and group management, LDAP name mapping and attribute
 * search. Clients get it from UserSecurityHandlerHome.create, and every call may throw
 * RemoteException. It repeats the method signatures of AuthenticationService, LdapService and
 * UserSearchService without extending them, so a change to one of those needs the matching change
 * here. Most ACL and group mutators take a Caller and declare PermissionDeniedException and
 * InvalidSessionKeyException.
 */
package com.dorvavia.ejb.user;

import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.ejb.user.service.UserInfo;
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
import com.dorvavia.user.server.UserId;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

public interface UserSecurityHandler
    extends EJBObject
{
    boolean isLdapUser(String loginname)
        throws FinderException, RemoteException;

    /**
     * The three checked exceptions are the registration failures a client must handle: a login
     * name that is not unique, an invalid login name, or an invalid password.
     */
    void register(String loginname, String password)
        throws NotUniqueException, InvalidLoginNameException,
               InvalidPasswordException, RemoteException;

    /**
     * Unlike register, this takes a Caller, so the removal can be refused with
     * PermissionDeniedException.
     */
    void unregister(String username, Caller caller)
        throws FinderException, PermissionDeniedException, RemoteException;

    /**
     * Password login; the returned Caller is the value that the Caller-taking methods of this
     * interface expect.
     */
    Caller login(String loginname, String password)
        throws FinderException, AuthenticationFailureException,
               PermissionDeniedException, RemoteException;

    /**
     * Takes only a user id string with no password or session key, yet declares the same
     * exceptions as password login.
     */
    Caller insecureLogin(String userId)
        throws FinderException, AuthenticationFailureException,
               PermissionDeniedException, RemoteException;

    /**
     * Login by site name, UserId and an existing session key instead of a password.
     */
    Caller login(String sitename, UserId userId, String sessionKey)
        throws FinderException, AuthenticationFailureException,
               PermissionDeniedException, RemoteException;

    /**
     * Returns the session key as a String and declares no checked exception other than
     * RemoteException.
     */
    String renewSessionKey(String sitename, UserId userId, String sessionKey) throws RemoteException;

    /**
     * Returns the full serializable UserRegistrationInfo, whereas getUser below returns it through
     * the UserInfo interface it extends.
     */
    UserRegistrationInfo getUserRegistrationInfo(String loginName)
        throws FinderException, RemoteException;

    UserInfo getUser(String loginname)
        throws FinderException, RemoteException;

    void logout(String sessionKey) throws RemoteException;

    /**
     * The one-argument form needs only the session key; this form names the Caller to log out and
     * can be refused.
     */
    void logout(String sessionKey, Caller toLogout)
        throws PermissionDeniedException, RemoteException;

    /**
     * Needs the old password instead of a Caller; setPassword below takes a Caller and no old
     * password.
     */
    void changePassword(String loginname,
                        String oldPassword,
                        String newPassword)
        throws FinderException,
               AuthenticationFailureException,
               InvalidPasswordException,
               PermissionDeniedException,
               RemoteException;

    void setPassword(String userId, String newPassword, Caller caller)
        throws PermissionDeniedException,
               AuthenticationFailureException,
               InvalidPasswordException,
               FinderException,
               RemoteException;

    /**
     * The timeout is given in seconds on each call and is not fixed by the interface.
     */
    boolean isLoggedIn(Caller caller, long timeoutSeconds) throws RemoteException;

    UserInfo updateActive(String loginName, boolean active, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException,
               FinderException, RemoteException;

    /**
     * Credential check that returns a boolean; unlike login, it returns no Caller.
     */
    boolean canAuthenticate(String username, String password)
        throws FinderException, RemoteException;

    /**
     * No Caller is passed, so no permission or session exception is declared; removeAcl below
     * works the same way.
     */
    AclInfo createAcl(PrincipalId principalId)
        throws CreateException, RemoteException;

    AclInfo getAcl(AclId aclId)
        throws FinderException, RemoteException;

    /**
     * This and the next four ACL mutators each return an AclInfo and take a Caller for permission
     * and session checks.
     */
    AclInfo setAclName(AclId aclId, String name, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    AclInfo addAclEntry(AclId aclId, AclEntry entry, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    AclInfo removeAclEntry(AclId aclId, PrincipalId principal, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    AclInfo addAclOwner(AclId aclId, PrincipalId owner, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    AclInfo removeAclOwner(AclId aclId, PrincipalId owner, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    boolean isAclOwner(AclId aclId, PrincipalId principal)
        throws FinderException, RemoteException;

    void removeAcl(AclId aclId)
        throws FinderException, RemoveException, RemoteException;

    /**
     * Mirrors createAcl: the parameter names the first owner, and no Caller is checked.
     */
    GroupInfo createGroup(PrincipalId firstOwner)
        throws CreateException, RemoteException;

    GroupInfo getGroup(GroupId groupId)
        throws FinderException, RemoteException;

    void removeGroup(GroupId groupId)
        throws FinderException, RemoveException, RemoteException;

    /**
     * Batch form of getGroup that turns an array of ids into an array of GroupInfo.
     */
    GroupInfo[] getGroups(GroupId[] groupIds)
        throws FinderException, RemoteException;

    GroupInfo[] getAllGroups()
        throws FinderException, RemoteException;

    /**
     * Unlike getAllGroups, this declares no FinderException.
     */
    GroupId[] getAllGroupIds()
        throws RemoteException;

    GroupInfo setGroupName(GroupId groupId, String name, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    GroupInfo addGroupMember(GroupId groupId, PrincipalId member, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    /**
     * The array forms add or remove several principals in one remote call instead of one call
     * each.
     */
    GroupInfo addGroupMembers(GroupId groupId, PrincipalId[] member, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    GroupInfo removeGroupMember(GroupId groupId, PrincipalId member, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    GroupInfo removeGroupMembers(GroupId groupId, PrincipalId[] member, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    GroupInfo addGroupOwner(GroupId groupId, PrincipalId member, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    GroupInfo removeGroupOwner(GroupId groupId, PrincipalId member, Caller caller)
        throws FinderException, PermissionDeniedException,
               InvalidSessionKeyException, RemoteException;

    boolean isGroupOwner(GroupId groupId, PrincipalId owner)
        throws FinderException, RemoteException;

    /**
     * The group searches return ids only and declare no FinderException; getGroups turns the ids
     * into GroupInfo.
     */
    GroupId[] findGroupsByName(String name)
        throws RemoteException;

    GroupId[] findGroupsByMember(PrincipalId groupMember)
        throws RemoteException;

    GroupId[] findGroupsByOwner(PrincipalId owner)
        throws RemoteException;

    boolean isMemberOf(GroupId groupId, PrincipalId principal)
        throws FinderException, RemoteException;

    /**
     * The LDAP methods from here to getLoginNameByDistinguishedName match LdapService.
     */
    GroupInfo findGroupByLdapDistinguishedName(String distinguishedName)
        throws FinderException, RemoteException;

    GroupId[] findAllLdapGroups()
        throws FinderException, RemoteException;

    boolean isConfiguredWithLdap()
        throws RemoteException;

    boolean isConfiguredWithLdapGroups()
        throws RemoteException;

    /**
     * This and the next method are inverse lookups between a login name and its distinguished
     * name.
     */
    String getDistinguishedNameByLoginName(String loginName)
        throws FinderException, RemoteException;

    String getLoginNameByDistinguishedName(String dn)
        throws FinderException, RemoteException;

    UserId getUserIdByLoginName(String loginName)
        throws FinderException, RemoteException;

    /**
     * The search takes a Caller and declares PermissionDeniedException and
     * InvalidSessionKeyException, so the Caller's session takes part in the search.
     */
    UserId[] findUserDataIdsByAttributeValues(String[] attributeNames,
                                           String[] names, int[] operators,
                                           String[] sessionnames, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException,
               RemoteException;

}
