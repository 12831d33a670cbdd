/*
 * Implements the user server on top of a remote user service, keeping in-memory maps of users,
 * login-name-to-id lookups, ACLs and groups so that repeated lookups avoid service calls. The
 * id-based lookups read their map first. On a miss they take a per-key lock from a shared pool,
 * read the map again, and only then load and store, so a thread that waited on the same lock
 * object reuses what the first one stored. Write operations go to the service first and then add
 * or evict the local entry. The inner user, ACL and group classes send their work to the same
 * service, and the ACL and group classes also receive the configured timeouts and member limit.
 * Several inherited operations are answered here with fixed results or exceptions.
 */
package com.dorvavia.user.service2server;

import com.dorvavia.common.collections.LockReferencePool;
import com.dorvavia.ejb.user.UserSecurityConstants;
import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.AlreadyRegisteredException;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.InvalidLoginNameException;
import com.dorvavia.user.server.InvalidPasswordException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.NotUniqueException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.IdGenerator;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * User server implementation based on the user service, caching
 * users, groups and ACLs.
 */
public class ServiceUserServer extends UserServerContentBased {
    /**
     * Shared by every instance; used only in isLoggedIn as the key for validating a caller's
     * session key.
     */
    private static final byte[] secret = UserSecurityConstants.staticSecret;
    /**
     * Built from the client name and secret; produces the ids handed out by createUserId.
     */
    private final IdGenerator _idGenerator;
    private final UserService _userService;
    /**
     * Read once from the service in the constructor, so the two getters report the service's
     * setting at construction time rather than a live value.
     */
    private final boolean _isConfiguredWithLdap;
    private final boolean _isConfiguredWithLdapGroups;

    /**
     * The caches are keyed by id, or by the exact login string for the fourth. Nothing here
     * expires an entry; entries leave only through the remove methods, removeUser or unregister.
     */
    private final Map _aclCache;
    private final Map _groupCache;
    private final Map _userCache;
    private final Map _userIdByLoginNameCache;
    /**
     * One pool serves all four caches, so user ids, login names, ACL ids and group ids all take
     * their per-key lock from it.
     */
    private final LockReferencePool<Object>
        _syncLocks = new LockReferencePool<Object>();

    /**
     * Not read by this class's own methods; handed to every ServiceAcl and ServiceGroup built by
     * this server.
     */
    private final long _aclTimeout;
    private final long _groupTimeout;

    /**
     * Passed to each ServiceGroup along with the group timeout.
     */
    private final int _groupMaxNonMembers;

    /**
     * @param clientId the id of the client.
     * @param clientNifName the name of the network interface to look up the address of
     * @param clientNifAddressPrefix the address prefix to look for on the network interface
     */
    public ServiceUserServer(ContentRepository dataServer,
                      UserService userService,
                      String clientId,
                      String clientNifName, String clientNifAddressPrefix, boolean clientIncludeNIfAddressPrefixInId,
                      long aclTimeout, long groupTimeout,
                      int groupMaxNonMembers)
        throws SocketException, UnknownHostException, RemoteException
    {
        // Builds a ClientIdUtil from the configured id and network interface settings, which is
        // where the socket and host exceptions can arise, then delegates to the next constructor.
        this(dataServer, userService,
                new ClientIdUtil(clientId, clientNifName, clientNifAddressPrefix, clientIncludeNIfAddressPrefixInId),
             aclTimeout, groupTimeout, groupMaxNonMembers);
    }

    public ServiceUserServer(ContentRepository dataServer,
            UserService userService,
            ClientIdUtil clientId,
            long aclTimeout, long groupTimeout,
            int groupMaxNonMembers)
                    throws RemoteException
                    {
        // Unpacks the client id and secret so that the last constructor can seed the id generator.
        this(dataServer, userService,
                clientId.getClientId(), clientId.getClientSecret(),
             aclTimeout, groupTimeout, groupMaxNonMembers);
    }

