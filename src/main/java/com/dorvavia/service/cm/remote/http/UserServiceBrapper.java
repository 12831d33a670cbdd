/*
 * Wraps a UserService: each method passes its arguments unchanged to one delegate and returns its
 * result, changing only how failures leave. A RemoteException from the delegate is rethrown as the
 * same object, after its detail field is replaced with what SerializableException.safeCause
 * returns for the cause. FinderException, CreateException and RemoveException are each replaced by
 * a matching type from the exception package. ObjectNotFoundException and DuplicateKeyException
 * are caught first so that they keep their own replacement types. Any java.lang.RuntimeException
 * is rethrown inside the package's own RuntimeException. The delegate is the only state, and no
 * call order is required beyond construction.
 */
package com.dorvavia.service.cm.remote.http;

import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.ejb.user.service.UserInfo;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.service.cm.api.SerializableException;
import com.dorvavia.service.cm.remote.http.exception.EjbCreateException;
import com.dorvavia.service.cm.remote.http.exception.EjbDuplicateKeyException;
import com.dorvavia.service.cm.remote.http.exception.EjbFinderException;
import com.dorvavia.service.cm.remote.http.exception.EjbObjectNotFoundException;
import com.dorvavia.service.cm.remote.http.exception.EjbRemoveException;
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
import javax.ejb.DuplicateKeyException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * Because the class implements UserService itself, callers see the same signatures and can use it
 * wherever the interface is expected. It adds no locking, so its behaviour under concurrent calls
 * is whatever the delegate's is.
 */
public class UserServiceBrapper implements UserService {
	/**
	 * Every call goes to this delegate. It is final, so it cannot be replaced after construction.
	 * The constructor does not check it for null.
	 */
	private final UserService _userService;

	/**
	 * The delegate is stored as given. A null delegate is not rejected here: the first method call
	 * then throws NullPointerException inside its try block, and the RuntimeException clause
	 * rethrows it wrapped in the package's RuntimeException.
	 */
	public UserServiceBrapper(UserService userService) {
		_userService = userService;
	}

