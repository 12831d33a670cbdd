/*
 * Adapts a UserSecurityHandler to the UserService, AuthenticationService, UserSearchService and
 * LdapService interfaces by forwarding each call, with its arguments unchanged, to the handler
 * given at construction. All the delegating methods except insecureLogin wrap the call in the same
 * try block. A caught RemoteException goes to unwrapRemoteException, which turns a
 * ServiceNotAvailableException cause into a ServiceUnavailableRemoteException and otherwise
 * rethrows the original. A caught RuntimeException goes to handleRuntimeException, which rethrows
 * it. Both helpers call the handleRetry hook before rethrowing, except on the unavailable-service
 * path. Checked exceptions such as FinderException or PermissionDeniedException are never caught
 * and reach the caller exactly as the handler threw them.
 */
package com.dorvavia.user.server.impl;

import com.dorvavia.ejb.user.UserSecurityHandler;
import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.AuthenticationService;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.ejb.user.service.LdapService;
import com.dorvavia.ejb.user.service.UserInfo;
import com.dorvavia.ejb.user.service.UserSearchService;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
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
import com.dorvavia.user.server.ServiceUnavailableRemoteException;
import com.dorvavia.user.server.UserId;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Keeps no state besides the handler reference, so this class adds no locking of its own. Thread
 * behaviour of each call is whatever the handler provides.
 */