    public ServiceUserServer(ContentRepository dataServer,
            UserService userService,
            String clientName,
            String clientSecret,
            long aclTimeout, long groupTimeout,
            int groupMaxNonMembers)
                    throws RemoteException
                    {
        super(dataServer);

        _idGenerator = new IdGenerator(clientName, clientSecret);

        _userService = userService;

        _isConfiguredWithLdap = _userService.isConfiguredWithLdap();
        _isConfiguredWithLdapGroups = _userService.isConfiguredWithLdapGroups();

        _aclTimeout = aclTimeout;
        _groupTimeout = groupTimeout;

        _groupMaxNonMembers = groupMaxNonMembers;

        // The wrapper makes each single get or put atomic; the check-then-put sequences below rely
        // on the per-key locks, not on this wrapper.
        _aclCache = Collections.synchronizedMap(new HashMap());
        _groupCache = Collections.synchronizedMap(new HashMap());
        _userCache = Collections.synchronizedMap(new HashMap());
        _userIdByLoginNameCache = Collections.synchronizedMap(new HashMap());
                    }

    @Override
    public UserId createUserId() {
        return new UserId(_idGenerator.createId());
    }

    @Override
    public User getUserByUserId (UserId userId) throws CreateException, RemoteException {
        // Rejects null with CreateException, whereas getUser itself would reject it with
        // RemoteException.
        if (userId == null) {
            throw new CreateException("Illegal argument. null userId");
        }

        return getUser(userId);
    }

    @Override
    public boolean canAuthenticate(final UserId userId, final String password)
        throws RemoteException, FinderException
    {
        // getUser never returns null: for an uncached id it creates and caches a fresh
        // ServiceUser. An unknown or unregistered id therefore shows up as a null login name
        // rather than a missing user.
        final String loginName = getUser(userId).getLoginName();

        if (loginName == null) {
            throw new FinderException("Not a registered user: " + userId);
        }

        // Authentication is checked by login name, so the service never sees the id.
        return _userService.canAuthenticate(loginName, password);
    }

    @Override
    public User getUserByLoginName(String loginName) throws RemoteException, FinderException {
        if (loginName == null) {
            throw new IllegalArgumentException("login name is null");
        }

        // Lock-free fast path. Because the map is keyed by the exact string, names that differ
        // only in case get separate entries.
        UserId userId = (UserId) _userIdByLoginNameCache.get(loginName);

        if (userId == null) {
            Object lock = _syncLocks.get(loginName);
            synchronized (lock) {
                // Read again under the lock because another thread may have stored the id while
                // this one waited.
                userId = (UserId) _userIdByLoginNameCache.get(loginName);

                if (userId == null) {
                    userId = _userService.getUserIdByLoginName(loginName);

                    // If the service returns null, null is stored. A later read still sees a miss
                    // and asks the service again, and getUser below then throws RemoteException
                    // for the null id.
                    _userIdByLoginNameCache.put(loginName, userId);
                }
            }
        }

        return getUser(userId);
    }

    @Override
    public UserId[] findUserIdsByAttributeValues(String groups[], String attributes[], int operators[], String values[], Caller caller) throws RemoteException, PermissionDeniedException, InvalidSessionKeyException {
        return _userService.findUserDataIdsByAttributeValues(groups, attributes, operators, values, caller);
                }

    @Override
    public Collection findUsersByAttributeValues(String groups[], String attributes[], int operators[], String values[], Caller caller) throws RemoteException, PermissionDeniedException, InvalidSessionKeyException {
        // Repeated ids resolve to the same cached instance from getUser and therefore appear once;
        // the set keeps no order.
        Collection result = new HashSet();

        UserId[] userIds = findUserIdsByAttributeValues(groups, attributes, operators, values, caller);

        for (int i = 0; i < userIds.length; i++) {
            result.add(getUser(userIds[i]));
        }

        return result;
                }

    @Override
    public Collection getPersistentFromUsersWithAttributeValues(
            String retGroups[],
            String retAttributes[],
            String findGroups[],
            String findAttributes[],
            int findOperators[],
            String findValues[],
            Caller caller) throws RemoteException, PermissionDeniedException, InvalidSessionKeyException {
        Iterator users = findUsersByAttributeValues(findGroups, findAttributes, findOperators, findValues,
                caller).iterator();

        Collection result = new HashSet();

        // Each row holds the user id at index 0 followed by one value per requested group, so two
        // requested groups give rows of three elements. retAttributes must be at least as long as
        // retGroups.
        int numRetValues = retGroups.length + 1;

        while (users.hasNext()) {
            User u = (User) users.next();

            Object[] retValues = new Object[numRetValues];

            retValues[0] = u.getUserId();

            for (int i = 1; i < numRetValues; i++) {
                retValues[i] = u.getPersistent(retGroups[i - 1],
                        retAttributes[i - 1], caller);
            }

            // Rows are arrays, which a HashSet compares by identity, so rows with equal contents
            // are all kept.
            result.add(retValues);
        }

        return result;
    }