	/**
	 * This method has only two failure paths, remote and unchecked, because it declares no EJB
	 * exception. The boolean comes straight from the delegate.
	 */
	public boolean isConfiguredWithLdap() throws RemoteException {
		try {
			return _userService.isConfiguredWithLdap();
		} catch (RemoteException e) {
			// RemoteException.getCause() returns this public detail field, so the line replaces
			// the cause with whatever safeCause gives back for it. The exception object keeps its
			// message and stack trace, and the caller still catches the same instance.
			e.detail = SerializableException.safeCause(e.getCause());

			// Rethrowing the same instance rather than a new one keeps the original stack trace
			// and type, including any RemoteException subclass the delegate threw.
			throw e;
		} catch (RuntimeException e) {
			// The name is fully qualified because the catch clause's plain RuntimeException refers
			// to java.lang.RuntimeException. The caught exception is handed to the constructor.
			// Errors match no clause in any method here and pass out unaltered.
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Uses the same two-clause scheme as isConfiguredWithLdap. Only the delegate method called
	 * differs.
	 */
	public boolean isConfiguredWithLdapGroups() throws RemoteException {
		try {
			return _userService.isConfiguredWithLdapGroups();
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * This overload takes only a name and a password; the three-argument form further down also
	 * passes a UserId. AuthenticationFailureException and PermissionDeniedException are declared
	 * but named in no catch clause, so the wrapper does not touch them.
	 */
	public Caller login(String loginName, String password) throws FinderException,
		AuthenticationFailureException, PermissionDeniedException, RemoteException {
		try {
			return _userService.login(loginName, password);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Returns the delegate's UserId reference directly. A failed lookup becomes one of the two
	 * finder replacement types, depending on whether it is an ObjectNotFoundException.
	 */
	public UserId getUserIdByLoginName(String loginName) throws FinderException,
																 RemoteException {
		try {
			return _userService.getUserIdByLoginName(loginName);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The string is forwarded without any check. No method in this wrapper checks its arguments,
	 * so empty or null input reaches the delegate as given.
	 */
	public GroupInfo findGroupByLdapDistinguishedName(String ldapDn) throws FinderException, RemoteException {
		try {
			return _userService.findGroupByLdapDistinguishedName(ldapDn);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The four arrays are passed as the same references and in the same order; the wrapper does
	 * not compare their lengths. PermissionDeniedException and InvalidSessionKeyException are
	 * declared but not caught, and there are no EJB clauses because no EJB exception is declared.
	 */
	public UserId[] findUserDataIdsByAttributeValues(String[] attributeGroups, String[] attributes, int[] operators, String[] values, Caller caller) throws PermissionDeniedException,
		InvalidSessionKeyException, RemoteException {
		try {
			return _userService.findUserDataIdsByAttributeValues(attributeGroups, attributes, operators, values, caller);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Maps exceptions the same way as the two-argument login. Only the extra UserId argument
	 * differs in what reaches the delegate.
	 */
	public Caller login(String loginName, UserId userId, String password) throws FinderException,
		AuthenticationFailureException, PermissionDeniedException, RemoteException {
		try {
			return _userService.login(loginName, userId, password);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Returns the string exactly as the delegate gives it, null included. Nothing is cached here,
	 * so every call reaches the delegate.
	 */
	public String renewSessionKey(String loginName, UserId userId, String sessionKey) throws RemoteException {
		try {
			return _userService.renewSessionKey(loginName, userId, sessionKey);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * NotUniqueException, InvalidLoginNameException and InvalidPasswordException are declared but
	 * not caught, so they reach the caller as the delegate threw them.
	 */
	public void register(String loginName, String password) throws NotUniqueException,
		InvalidLoginNameException, InvalidPasswordException, RemoteException {
		try {
			 _userService.register(loginName, password);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * This overload takes one argument; the form further down also passes a Caller. Only remote
	 * and unchecked failures are handled.
	 */
	public void logout(String loginName) throws RemoteException {
		try {
			 _userService.logout(loginName);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Takes no arguments but still maps the finder family. An ObjectNotFoundException here becomes
	 * EjbObjectNotFoundException, just as in the single-object lookups.
	 */
	public GroupId[] findAllLdapGroups() throws FinderException, RemoteException {
		try {
			return _userService.findAllLdapGroups();
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Declares no FinderException, so only the remote and unchecked clauses are needed. The array
	 * reference is returned as the delegate produced it.
	 */
	public GroupId[] findGroupsByName(String namePattern) throws RemoteException {
		try {
			return _userService.findGroupsByName(namePattern);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * PermissionDeniedException is declared and passes through uncaught. The Caller is forwarded
	 * alongside the login name in the same order.
	 */
	public void logout(String loginName, Caller caller) throws PermissionDeniedException,
		RemoteException {
		try {
			 _userService.logout(loginName, caller);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Although this operation returns nothing, it declares FinderException, so both finder clauses
	 * apply. PermissionDeniedException propagates untouched.
	 */
	public void unregister(String loginName, Caller caller) throws FinderException,
		PermissionDeniedException, RemoteException {
		try {
			 _userService.unregister(loginName, caller);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The long time value is forwarded as is. Any comparison against it happens in the delegate,
	 * not here.
	 */
	public boolean isLoggedIn(Caller caller, long timeInMillis) throws RemoteException {
		try {
			return _userService.isLoggedIn(caller, timeInMillis);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Returns the UserInfo the delegate gives back. Of the declared failures, only the finder
	 * family is translated; PermissionDeniedException and InvalidSessionKeyException leave
	 * untouched.
	 */
	public UserInfo updateActive(String loginName, boolean active, Caller caller) throws PermissionDeniedException,
		InvalidSessionKeyException, FinderException, RemoteException {
		try {
			return _userService.updateActive(loginName, active, caller);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Maps exceptions the same way as getLoginNameByDistinguishedName further down; the two differ
	 * only in which delegate method is called.
	 */
	public String getDistinguishedNameByLoginName(String loginName) throws FinderException,
																 RemoteException {
		try {
			return _userService.getDistinguishedNameByLoginName(loginName);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The three strings go through in the order loginName, oldPassword, newPassword. Swapping the
	 * last two would still compile, since all three are String, so this order must match the
	 * interface.
	 */
	public void changePassword(String loginName, String oldPassword, String newPassword) throws FinderException,
		AuthenticationFailureException, InvalidPasswordException, PermissionDeniedException, RemoteException {
		try {
			 _userService.changePassword(loginName, oldPassword, newPassword);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The PrincipalId is forwarded unchanged. There are no finder clauses because none is
	 * declared.
	 */
	public GroupId[] findGroupsByMember(PrincipalId memberId) throws RemoteException {
		try {
			return _userService.findGroupsByMember(memberId);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Same finder mapping as the other single-value lookups. A missing entry surfaces as
	 * EjbObjectNotFoundException only if the delegate throws the ObjectNotFoundException subclass.
	 */
	public String getLoginNameByDistinguishedName(String userDN) throws FinderException, RemoteException {
		try {
			return _userService.getLoginNameByDistinguishedName(userDN);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Declares five exception types, but only FinderException, RemoteException and unchecked ones
	 * are altered. The argument order is loginName, newPassword, caller; unlike changePassword, no
	 * old password is passed.
	 */
	public void setPassword(String loginName, String newPassword, Caller caller)
		throws PermissionDeniedException, AuthenticationFailureException, InvalidPasswordException, FinderException, RemoteException
	{
		try {
			 _userService.setPassword(loginName, newPassword, caller);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Same shape as findGroupsByMember: one PrincipalId in, one array reference out, and only
	 * remote and unchecked handling.
	 */
	public GroupId[] findGroupsByOwner(PrincipalId ownerId) throws RemoteException {
		try {
			return _userService.findGroupsByOwner(ownerId);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The boolean is returned as the delegate gives it. A failed lookup is a separate outcome that
	 * surfaces as EjbObjectNotFoundException or EjbFinderException, not as false.
	 */
	public boolean canAuthenticate(String loginName, String password) throws FinderException, RemoteException {
		try {
			return _userService.canAuthenticate(loginName, password);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The UserInfo reference is returned directly, and a failed lookup follows the two-step finder
	 * mapping.
	 */
	public UserInfo getUser(String loginName) throws FinderException, RemoteException {
		try {
			return _userService.getUser(loginName);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * RemoteException is declared before FinderException, but declaration order has no effect. The
	 * order of the catch clauses below decides which one handles a given exception.
	 */
	public boolean isMemberOf(GroupId group, PrincipalId member) throws RemoteException, FinderException {
		try {
			return _userService.isMemberOf(group, member);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The boolean comes from the delegate, and a lookup failure follows the finder mapping.
	 */
	public boolean isLdapUser(String loginName) throws FinderException, RemoteException {
		try {
			return _userService.isLdapUser(loginName);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The create family replaces the finder clauses here. DuplicateKeyException is caught before
	 * CreateException because it is a subclass. Example: a DuplicateKeyException from the delegate
	 * leaves as EjbDuplicateKeyException, and any other CreateException leaves as
	 * EjbCreateException.
	 */
	public GroupInfo createGroup(PrincipalId firstOwner) throws CreateException,
		RemoteException {
		try {
			return _userService.createGroup(firstOwner);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (DuplicateKeyException e) {
			throw new EjbDuplicateKeyException(e);
		} catch (javax.ejb.CreateException e) {
			throw new EjbCreateException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The only group method that maps two EJB families: lookup failures go through the finder
	 * clauses, and removal failures go through EjbRemoveException. RemoveException and
	 * FinderException are unrelated types, so the order of their clauses does not matter.
	 */
	public void removeGroup(GroupId gid) throws FinderException, RemoveException, javax.ejb.RemoveException, RemoteException {
		try {
			 _userService.removeGroup(gid);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (javax.ejb.RemoveException e) {
			// No subclass clause precedes this one, so every RemoveException subtype the delegate
			// throws becomes EjbRemoveException.
			throw new EjbRemoveException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Single-group lookup with the usual finder mapping. The GroupInfo reference is returned
	 * directly.
	 */
	public GroupInfo getGroup(GroupId groupId) throws FinderException, RemoteException {
		try {
			return _userService.getGroup(groupId);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The id array goes to the delegate in one call. The caller receives either the delegate's
	 * result array or one mapped exception for the whole call.
	 */
	public GroupInfo[] getGroups(GroupId[] groupIds) throws FinderException, RemoteException {
		try {
			return _userService.getGroups(groupIds);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Unlike getAllGroups below, this method declares no FinderException, so only remote and
	 * unchecked failures are handled.
	 */
	public GroupId[] getAllGroupIds() throws RemoteException {
		try {
			return _userService.getAllGroupIds();
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Declares FinderException, so its failures follow the same two-step finder mapping as the
	 * single-group lookups.
	 */
	public GroupInfo[] getAllGroups() throws RemoteException, FinderException {
		try {
			return _userService.getAllGroups();
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Returns the GroupInfo the delegate gives back. PermissionDeniedException and
	 * InvalidSessionKeyException are not caught.
	 */
	public GroupInfo setGroupName(GroupId groupId, String name, Caller caller) throws FinderException,
		java.rmi.RemoteException, PermissionDeniedException, InvalidSessionKeyException {
		try {
			return _userService.setGroupName(groupId, name, caller);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Single-member form. The batch form below forwards an array instead but maps exceptions
	 * identically.
	 */
	public GroupInfo addGroupMember(GroupId groupId, PrincipalId member, Caller caller) throws FinderException,
		java.rmi.RemoteException, PermissionDeniedException, InvalidSessionKeyException {
		try {
			return _userService.addGroupMember(groupId, member, caller);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The member array is forwarded as one reference. Any partial-success behaviour belongs to the
	 * delegate, since this wrapper makes exactly one call.
	 */
	public GroupInfo addGroupMembers(GroupId groupId, PrincipalId[] members, Caller caller) throws RemoteException,
		FinderException, PermissionDeniedException, InvalidSessionKeyException {
		try {
			return _userService.addGroupMembers(groupId, members, caller);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Same mapping as addGroupMember. The member and caller are passed in the same positions.
	 */
	public GroupInfo removeGroupMember(GroupId groupId, PrincipalId member, Caller caller) throws RemoteException,
		FinderException, PermissionDeniedException, InvalidSessionKeyException {
		try {
			return _userService.removeGroupMember(groupId, member, caller);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Batch removal. The array is forwarded as one reference, and exceptions are mapped like the
	 * single-member form.
	 */
	public GroupInfo removeGroupMembers(GroupId groupId, PrincipalId[] members, Caller caller)
			throws RemoteException, FinderException, PermissionDeniedException,
			InvalidSessionKeyException {
		try {
			return _userService.removeGroupMembers(groupId, members, caller);
		}
		catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());
			throw e;
		}
		catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		}
		catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The owner PrincipalId and the caller are forwarded in order. A failed group lookup follows
	 * the finder mapping.
	 */
	public GroupInfo addGroupOwner(GroupId groupId, PrincipalId owner, Caller caller)
			throws RemoteException, FinderException, PermissionDeniedException,
			InvalidSessionKeyException {
		try {
			return _userService.addGroupOwner(groupId, owner, caller);
		}
		catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());
			throw e;
		}
		catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		}
		catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Mirrors addGroupOwner; only the delegate method differs.
	 */
	public GroupInfo removeGroupOwner(GroupId groupId, PrincipalId owner, Caller caller)
			throws RemoteException, FinderException, PermissionDeniedException,
			InvalidSessionKeyException {
		try {
			return _userService.removeGroupOwner(groupId, owner, caller);
		}
		catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());
			throw e;
		}
		catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		}
		catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Unlike the owner changes above, this check takes no Caller. Its boolean and finder mapping
	 * work as in isMemberOf.
	 */
	public boolean isGroupOwner(GroupId groupId, PrincipalId owner) throws RemoteException,
		FinderException {
		try {
			return _userService.isGroupOwner(groupId, owner);
		}
		catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());
			throw e;
		}
		catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		}
		catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Uses the same create-family mapping as createGroup, with DuplicateKeyException caught first.
	 */
	public AclInfo createAcl(PrincipalId firstOwner) throws CreateException, RemoteException {
		try {
			return _userService.createAcl(firstOwner);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (DuplicateKeyException e) {
			throw new EjbDuplicateKeyException(e);
		} catch (javax.ejb.CreateException e) {
			throw new EjbCreateException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Single ACL lookup with the two-step finder mapping. The AclInfo reference is returned
	 * directly.
	 */
	public AclInfo getAcl(AclId aclId) throws FinderException, RemoteException {
		try {
			return _userService.getAcl(aclId);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Same pattern as setGroupName: returns the delegate's AclInfo, and permission and session
	 * exceptions are not caught.
	 */
	public AclInfo setAclName(AclId aclId, String name, Caller caller)
			throws RemoteException, FinderException, PermissionDeniedException,
			InvalidSessionKeyException {
		try {
			return _userService.setAclName(aclId, name, caller);
		}
		catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());
			throw e;
		}
		catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		}
		catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Forwards a whole AclEntry. The removal counterpart below identifies the entry by PrincipalId
	 * instead.
	 */
	public AclInfo addAclEntry(AclId aclId, AclEntry entry, Caller caller)
			throws RemoteException, FinderException, PermissionDeniedException,
			InvalidSessionKeyException {
		try {
			return _userService.addAclEntry(aclId, entry, caller);
		}
		catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());
			throw e;
		}
		catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		}
		catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * The entry is identified here by PrincipalId, not by an AclEntry. The exception mapping
	 * matches addAclEntry.
	 */
	public AclInfo removeAclEntry(AclId aclId, PrincipalId principal, Caller caller)
			throws RemoteException, FinderException, PermissionDeniedException,
			InvalidSessionKeyException {
		try {
			return _userService.removeAclEntry(aclId, principal, caller);
		}
		catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());
			throw e;
		}
		catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		}
		catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Owner management for ACLs, mapped the same way as addGroupOwner.
	 */
	public AclInfo addAclOwner(AclId aclId, PrincipalId owner, Caller caller)
			throws RemoteException, FinderException, PermissionDeniedException, InvalidSessionKeyException {
		try {
			return _userService.addAclOwner(aclId, owner, caller);
		}
		catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());
			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Mirrors addAclOwner. The finder clauses, ObjectNotFoundException first, are unchanged.
	 */
	public AclInfo removeAclOwner(AclId aclId, PrincipalId owner, Caller caller)
			throws RemoteException, FinderException, FinderException, PermissionDeniedException,
			InvalidSessionKeyException {
		try {
			return _userService.removeAclOwner(aclId, owner, caller);
		}
		catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());
			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Returns the delegate's boolean. A missing ACL surfaces through the finder mapping rather
	 * than as false.
	 */
	public boolean isAclOwner(AclId aclId, PrincipalId owner)
			throws RemoteException, FinderException {
		try {
			return _userService.isAclOwner(aclId, owner);
		} catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());

			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

	/**
	 * Uses the same two-family mapping as removeGroup: lookup failures through the finder clauses,
	 * and removal failures through EjbRemoveException.
	 */
	public void removeAcl(AclId aclId) throws RemoteException, FinderException,
			RemoveException {
		try {
			_userService.removeAcl(aclId);
		}
		catch (RemoteException e) {
			e.detail = SerializableException.safeCause(e.getCause());
			throw e;
		} catch (ObjectNotFoundException e) {
			throw new EjbObjectNotFoundException(e);
		} catch (javax.ejb.FinderException e) {
			throw new EjbFinderException(e);
		} catch (javax.ejb.RemoveException e) {
			throw new EjbRemoveException(e);
		} catch (RuntimeException e) {
			throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
		}
	}

    /**
     * Takes only a login name, with no password, and applies the same exception mapping as login.
     * AuthenticationFailureException and PermissionDeniedException stay uncaught.
     */
    public Caller insecureLogin(String loginName) throws FinderException,
            AuthenticationFailureException, PermissionDeniedException,
            RemoteException {
        try {
            return _userService.insecureLogin(loginName);
        } catch (RemoteException e) {
            e.detail = SerializableException.safeCause(e.getCause());

            throw e;
        } catch (ObjectNotFoundException e) {
            throw new EjbObjectNotFoundException(e);
        } catch (javax.ejb.FinderException e) {
            throw new EjbFinderException(e);
        } catch (RuntimeException e) {
            throw new com.dorvavia.service.cm.remote.http.exception.RuntimeException(e);
        }
    }
}