public class EjbUserService implements UserService, AuthenticationService, UserSearchService,
        LdapService {
    /**
     * Assigned only by the constructor and never reassigned in this class. Every delegating method
     * reads it through getEJBService rather than directly.
     */
    private UserSecurityHandler userSecurityHandler;

    /**
     * No null check is made. A null handler is accepted here, and the first wrapped call then
     * fails with a NullPointerException, which handleRuntimeException rethrows.
     */
    public EjbUserService(UserSecurityHandler userSecurityHandler) {
        this.userSecurityHandler = userSecurityHandler;
    }

    /**
     * Single access point for the handler in every delegating method. A subclass can override it
     * to supply a different handler without touching any forwarding code.
     */
    protected UserSecurityHandler getEJBService() {
        return userSecurityHandler;
    }

    /**
     * Empty hook that receives the failure just before a RemoteException or RuntimeException is
     * rethrown. An override may throw CMSServiceUnavailableException instead, which then replaces
     * the original. That exception must be unchecked, because handleRuntimeException calls this
     * method without declaring it.
     */
    public void handleRetry(Exception e) throws CMSServiceUnavailableException {
    }

    /**
     * Never returns normally, since each branch ends in a throw. Code after a caller's catch block
     * therefore runs only when the delegated call succeeded.
     */
    protected void unwrapRemoteException(RemoteException rem) throws RemoteException {
        // Only the direct cause is examined. A ServiceNotAvailableException nested one level
        // deeper, as the cause of the cause, takes the else branch, and the RemoteException is
        // rethrown unchanged.
        Throwable cause = rem.getCause();

        if (cause instanceof ServiceNotAvailableException) {
            // This translation skips handleRetry, so the hook never sees failures where the
            // service was reported unavailable.
            throw new ServiceUnavailableRemoteException((ServiceNotAvailableException) cause);
        } else {
            // handleRetry runs before the rethrow so an override can substitute its own exception.
            // If the hook returns, rem itself propagates with its original stack trace.
            handleRetry(rem);
            throw rem;
        }
    }

    /**
     * Always throws, like unwrapRemoteException: the same RuntimeException object is rethrown
     * unless handleRetry throws first.
     */
    protected void handleRuntimeException(RuntimeException e) {
        handleRetry(e);
        throw e;
    }

    public void register(String loginName, String password) throws NotUniqueException,
            InvalidLoginNameException, InvalidPasswordException, RemoteException {
        try {
            // Checked failures from the handler, such as NotUniqueException for a login name
            // already in use, bypass both catch blocks and propagate directly.
            getEJBService().register(loginName, password);
        } catch (RemoteException e) {
            // The method returns void and nothing follows the try statement, so the helper's throw
            // is the only exit on a remote failure.
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
    }

    public void unregister(String loginName, Caller caller) throws FinderException,
            PermissionDeniedException, RemoteException {
        try {
            // The Caller is handed through untouched. Any permission check for removing the
            // account happens in the handler, and its PermissionDeniedException is not caught
            // here.
            getEJBService().unregister(loginName, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
    }

    public void changePassword(String loginName, String oldPassword, String newPassword)
            throws FinderException, AuthenticationFailureException, InvalidPasswordException,
            PermissionDeniedException, RemoteException {
        try {
            // No Caller is passed: the old password is what the handler receives to authorise the
            // change, and a rejection comes back as AuthenticationFailureException.
            getEJBService().changePassword(loginName, oldPassword, newPassword);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
    }

    public void setPassword(String loginName, String newPassword, Caller caller)
            throws PermissionDeniedException, AuthenticationFailureException, InvalidPasswordException,
            FinderException, RemoteException {
        try {
            // Unlike changePassword, no old password is supplied. The Caller is what the handler
            // receives to decide whether the reset is allowed.
            getEJBService().setPassword(loginName, newPassword, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
    }

    public UserInfo getUser(String loginName) throws FinderException, RemoteException {
        // Null only to satisfy definite assignment. Both helpers always throw, so a null returned
        // here can only have come from the handler itself.
        UserInfo ret = null;
        try {
            ret = getEJBService().getUser(loginName);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public boolean isLdapUser(String loginName) throws FinderException, RemoteException {
        // false is a placeholder for definite assignment. A caught exception always escapes, so
        // any false result was produced by the handler.
        boolean ret = false;
        try {
            ret = getEJBService().isLdapUser(loginName);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo createGroup(PrincipalId firstOwner) throws CreateException, RemoteException {
        GroupInfo ret = null;
        try {
            // The GroupInfo of the new group comes straight from the handler; a CreateException
            // from it is not caught.
            ret = getEJBService().createGroup(firstOwner);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public void removeGroup(GroupId gid) throws RemoveException, FinderException, RemoteException {
        try {
            // RemoveException and FinderException from the handler pass both catch blocks
            // untouched.
            getEJBService().removeGroup(gid);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
    }

    public GroupInfo getGroup(GroupId groupId) throws FinderException, RemoteException {
        GroupInfo ret = null;
        try {
            ret = getEJBService().getGroup(groupId);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo[] getGroups(GroupId[] groupIds) throws FinderException, RemoteException {
        GroupInfo[] ret = null;
        try {
            // The groupIds array is passed by reference without a null check. What a null or empty
            // array yields is decided by the handler.
            ret = getEJBService().getGroups(groupIds);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupId[] getAllGroupIds() throws RemoteException {
        GroupId[] ret = null;
        try {
            // Declares only RemoteException, so checked failures are limited to remote ones;
            // runtime failures still go through handleRuntimeException.
            ret = getEJBService().getAllGroupIds();
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo[] getAllGroups() throws RemoteException, FinderException {
        GroupInfo[] ret = null;
        try {
            ret = getEJBService().getAllGroups();
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo setGroupName(GroupId groupId, String name, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        GroupInfo ret = null;
        try {
            // Returns the GroupInfo the handler produces after the rename. Permission and
            // session-key exceptions propagate unchanged.
            ret = getEJBService().setGroupName(groupId, name, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo addGroupMember(GroupId groupId, PrincipalId member, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        GroupInfo ret = null;
        try {
            ret = getEJBService().addGroupMember(groupId, member, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo addGroupMembers(GroupId groupId, PrincipalId[] members, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        GroupInfo ret = null;
        try {
            // The whole members array goes to the handler in one call rather than being split into
            // addGroupMember calls. Any all-or-nothing behaviour for the batch is therefore the
            // handler's.
            ret = getEJBService().addGroupMembers(groupId, members, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo removeGroupMember(GroupId groupId, PrincipalId member, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        GroupInfo ret = null;
        try {
            ret = getEJBService().removeGroupMember(groupId, member, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo removeGroupMembers(GroupId groupId, PrincipalId[] member, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        GroupInfo ret = null;
        try {
            // Batch counterpart of removeGroupMember; the array is forwarded in a single call, as
            // in addGroupMembers.
            ret = getEJBService().removeGroupMembers(groupId, member, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo addGroupOwner(GroupId groupId, PrincipalId owner, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        GroupInfo ret = null;
        try {
            // Owner changes go through the Caller-checked path, like the member changes above.
            ret = getEJBService().addGroupOwner(groupId, owner, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo removeGroupOwner(GroupId groupId, PrincipalId owner, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        GroupInfo ret = null;
        try {
            ret = getEJBService().removeGroupOwner(groupId, owner, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public boolean isGroupOwner(GroupId groupId, PrincipalId owner) throws FinderException,
            RemoteException {
        boolean ret = false;
        try {
            // No Caller is passed, so this ownership query carries no caller identity to the
            // handler.
            ret = getEJBService().isGroupOwner(groupId, owner);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public AclInfo createAcl(PrincipalId firstOwner) throws CreateException, RemoteException {
        AclInfo ret = null;
        try {
            // Mirrors createGroup: the supplied principal is forwarded as the first owner, and the
            // handler's AclInfo is returned as is.
            ret = getEJBService().createAcl(firstOwner);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public AclInfo getAcl(AclId aclId) throws FinderException, RemoteException {
        AclInfo ret = null;
        try {
            ret = getEJBService().getAcl(aclId);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public AclInfo setAclName(AclId aclId, String name, Caller caller) throws FinderException,
            RemoteException, PermissionDeniedException, InvalidSessionKeyException {
        AclInfo ret = null;
        try {
            // Returns the AclInfo the handler reports after the rename rather than re-reading it
            // with getAcl.
            ret = getEJBService().setAclName(aclId, name, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public AclInfo addAclEntry(AclId aclId, AclEntry entry, Caller caller) throws FinderException,
            RemoteException, PermissionDeniedException, InvalidSessionKeyException {
        AclInfo ret = null;
        try {
            // The AclEntry object is forwarded by reference; this method neither copies nor
            // validates it.
            ret = getEJBService().addAclEntry(aclId, entry, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public AclInfo removeAclEntry(AclId aclId, PrincipalId principal, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        AclInfo ret = null;
        try {
            // Entries are removed by principal rather than by an AclEntry value, so the caller
            // needs only the PrincipalId.
            ret = getEJBService().removeAclEntry(aclId, principal, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public AclInfo addAclOwner(AclId aclId, PrincipalId owner, Caller caller) throws FinderException,
            RemoteException, PermissionDeniedException, InvalidSessionKeyException {
        AclInfo ret = null;
        try {
            ret = getEJBService().addAclOwner(aclId, owner, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public AclInfo removeAclOwner(AclId aclId, PrincipalId owner, Caller caller)
            throws FinderException, RemoteException, PermissionDeniedException,
            InvalidSessionKeyException {
        AclInfo ret = null;
        try {
            ret = getEJBService().removeAclOwner(aclId, owner, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public boolean isAclOwner(AclId aclId, PrincipalId owner) throws FinderException,
            RemoteException {
        boolean ret = false;
        try {
            // Like isGroupOwner, this check takes no Caller.
            ret = getEJBService().isAclOwner(aclId, owner);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public void removeAcl(AclId aclId) throws FinderException, RemoteException, RemoveException {
        try {
            // RemoveException from the handler is declared and passes through uncaught, as in
            // removeGroup.
            getEJBService().removeAcl(aclId);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
    }

    /**
     * Log in with the given login name and password.
     *
     * @param loginName logon name
     * @param password  the password
     * @return A Caller to be supplied in subsequent calls to this user service.
     */
    public Caller login(String loginName, String password) throws FinderException,
            AuthenticationFailureException, PermissionDeniedException, RemoteException {
        Caller ret = null;
        try {
            // The Caller comes back from the handler unchanged. Authentication and permission
            // failures pass through as the handler's checked exceptions.
            ret = getEJBService().login(loginName, password);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public Caller login(String loginName, UserId userId, String password)
            throws FinderException, AuthenticationFailureException, PermissionDeniedException,
            RemoteException {
        Caller ret = null;
        try {
            // Overload that also forwards a UserId; its error handling is identical to the
            // two-argument login.
            ret = getEJBService().login(loginName, userId, password);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    /**
     * Renew the session key.
     *
     * @param loginName   user name
     * @param userId      user ID
     * @param sessionKey  the current session key
     * @return the renewed session key
     */
    public String renewSessionKey(String loginName,
                                  UserId userId, String sessionKey) throws RemoteException {
        String ret = null;
        try {
            // A null key reaches the caller only if the handler returns one, since every caught
            // failure is rethrown.
            ret = getEJBService().renewSessionKey(loginName, userId, sessionKey);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public void logout(String loginName) throws RemoteException {
        try {
            // The only logout that needs no Caller; it declares no PermissionDeniedException.
            getEJBService().logout(loginName);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
    }

    public void logout(String loginName, Caller caller) throws PermissionDeniedException, RemoteException {
        try {
            // This variant can be refused with PermissionDeniedException, which passes through
            // uncaught.
            getEJBService().logout(loginName, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
    }

    public boolean isLoggedIn(Caller caller, long timeInMillis) throws RemoteException {
        boolean ret = false;
        try {
            // timeInMillis is forwarded as given; this class does not interpret or compare it.
            ret = getEJBService().isLoggedIn(caller, timeInMillis);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public UserInfo updateActive(String loginName, boolean active, Caller caller)
            throws PermissionDeniedException, InvalidSessionKeyException, FinderException,
            RemoteException {
        UserInfo ret = null;
        try {
            // The active flag is passed straight through. The returned UserInfo is whatever state
            // the handler reports after the update.
            ret = getEJBService().updateActive(loginName, active, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public boolean canAuthenticate(String loginName, String password)
            throws FinderException, RemoteException {
        boolean ret = false;
        try {
            // Reports the password check as a boolean instead of returning a Caller like login
            // does.
            ret = getEJBService().canAuthenticate(loginName, password);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public UserId getUserIdByLoginName(String loginName)
            throws FinderException, RemoteException {
        UserId ret = null;
        try {
            ret = getEJBService().getUserIdByLoginName(loginName);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public UserId[] findUserDataIdsByAttributeValues(String[] attributeGroups, String[] attributes,
                                                     int[] operators, String[] values, Caller caller) throws PermissionDeniedException,
            InvalidSessionKeyException, RemoteException {
        UserId[] ret = null;
        try {
            // The four arrays are forwarded unchanged and by reference. Any rule tying their
            // lengths or positions together is applied by the handler.
            ret = getEJBService().findUserDataIdsByAttributeValues(attributeGroups, attributes,
                    operators, values, caller);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupId[] findGroupsByName(String namePattern) throws RemoteException {
        GroupId[] ret = null;
        try {
            // The pattern string is passed as is; how it is matched is up to the handler.
            ret = getEJBService().findGroupsByName(namePattern);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupId[] findGroupsByMember(PrincipalId memberId) throws RemoteException {
        GroupId[] ret = null;
        try {
            ret = getEJBService().findGroupsByMember(memberId);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupId[] findGroupsByOwner(PrincipalId ownerId) throws RemoteException {
        GroupId[] ret = null;
        try {
            // Same shape as findGroupsByMember, keyed on owner instead of member.
            ret = getEJBService().findGroupsByOwner(ownerId);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public boolean isMemberOf(GroupId group, PrincipalId member)
            throws RemoteException, FinderException {
        boolean ret = false;
        try {
            // Argument order is group first, then member, matching the handler call.
            ret = getEJBService().isMemberOf(group, member);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public boolean isConfiguredWithLdap() throws RemoteException {
        boolean ret = false;
        try {
            // Configuration query with no arguments; like every wrapped call it can still fail
            // remotely and go through unwrapRemoteException.
            ret = getEJBService().isConfiguredWithLdap();
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public boolean isConfiguredWithLdapGroups() throws RemoteException {
        boolean ret = false;
        try {
            // Separate from isConfiguredWithLdap; each flag is read from the handler by its own
            // call.
            ret = getEJBService().isConfiguredWithLdapGroups();
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupInfo findGroupByLdapDistinguishedName(String ldapDn)
            throws FinderException, RemoteException {
        GroupInfo ret = null;
        try {
            // The distinguished name string is forwarded unparsed.
            ret = getEJBService().findGroupByLdapDistinguishedName(ldapDn);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public GroupId[] findAllLdapGroups() throws FinderException, RemoteException {
        GroupId[] ret = null;
        try {
            // Unlike getAllGroupIds, this declares FinderException, which passes through from the
            // handler.
            ret = getEJBService().findAllLdapGroups();
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public String getDistinguishedNameByLoginName(String loginName)
            throws FinderException, RemoteException {
        String ret = null;
        try {
            // Forward lookup from login name to distinguished name;
            // getLoginNameByDistinguishedName below goes the other way.
            ret = getEJBService().getDistinguishedNameByLoginName(loginName);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    public String getLoginNameByDistinguishedName(String userDN)
            throws FinderException, RemoteException {
        String ret = null;
        try {
            // Any mismatch between the two lookups would come from the handler, since both forward
            // their argument unchanged.
            ret = getEJBService().getLoginNameByDistinguishedName(userDN);
        } catch (RemoteException e) {
            unwrapRemoteException(e);
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        }
        return ret;
    }

    @Override
    public Caller insecureLogin(String loginName) throws FinderException,
            AuthenticationFailureException, PermissionDeniedException, RemoteException {
        // Unlike every other delegating method, this has no try block. A RemoteException reaches
        // the caller without cause translation, and handleRetry is not called for any failure.
        return getEJBService().insecureLogin(loginName);
    }
}