    @Override
    public void removeUser(UserId userId, Caller caller) throws RemoteException, RemoveException, PermissionDeniedException, InvalidSessionKeyException {
        // The cast holds because getUser only ever stores ServiceUser instances in the user cache.
        ServiceUser user = (ServiceUser) getUser(userId);

        // Unregistering first clears the login name and its cached id before the user's data is
        // removed.
        if (user.isRegistered()) {
            user.unregister(caller);
        }

        user.removeData(caller);

        // Evicted last, so if any earlier step throws, the cached user stays in place.
        _userCache.remove(userId);
    }

    @Override
    public Acl createAcl(PrincipalId firstOwner) throws RemoteException, CreateException {
        AclInfo aclInfo = _userService.createAcl(firstOwner);

        Acl acl = new ServiceAcl(aclInfo);

        // Caching the new ACL at once lets findAcl return it without a service call.
        _aclCache.put(acl.getAclId(), acl);

        return acl;
    }

    @Override
    public Acl findAcl(AclId aclId) throws RemoteException, FinderException {
        if (aclId == null) {
            throw new FinderException("null aclId");
        }

        Acl acl = (Acl) _aclCache.get(aclId);

        if (acl == null) {
            Object lock = _syncLocks.get(aclId);
            synchronized (lock) {
                // Read again under the lock so that a thread that waited does not load the ACL a
                // second time.
                acl = (Acl) _aclCache.get(aclId);

                if (acl == null) {
                    AclInfo aclInfo = _userService.getAcl(aclId);

                    acl = new ServiceAcl(aclInfo);

                    _aclCache.put(acl.getAclId(), acl);
                }
            }
        }

        return acl;
    }

    @Override
    public Group createGroup(PrincipalId firstOwner) throws RemoteException, CreateException {
        GroupInfo groupInfo = _userService.createGroup(firstOwner);

        Group group = new ServiceGroup(groupInfo);

        // As with createAcl, the new group is cached at once so findGroup can skip the service.
        _groupCache.put(group.getGroupId(), group);

        return group;
    }

    @Override
    public Group findGroup(GroupId groupId) throws RemoteException, FinderException {
        if (groupId == null) {
            throw new FinderException("null groupId");
        }

        Group group = (Group) _groupCache.get(groupId);

        if (group == null) {
            Object lock = _syncLocks.get(groupId);
            synchronized (lock) {
                // _userService.getGroup would throw FinderException
                _userService.getGroup(groupId);

                // After the existence check the cache is read again, and a group cached by another
                // thread in the meantime is returned instead of a new one.
                group = (Group) _groupCache.get(groupId);

                if (group == null) {
                    GroupInfo groupInfo = _userService.getGroup(groupId);

                    group = new ServiceGroup(groupInfo);

                    _groupCache.put(group.getGroupId(), group);
                }
            }
        }

        return group;
    }

    @Override
    public GroupId[] getAllGroups() throws RemoteException {
        return _userService.getAllGroupIds();
    }

    @Override
    public GroupId[] findGroupsByName(String pattern) throws RemoteException {
        return _userService.findGroupsByName(pattern);
    }

    @Override
    public GroupId[] findGroupsByMember(PrincipalId id) throws RemoteException {
        return _userService.findGroupsByMember(id);
    }

    @Override
    public GroupId[] findGroupsByOwner(PrincipalId id) throws RemoteException {
        return _userService.findGroupsByOwner(id);
    }

    @Override
    public Group findGroupByLdapDistinguishedName(String dn)
      throws RemoteException, FinderException
    {
      if (dn == null) {
            throw new FinderException("null ldapDn");
        }

        // The service resolves the distinguished name. makeSureGroupIsCached then returns the
        // cached group for that id if there is one, and otherwise caches one built from this info.
        GroupInfo groupInfo = _userService.findGroupByLdapDistinguishedName(dn);

      return makeSureGroupIsCached(groupInfo);
    }

    @Override
    public Collection findAllLdapGroups() throws RemoteException, FinderException {
      GroupId[] groups = _userService.findAllLdapGroups();

      // Cached groups are used as they are, and only the misses are fetched, in one batched call.
      // For five ids with three cached, getGroups is asked for two.
      Collection result = new HashSet(groups.length);

      List notInCache = new LinkedList();

        for (int i = 0; i < groups.length; i++) {
            Group group = (Group) _groupCache.get(groups[i]);
            if (group != null) {
                result.add(group);
            } else {
                notInCache.add(groups[i]);
    }
        }

      GroupId[] groupsToFetch = (GroupId[]) notInCache.toArray(new GroupId[] {});

        GroupInfo[] groupInfos = _userService.getGroups(groupsToFetch);

        for (int i = 0; i < groupInfos.length; i++) {
        // Each fetched info goes through makeSureGroupIsCached, which checks that the group still
        // exists and then stores it, or returns the one another thread cached first.
        result.add(makeSureGroupIsCached(groupInfos[i]));
    }

    return result;
  }

    @Override
    public boolean isConfiguredWithLdap() throws RemoteException {
        return _isConfiguredWithLdap;
    }

    @Override
    public boolean isConfiguredWithLdapGroups() throws RemoteException {
        return _isConfiguredWithLdapGroups;
    }

    @Override
    public String getStatusString() {
        return "Status ok?";
    }

    @Override
    public Object[] loginAndMerge(Caller oldCaller, String login, String passwd)
            throws RemoteException, CreateException, FinderException,
            AuthenticationFailureException, PermissionDeniedException {
    // Logging in first means bad credentials throw before any user is looked up or any data is
    // merged.
    Caller newCaller = _userService.login(login, passwd);

        User newUser = getUserByUserId(newCaller.getUserId());

        // Data is merged only when the old caller names a user and that user is anonymous. A null
        // old caller, or one without an id, simply logs in.
        if (oldCaller != null && oldCaller.getUserId() != null) {
            User oldUser = getUserByUserId(oldCaller.getUserId());

            if (oldUser.isAnonymous()) {
                newUser.mergeAnonymousData(oldCaller, newCaller);
            }
        }

    // Returns three elements in fixed order: the new user, the session key and the secure session
    // key.
    return new Object[] {
            newUser,
        newCaller.getSessionKey(),
                newCaller.getSecureSessionKey()
    };
  }

    @Override
    public long getPersistentMaxCacheTime(String group, String attribute,
            String clientDomain) {
        // Zero for every group, attribute and domain; no cache time is kept per attribute here.
        return 0;
    }

    @Override
    public long getPersistentGroupMaxCacheTime(String group, String clientDomain) {
        return 0;
    }

    @Override
    public void storeMasterUserId(String domain, UserId domainUserId,
            UserId masterUserId) throws RemoteException {
        // Both master-id methods always throw, whatever their arguments.
        throw new UnsupportedOperationException("Not available any more");
    }

    @Override
    public UserId lookupMasterUserId(String domain, UserId domainUserId)
            throws RemoteException {
        throw new UnsupportedOperationException("Not available any more");
    }

    @Override
    public void refreshLdapUserMapping(String username) throws RemoteException {
        // No-op unless LDAP is in use
        if (isConfiguredWithLdap()) {
            throw new UnsupportedOperationException(
                    "refreshLdapUserMapping is not implemented yet");
        }
    }

    // ------------------------------------------------------------
    // Custom interface
    // ------------------------------------------------------------

    protected User getUser(final UserId userId)
            throws RemoteException {
        if (userId == null) {
            throw new RemoteException("Illegal argument. null userId");
        }

        // Lock-free read first. On a miss, the per-key lock and a second read make a waiting
        // thread return the object that the first thread stored.
        ServiceUser user = (ServiceUser) _userCache.get(userId);

        if (user == null) {
            Object lock = _syncLocks.get(userId);
            synchronized (lock) {
                user = (ServiceUser) _userCache.get(userId);

                if (user == null) {
                    // No service call is made, because the user is created from the id alone. Any
                    // non-null id, whether known to the service or not, therefore yields a cached
                    // user.
                    user = new ServiceUser(userId);

                    _userCache.put(userId, user);
                }
            }
        }

        return user;
    }

    protected Group makeSureGroupIsCached(final GroupInfo groupInfo)
            throws FinderException, RemoteException {
        GroupId groupId = groupInfo.getGroupId();

        Group group = (Group) _groupCache.get(groupId);

        if (group == null) {
            Object lock = _syncLocks.get(groupId);
            synchronized (lock) {
                // _userService.getGroup would throw FinderException
                _userService.getGroup(groupId);

                group = (Group) _groupCache.get(groupId);

                if (group == null) {
                    // Unlike findGroup, the group is built from the info given by the caller
                    // rather than from a fresh fetch.
                    group = new ServiceGroup(groupInfo);

                    _groupCache.put(group.getGroupId(), group);
                }
            }
        }

        return group;
    }

    public void removeAcl(final AclId aclId) throws RemoteException, FinderException, RemoveException {
        // The service removal runs first; if it throws, the cached entry is kept.
        _userService.removeAcl(aclId);

        removeFromCache(aclId);
    }

    public void removeGroup(final GroupId groupId) throws RemoteException, FinderException, RemoveException {
        _userService.removeGroup(groupId);

        removeFromCache(groupId);
    }

    /**
     * Evicts the local entry only; nothing changes on the service, so the next findAcl reloads it
     * from there.
     */
    public void removeFromCache(final AclId aclId) {
        _aclCache.remove(aclId);
    }

    public void removeFromCache(final GroupId groupId) {
        _groupCache.remove(groupId);
    }

    @Override
    protected Caller getContextCaller() {
        // Returns a new caller bound to a fixed user id on every call.
        return new Caller(new UserId("98"));
    }

    // ------------------------------------------------------------
    // ServiceUser inner class
    // ------------------------------------------------------------

    protected class ServiceUser extends UserContentBased {
        /**
         * Created only by getUser, which caches one instance per id. Password and login operations
         * are forwarded to the user service by login name.
         */
        public ServiceUser(UserId userId) {
            super(userId);
              }

        @Override
        public void setPassword(String newPassword, Caller caller) throws RemoteException, InvalidPasswordException, PermissionDeniedException {
            // A null login name means the user was never registered, so there is nothing on the
            // service to update.
            final String login = getLoginName();

            if (login == null) {
                throw new RemoteException("User has not been registered yet!");
            }

            try {
                _userService.setPassword(login, newPassword, caller);
              } catch (FinderException fe) {
                throw new PermissionDeniedException("No such user " + login);
              } catch (AuthenticationFailureException afe) {
                throw new PermissionDeniedException("Authentication failed for " + login);
              }
        }

        @Override
        public void changePassword(String oldPassword, String newPassword,
                Caller caller)
                throws RemoteException,
                AuthenticationFailureException,
                InvalidPasswordException,
                PermissionDeniedException {
            final String login = getLoginName();

            if (login == null) {
                throw new RemoteException("User has not been registered yet!");
            }

            try {
                // The caller is not forwarded; only the login name and the two passwords reach the
                // service.
                _userService.changePassword(login, oldPassword, newPassword);
            } catch (FinderException fe) {
                // A login name that the service cannot find is reported as an authentication
                // failure.
                throw new AuthenticationFailureException("No such user " + login);
            }
        }


        @Override
        public boolean isLoggedInSecure(Caller caller, long timeInMillisFromNow) {
            // Always false, as is isValidSecureSessionKey below; no secure session state is
            // tracked here.
            return false;
        }
        
        @Override
        public Caller login(String password, Caller caller) throws RemoteException, AuthenticationFailureException, PermissionDeniedException {
            final String login = getLoginName();

            if (login == null) {
                throw new PermissionDeniedException("User not registered");
            }

            try {
                  // Passes this user's id together with the login name and password; the returned
                  // caller comes straight from the service.
                  return _userService.login(login, _userId, password);
            } catch (FinderException fe) {
                throw new AuthenticationFailureException("No such user " + login);
            }
        }

        @Override
        public void logout() throws RemoteException {
            String loginName = getLoginName();

            // Does nothing for an unregistered user instead of failing.
            if (loginName != null) {
                _userService.logout(loginName);
                }
            }

        @Override
        public void logout(Caller caller) throws RemoteException, PermissionDeniedException {
            try {
                // Resolving the name through the caller can reject its session key, and that is
                // reported as PermissionDeniedException.
                String loginName = getLoginName(caller);

                if (loginName != null) {
                    _userService.logout(loginName, caller);
                  }
            } catch (InvalidSessionKeyException iske) {
                throw new PermissionDeniedException("Invalid session key");
              }
            }

        @Override
        public boolean isLoggedIn(Caller caller, long timeInMillisFromNow) throws RemoteException {
            // The cheap checks come first: the caller must carry a session key and must name this
            // very user, otherwise the answer is false without using the secret or the service.
            if (caller == null || caller.getSessionKey() == null || caller.getUserId() == null || !caller.getUserId().equals(_userId)) {
                return false;
            }

            long now = System.currentTimeMillis();

            // 8 is the session key version passed to validateSessionKey
            if (caller.validateSessionKey(secret, 8, now)) {
              String loginName = getLoginName();

              // The login name in the caller is compared with this user's name ignoring case. The
              // service is asked, with the caller's own time window, only after all local checks
              // pass.
              if (loginName != null && loginName.equalsIgnoreCase(caller.getLoginName())) {

                return _userService.isLoggedIn(caller, timeInMillisFromNow);
              }
            }

            return false;
                }

        @Override
        public void register(String loginName, String password, Caller caller) throws RemoteException, NotUniqueException, AlreadyRegisteredException, InvalidLoginNameException, InvalidPasswordException {
            if (isRegistered()) {
                throw new AlreadyRegisteredException(getUserId().toString());
              }

            // Service registration happens before the local login name is set, so a failure here,
            // such as a taken name, leaves nothing local to undo.
            _userService.register(loginName, password);

            try {
                setLoginName(loginName, caller);
              } catch (Exception e) {
                try {
                    _userService.unregister(loginName, caller);
                } catch (FinderException ignore) {
                  } catch (PermissionDeniedException e1) {
                      throw new RemoteException("Unable to rollback", e1);
    }

                // Whatever the local failure was, it reaches the caller wrapped in a
                // RemoteException.
                throw new RemoteException("Server error", e);
              }
            }

        @Override
        public void unregister(Caller caller) throws RemoteException, PermissionDeniedException, InvalidSessionKeyException {
            // The name is read through the caller, so an invalid session key throws before
            // anything changes.
            String oldLoginName = getLoginName(caller);

            if (oldLoginName != null) {
                try {
                    // The local name is cleared first and restored if the service call fails,
                    // keeping the two in step. The cached login-name lookup is dropped only after
                    // the service succeeds.
                    setLoginName(null, caller);

                    try {
                        _userService.unregister(oldLoginName, caller);
                        _userIdByLoginNameCache.remove(oldLoginName);
                    } catch (Exception e) {
                        setLoginName(oldLoginName, caller);

                        throw new RemoteException("Server error", e);
              }
                } catch (NotUniqueException nue) {
                    // These catches also cover the restore step in the inner catch block, since it
                    // runs inside the outer try.
                    throw new RemoteException("Should never happen", nue);
                } catch (InvalidLoginNameException iln) {
                    throw new RemoteException("Should never happen", iln);
                }
              }
            }

        @Override
        public boolean isUnregistered() {
            throw new UnsupportedOperationException(
                "Since Dorvavia Version 9.5 it is no longer possible to "
                + "determine whether a user is unregistered or not.");
          }

        /**
         * No access check is made, so every caller is allowed.
         */
        @Override
        public void checkAccess(boolean persistent, String attributeGroupName, String resource, boolean needCreateAccess, Caller caller) {
            // NOP
        }

        @Override
        public boolean isValidSecureSessionKey(String key,
                long timeInMillisFromNow) {
            return false;
        }

        @Override
        public void unlockPersistent(String key) {
            // NOP
        }

        /**
         * lockPersistent returns null and unlockPersistent does nothing, so no locking of
         * persistent data happens in this class.
         */
        @Override
        public String lockPersistent(String group, String attribute,
                long maxCacheTime, Caller caller) {
            return null;
        }
    }

    // ------------------------------------------------------------
    // ServiceAcl inner class
    // ------------------------------------------------------------

    protected class ServiceAcl extends CachingAcl {
        public ServiceAcl(AclInfo aclInfo) throws RemoteException {
            // As an inner class it reads the server's service and ACL timeout directly, and passes
            // this server along with the ACL info.
            super(_userService, ServiceUserServer.this, aclInfo, _aclTimeout);
        }
    }

    // ------------------------------------------------------------
    // ServiceGroup inner class
    // ------------------------------------------------------------

    protected class ServiceGroup extends CachingGroup {
        public ServiceGroup(GroupInfo groupInfo) throws RemoteException {
            // Same pattern as ServiceAcl, additionally passing the limit on non-members.
            super(_userService, ServiceUserServer.this, groupInfo, _groupTimeout, _groupMaxNonMembers);
        }
    }
}
