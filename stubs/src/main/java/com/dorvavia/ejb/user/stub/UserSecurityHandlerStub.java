// Stand-in for the product's EJB user back end (the UserSecurityHandler bean, not in this project), written
// from the callers of com.dorvavia.ejb.user.UserSecurityHandler (user/server/impl/EjbUserService, CachingUser,
// UserDataImpl): registered logins, session keys, groups and ACLs kept in memory and, given a directory, in a file.
package com.dorvavia.ejb.user.stub;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.user.UserRegistrationInfo;
import com.dorvavia.ejb.user.UserSecurityConstants;
import com.dorvavia.ejb.user.UserSecurityHandler;
import com.dorvavia.ejb.user.service.AclInfo;
import com.dorvavia.ejb.user.service.AclInfoImpl;
import com.dorvavia.ejb.user.service.GroupInfo;
import com.dorvavia.ejb.user.service.GroupInfoImpl;
import com.dorvavia.ejb.user.service.UserInfo;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.AllPrincipalsId;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * The registry is keyed by login name; the user id of a login lives in the user's UserData content
 * (external id = user id, component user/loginName), which the handler reaches through a UserDataFinder.
 * Without one it knows only the administrator's id and the ids passed to login(loginName, userId, password).
 * The administrator (a user id and a login from the program's settings) may change every login, group and ACL.
 */
public class UserSecurityHandlerStub
    implements UserSecurityHandler
{
    private static final Logger LOG = LogUtil.getLog();

    /** How long a session key lives; CachingUser renews keys before they expire. */
    public static final long SESSION_MILLIS = 24L * 60 * 60 * 1000;

    /** The operator CachingUserServer uses for equality in attribute searches. */
    public static final int OPERATOR_EQUALS = 2;

    private static final String STATE_FILE = "user-security-handler.ser";

    /**
     * Searches the UserData contents (the program gives one over its content repository): the ids of the
     * users whose components groups[i]/attributes[i] compare by operators[i] to values[i], all i.
     */
    public interface UserDataFinder
    {
        UserId[] findUserIds(String[] groups, String[] attributes, int[] operators, String[] values)
            throws Exception;
    }

    private static class Session implements Serializable
    {
        private static final long serialVersionUID = 1L;

        String loginName;
        UserId userId;
        long expireTime;
    }

    private static class GroupRecord implements Serializable
    {
        private static final long serialVersionUID = 1L;

        String name;
        long creationTime;
        PrincipalId firstOwner;
        Set<PrincipalId> members = new LinkedHashSet<PrincipalId>();
        Set<PrincipalId> owners = new LinkedHashSet<PrincipalId>();
    }

    private static class AclRecord implements Serializable
    {
        private static final long serialVersionUID = 1L;

        String name;
        long creationTime;
        PrincipalId firstOwner;
        Map<PrincipalId, AclEntry> entries = new LinkedHashMap<PrincipalId, AclEntry>();
        Set<PrincipalId> owners = new LinkedHashSet<PrincipalId>();
    }

    private static class State implements Serializable
    {
        private static final long serialVersionUID = 1L;

        Map<String, RegisteredUser> users = new HashMap<String, RegisteredUser>();
        Map<String, UserId> userIds = new HashMap<String, UserId>();
        Map<String, Session> sessions = new HashMap<String, Session>();
        Map<Integer, GroupRecord> groups = new LinkedHashMap<Integer, GroupRecord>();
        Map<Integer, AclRecord> acls = new LinkedHashMap<Integer, AclRecord>();
        int nextGroupId = 1;
        int nextAclId = 1;
    }

    private final File _stateFile;
    private final UserId _adminUserId;
    private final UserDataFinder _finder;
    private final SecureRandom _random = new SecureRandom();
    private State _state;

    /**
     * @param storageDir where the state is kept between runs, or null to keep it in memory only
     * @param adminUserId the administrator's user id (the code's system user is "98")
     * @param adminLoginName registered with adminPassword unless the login exists already
     * @param finder searches UserData content, or null
     */
    public UserSecurityHandlerStub(File storageDir, UserId adminUserId, String adminLoginName,
        String adminPassword, UserDataFinder finder)
        throws IOException
    {
        _stateFile = storageDir == null ? null : new File(storageDir, STATE_FILE);
        _adminUserId = adminUserId;
        _finder = finder;
        _state = load();
        if (adminLoginName != null && !_state.users.containsKey(adminLoginName)) {
            RegisteredUser admin = new RegisteredUser();
            admin.loginName = adminLoginName;
            admin.passwordHash = hash(adminPassword);
            admin.regTime = System.currentTimeMillis();
            _state.users.put(adminLoginName, admin);
        }
        if (adminLoginName != null) {
            _state.userIds.put(adminLoginName, adminUserId);
        }
        save();
    }

    // ---- registration and passwords

    public synchronized boolean isLdapUser(String loginname) throws FinderException
    {
        user(loginname);
        return false;
    }

    public synchronized void register(String loginname, String password)
        throws NotUniqueException, InvalidLoginNameException, InvalidPasswordException
    {
        if (loginname == null || loginname.trim().length() == 0 || !loginname.equals(loginname.trim())) {
            throw new InvalidLoginNameException("Invalid login name '" + loginname + "'");
        }
        checkPassword(password);
        if (_state.users.containsKey(loginname)) {
            throw new NotUniqueException("The login name '" + loginname + "' is taken");
        }
        RegisteredUser user = new RegisteredUser();
        user.loginName = loginname;
        user.passwordHash = hash(password);
        user.regTime = System.currentTimeMillis();
        _state.users.put(loginname, user);
        save();
    }

    public synchronized void unregister(String username, Caller caller)
        throws FinderException, PermissionDeniedException
    {
        user(username);
        checkSelfOrAdmin(username, caller);
        _state.users.remove(username);
        _state.userIds.remove(username);
        removeSessions(username);
        save();
    }

    public synchronized void changePassword(String loginname, String oldPassword, String newPassword)
        throws FinderException, AuthenticationFailureException, InvalidPasswordException
    {
        RegisteredUser user = user(loginname);
        authenticate(user, oldPassword);
        checkPassword(newPassword);
        user.passwordHash = hash(newPassword);
        save();
    }

    public synchronized void setPassword(String userId, String newPassword, Caller caller)
        throws PermissionDeniedException, InvalidPasswordException, FinderException
    {
        // the callers pass the login name
        RegisteredUser user = user(userId);
        checkSelfOrAdmin(userId, caller);
        checkPassword(newPassword);
        user.passwordHash = hash(newPassword);
        save();
    }

    public synchronized boolean canAuthenticate(String username, String password) throws FinderException
    {
        return matches(user(username), password);
    }

    public synchronized UserRegistrationInfo getUserRegistrationInfo(String loginName) throws FinderException
    {
        return user(loginName).copy();
    }

    public synchronized UserInfo getUser(String loginname) throws FinderException
    {
        return user(loginname).copy();
    }

    public synchronized UserInfo updateActive(String loginName, boolean active, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException, FinderException
    {
        RegisteredUser user = user(loginName);
        checkSession(caller);
        checkSelfOrAdmin(loginName, caller);
        user.active = active;
        if (!active) {
            removeSessions(loginName);
        }
        save();
        return user.copy();
    }

    public synchronized UserId getUserIdByLoginName(String loginName) throws FinderException
    {
        user(loginName);
        return userId(loginName);
    }

    public UserId[] findUserDataIdsByAttributeValues(String[] attributeNames, String[] names,
        int[] operators, String[] sessionnames, Caller caller)
        throws RemoteException
    {
        // the callers pass attribute groups, attribute names, operators and values
        if (_finder != null) {
            try {
                return _finder.findUserIds(attributeNames, names, operators, sessionnames);
            } catch (Exception e) {
                throw new RemoteException("Could not search the user data", e);
            }
        }
        List<UserId> found = new ArrayList<UserId>();
        synchronized (this) {
            if (attributeNames.length == 1 && "user".equals(attributeNames[0]) && "loginName".equals(names[0])
                && operators[0] == OPERATOR_EQUALS && _state.userIds.containsKey(sessionnames[0])) {
                found.add(_state.userIds.get(sessionnames[0]));
            } else if (attributeNames.length > 0) {
                throw new RemoteException("Searching user data needs a UserDataFinder");
            }
        }
        return found.toArray(new UserId[found.size()]);
    }

    // ---- login and sessions

    public synchronized Caller login(String loginname, String password)
        throws FinderException, AuthenticationFailureException, PermissionDeniedException
    {
        RegisteredUser user = user(loginname);
        checkActive(user);
        authenticate(user, password);
        return startSession(user, userId(loginname));
    }

    public synchronized Caller insecureLogin(String userId)
        throws FinderException, PermissionDeniedException
    {
        // the callers pass the login name
        RegisteredUser user = user(userId);
        checkActive(user);
        return startSession(user, userId(userId));
    }

    public synchronized Caller login(String sitename, UserId userId, String sessionKey)
        throws FinderException, AuthenticationFailureException, PermissionDeniedException
    {
        // CachingUser passes the login name, the user id from its user data and the password
        RegisteredUser user = user(sitename);
        checkActive(user);
        authenticate(user, sessionKey);
        _state.userIds.put(sitename, userId);
        return startSession(user, userId);
    }

    public synchronized String renewSessionKey(String sitename, UserId userId, String sessionKey)
    {
        // CachingUser passes the login name
        Session session = _state.sessions.get(sessionKey);
        if (session == null || session.expireTime < System.currentTimeMillis()
            || !session.loginName.equals(sitename) || !session.userId.equals(userId)) {
            return null;
        }
        _state.sessions.remove(sessionKey);
        String key = newSession(sitename, userId);
        save();
        return key;
    }

    public synchronized void logout(String sessionKey)
    {
        // CachingUser passes the login name: all its sessions end; a session key ends that session
        if (_state.sessions.remove(sessionKey) == null) {
            removeSessions(sessionKey);
        }
        save();
    }

    public synchronized void logout(String sessionKey, Caller toLogout) throws PermissionDeniedException
    {
        // CachingUser passes the login name and the caller asking for the logout
        checkSelfOrAdmin(sessionKey, toLogout);
        Session own = toLogout.getSessionKey() == null ? null : _state.sessions.get(toLogout.getSessionKey());
        if (own != null && own.loginName.equals(sessionKey)) {
            _state.sessions.remove(toLogout.getSessionKey());
        } else {
            removeSessions(sessionKey);
        }
        save();
    }

    public synchronized boolean isLoggedIn(Caller caller, long timeoutSeconds)
    {
        // the callers pass milliseconds from now that the session must still last
        Session session = session(caller);
        return session != null && session.expireTime >= System.currentTimeMillis() + timeoutSeconds;
    }

    // ---- ACLs

    public synchronized AclInfo createAcl(PrincipalId principalId) throws CreateException
    {
        if (principalId == null) {
            throw new CreateException("An ACL needs a first owner");
        }
        AclRecord acl = new AclRecord();
        acl.creationTime = System.currentTimeMillis();
        acl.firstOwner = principalId;
        acl.owners.add(principalId);
        int id = _state.nextAclId++;
        _state.acls.put(id, acl);
        save();
        return aclInfo(id, acl);
    }

    public synchronized AclInfo getAcl(AclId aclId) throws FinderException
    {
        return aclInfo(aclId.getAclIdInt(), acl(aclId));
    }

    public synchronized AclInfo setAclName(AclId aclId, String name, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        AclRecord acl = changeableAcl(aclId, caller);
        acl.name = name;
        return savedAcl(aclId, acl);
    }

    public synchronized AclInfo addAclEntry(AclId aclId, AclEntry entry, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        AclRecord acl = changeableAcl(aclId, caller);
        acl.entries.put(entry.getPrincipalId(), entry.clone());
        return savedAcl(aclId, acl);
    }

    public synchronized AclInfo removeAclEntry(AclId aclId, PrincipalId principal, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        AclRecord acl = changeableAcl(aclId, caller);
        acl.entries.remove(principal);
        return savedAcl(aclId, acl);
    }

    public synchronized AclInfo addAclOwner(AclId aclId, PrincipalId owner, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        AclRecord acl = changeableAcl(aclId, caller);
        acl.owners.add(owner);
        return savedAcl(aclId, acl);
    }

    public synchronized AclInfo removeAclOwner(AclId aclId, PrincipalId owner, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        AclRecord acl = changeableAcl(aclId, caller);
        acl.owners.remove(owner);
        return savedAcl(aclId, acl);
    }

    public synchronized boolean isAclOwner(AclId aclId, PrincipalId principal) throws FinderException
    {
        return isOwner(acl(aclId).owners, principal);
    }

    public synchronized void removeAcl(AclId aclId) throws FinderException
    {
        acl(aclId);
        _state.acls.remove(aclId.getAclIdInt());
        save();
    }

    // ---- groups

    public synchronized GroupInfo createGroup(PrincipalId firstOwner) throws CreateException
    {
        if (firstOwner == null) {
            throw new CreateException("A group needs a first owner");
        }
        GroupRecord group = new GroupRecord();
        group.creationTime = System.currentTimeMillis();
        group.firstOwner = firstOwner;
        group.owners.add(firstOwner);
        int id = _state.nextGroupId++;
        _state.groups.put(id, group);
        save();
        return groupInfo(id, group);
    }

    public synchronized GroupInfo getGroup(GroupId groupId) throws FinderException
    {
        return groupInfo(groupId.getGroupIdInt(), group(groupId));
    }

    public synchronized void removeGroup(GroupId groupId) throws FinderException
    {
        group(groupId);
        _state.groups.remove(groupId.getGroupIdInt());
        for (GroupRecord group : _state.groups.values()) {
            group.members.remove(groupId);
            group.owners.remove(groupId);
        }
        save();
    }

    public synchronized GroupInfo[] getGroups(GroupId[] groupIds) throws FinderException
    {
        GroupInfo[] infos = new GroupInfo[groupIds.length];
        for (int i = 0; i < groupIds.length; i++) {
            infos[i] = getGroup(groupIds[i]);
        }
        return infos;
    }

    public synchronized GroupInfo[] getAllGroups()
    {
        List<GroupInfo> infos = new ArrayList<GroupInfo>();
        for (Map.Entry<Integer, GroupRecord> entry : _state.groups.entrySet()) {
            infos.add(groupInfo(entry.getKey(), entry.getValue()));
        }
        return infos.toArray(new GroupInfo[infos.size()]);
    }

    public synchronized GroupId[] getAllGroupIds()
    {
        List<GroupId> ids = new ArrayList<GroupId>();
        for (Integer id : _state.groups.keySet()) {
            ids.add(new GroupId(id));
        }
        return ids.toArray(new GroupId[ids.size()]);
    }

    public synchronized GroupInfo setGroupName(GroupId groupId, String name, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        GroupRecord group = changeableGroup(groupId, caller);
        group.name = name;
        return savedGroup(groupId, group);
    }

    public synchronized GroupInfo addGroupMember(GroupId groupId, PrincipalId member, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        return addGroupMembers(groupId, new PrincipalId[] { member }, caller);
    }

    public synchronized GroupInfo addGroupMembers(GroupId groupId, PrincipalId[] member, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        GroupRecord group = changeableGroup(groupId, caller);
        for (PrincipalId principal : member) {
            if (principal instanceof GroupId && !(principal instanceof AllPrincipalsId)) {
                group((GroupId) principal);
            }
        }
        for (PrincipalId principal : member) {
            group.members.add(principal);
        }
        return savedGroup(groupId, group);
    }

    public synchronized GroupInfo removeGroupMember(GroupId groupId, PrincipalId member, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        return removeGroupMembers(groupId, new PrincipalId[] { member }, caller);
    }

    public synchronized GroupInfo removeGroupMembers(GroupId groupId, PrincipalId[] member, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        GroupRecord group = changeableGroup(groupId, caller);
        for (PrincipalId principal : member) {
            group.members.remove(principal);
        }
        return savedGroup(groupId, group);
    }

    public synchronized GroupInfo addGroupOwner(GroupId groupId, PrincipalId member, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        GroupRecord group = changeableGroup(groupId, caller);
        group.owners.add(member);
        return savedGroup(groupId, group);
    }

    public synchronized GroupInfo removeGroupOwner(GroupId groupId, PrincipalId member, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        GroupRecord group = changeableGroup(groupId, caller);
        group.owners.remove(member);
        return savedGroup(groupId, group);
    }

    public synchronized boolean isGroupOwner(GroupId groupId, PrincipalId owner) throws FinderException
    {
        return isOwner(group(groupId).owners, owner);
    }

    public synchronized GroupId[] findGroupsByName(String name)
    {
        // SQL LIKE patterns: % any text, _ one character
        StringBuilder regex = new StringBuilder();
        for (String part : name.split("(?=[%_])|(?<=[%_])")) {
            regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        List<GroupId> ids = new ArrayList<GroupId>();
        for (Map.Entry<Integer, GroupRecord> entry : _state.groups.entrySet()) {
            String groupName = entry.getValue().name;
            if (groupName != null && pattern.matcher(groupName).matches()) {
                ids.add(new GroupId(entry.getKey()));
            }
        }
        return ids.toArray(new GroupId[ids.size()]);
    }

    public synchronized GroupId[] findGroupsByMember(PrincipalId groupMember)
    {
        List<GroupId> ids = new ArrayList<GroupId>();
        for (Map.Entry<Integer, GroupRecord> entry : _state.groups.entrySet()) {
            if (entry.getValue().members.contains(groupMember)) {
                ids.add(new GroupId(entry.getKey()));
            }
        }
        return ids.toArray(new GroupId[ids.size()]);
    }

    public synchronized GroupId[] findGroupsByOwner(PrincipalId owner)
    {
        List<GroupId> ids = new ArrayList<GroupId>();
        for (Map.Entry<Integer, GroupRecord> entry : _state.groups.entrySet()) {
            if (entry.getValue().owners.contains(owner)) {
                ids.add(new GroupId(entry.getKey()));
            }
        }
        return ids.toArray(new GroupId[ids.size()]);
    }

    public synchronized boolean isMemberOf(GroupId groupId, PrincipalId principal) throws FinderException
    {
        if (!(groupId instanceof AllPrincipalsId)) {
            group(groupId);
        }
        return isMember(groupId, principal, new HashSet<GroupId>());
    }

    // ---- LDAP, which the stand-in does not connect to

    public GroupInfo findGroupByLdapDistinguishedName(String distinguishedName) throws FinderException
    {
        throw new FinderException("No LDAP directory is configured: " + distinguishedName);
    }

    public GroupId[] findAllLdapGroups()
    {
        return new GroupId[0];
    }

    public boolean isConfiguredWithLdap()
    {
        return false;
    }

    public boolean isConfiguredWithLdapGroups()
    {
        return false;
    }

    public String getDistinguishedNameByLoginName(String loginName) throws FinderException
    {
        throw new FinderException("No LDAP directory is configured: " + loginName);
    }

    public String getLoginNameByDistinguishedName(String dn) throws FinderException
    {
        throw new FinderException("No LDAP directory is configured: " + dn);
    }

    // ---- EJBObject

    public EJBHome getEJBHome()
    {
        return new UserSecurityHandlerHomeStub(this);
    }

    public Object getPrimaryKey() throws RemoteException
    {
        throw new RemoteException("The user security handler is a session object and has no primary key");
    }

    public void remove() throws RemoveException
    {
        throw new RemoveException("The user security handler is a stateless service and cannot be removed");
    }

    /**
     * Throws RemoteException in this stub, whereas getHandle on an EJB container's EJBObject
     * returns a Handle to that object.
     */
    public Handle getHandle() throws RemoteException
    {
        throw new RemoteException("The in-memory user security handler has no handle");
    }

    public boolean isIdentical(EJBObject ejbo)
    {
        return ejbo == this;
    }

    // ---- internals

    private RegisteredUser user(String loginName) throws FinderException
    {
        RegisteredUser user = loginName == null ? null : _state.users.get(loginName);
        if (user == null) {
            throw new FinderException("No registered user '" + loginName + "'");
        }
        return user;
    }

    private UserId userId(String loginName) throws FinderException
    {
        UserId userId = _state.userIds.get(loginName);
        if (userId == null && _finder != null) {
            try {
                UserId[] found = _finder.findUserIds(new String[] { "user" }, new String[] { "loginName" },
                    new int[] { OPERATOR_EQUALS }, new String[] { loginName });
                if (found != null && found.length > 0) {
                    userId = found[0];
                    _state.userIds.put(loginName, userId);
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Could not search the user data for '" + loginName + "'", e);
            }
        }
        if (userId == null) {
            throw new FinderException("No user data for the login name '" + loginName + "'");
        }
        return userId;
    }

    private static void checkPassword(String password) throws InvalidPasswordException
    {
        if (password == null || password.length() == 0) {
            throw new InvalidPasswordException("Empty password");
        }
    }

    private static void checkActive(RegisteredUser user) throws PermissionDeniedException
    {
        if (!user.active) {
            throw new PermissionDeniedException("The user '" + user.loginName + "' is not active");
        }
    }

    private void authenticate(RegisteredUser user, String password) throws AuthenticationFailureException
    {
        if (!matches(user, password)) {
            throw new AuthenticationFailureException("Wrong password for '" + user.loginName + "'");
        }
    }

    private Caller startSession(RegisteredUser user, UserId userId)
    {
        user.lastLoginTime = System.currentTimeMillis();
        user.numLogins++;
        String key = newSession(user.loginName, userId);
        save();
        return new Caller(userId, key);
    }

    private String newSession(String loginName, UserId userId)
    {
        Session session = new Session();
        session.loginName = loginName;
        session.userId = userId;
        session.expireTime = System.currentTimeMillis() + SESSION_MILLIS;
        byte[] salt = new byte[Caller.SALT_LENGTH];
        _random.nextBytes(salt);
        String key = Caller.generateSessionKey(userId, loginName, session.expireTime,
            UserSecurityConstants.staticSecret, salt);
        // expired sessions are dropped as new ones start
        long now = System.currentTimeMillis();
        for (Iterator<Session> it = _state.sessions.values().iterator(); it.hasNext();) {
            if (it.next().expireTime < now) {
                it.remove();
            }
        }
        _state.sessions.put(key, session);
        return key;
    }

    private void removeSessions(String loginName)
    {
        for (Iterator<Session> it = _state.sessions.values().iterator(); it.hasNext();) {
            if (it.next().loginName.equals(loginName)) {
                it.remove();
            }
        }
    }

    /** The caller's live session, or null. */
    private Session session(Caller caller)
    {
        if (caller == null || caller.getUserId() == null || caller.getSessionKey() == null) {
            return null;
        }
        Session session = _state.sessions.get(caller.getSessionKey());
        if (session == null || !session.userId.equals(caller.getUserId())
            || session.expireTime < System.currentTimeMillis()) {
            return null;
        }
        return session;
    }

    private UserId checkSession(Caller caller) throws InvalidSessionKeyException
    {
        if (session(caller) == null) {
            throw new InvalidSessionKeyException("Not logged in: " + caller);
        }
        return caller.getUserId();
    }

    private void checkSelfOrAdmin(String loginName, Caller caller) throws PermissionDeniedException
    {
        Session session = session(caller);
        if (session == null || !(session.loginName.equals(loginName) || session.userId.equals(_adminUserId))) {
            throw new PermissionDeniedException("The caller " + caller + " may not change the user '" + loginName + "'");
        }
    }

    private boolean isMember(GroupId groupId, PrincipalId principal, Set<GroupId> seen)
    {
        if (groupId instanceof AllPrincipalsId) {
            return true;
        }
        GroupRecord group = _state.groups.get(groupId.getGroupIdInt());
        if (group == null || !seen.add(groupId)) {
            return false;
        }
        if (group.members.contains(principal)) {
            return true;
        }
        for (PrincipalId member : group.members) {
            if (member instanceof GroupId && isMember((GroupId) member, principal, seen)) {
                return true;
            }
        }
        return false;
    }

    /** Owner directly, through a group that owns, or the administrator. */
    private boolean isOwner(Set<PrincipalId> owners, PrincipalId principal)
    {
        if (principal == null) {
            return false;
        }
        if (owners.contains(principal) || principal.equals(_adminUserId)) {
            return true;
        }
        for (PrincipalId owner : owners) {
            if (owner instanceof GroupId && isMember((GroupId) owner, principal, new HashSet<GroupId>())) {
                return true;
            }
        }
        return false;
    }

    private AclRecord acl(AclId aclId) throws FinderException
    {
        AclRecord acl = aclId == null ? null : _state.acls.get(aclId.getAclIdInt());
        if (acl == null) {
            throw new FinderException("No ACL " + aclId);
        }
        return acl;
    }

    private AclRecord changeableAcl(AclId aclId, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        AclRecord acl = acl(aclId);
        if (!isOwner(acl.owners, checkSession(caller))) {
            throw new PermissionDeniedException("The caller " + caller + " does not own " + aclId);
        }
        return acl;
    }

    private AclInfo savedAcl(AclId aclId, AclRecord acl)
    {
        save();
        return aclInfo(aclId.getAclIdInt(), acl);
    }

    private static AclInfo aclInfo(int id, AclRecord acl)
    {
        AclEntry[] entries = new AclEntry[acl.entries.size()];
        int i = 0;
        for (AclEntry entry : acl.entries.values()) {
            entries[i++] = entry.clone();
        }
        return new AclInfoImpl(new AclId(id), acl.name, acl.creationTime, acl.firstOwner, entries,
            acl.owners.toArray(new PrincipalId[acl.owners.size()]));
    }

    private GroupRecord group(GroupId groupId) throws FinderException
    {
        GroupRecord group = groupId == null ? null : _state.groups.get(groupId.getGroupIdInt());
        if (group == null) {
            throw new FinderException("No group " + groupId);
        }
        return group;
    }

    private GroupRecord changeableGroup(GroupId groupId, Caller caller)
        throws FinderException, PermissionDeniedException, InvalidSessionKeyException
    {
        GroupRecord group = group(groupId);
        if (!isOwner(group.owners, checkSession(caller))) {
            throw new PermissionDeniedException("The caller " + caller + " does not own " + groupId);
        }
        return group;
    }

    private GroupInfo savedGroup(GroupId groupId, GroupRecord group)
    {
        save();
        return groupInfo(groupId.getGroupIdInt(), group);
    }

    private static GroupInfo groupInfo(int id, GroupRecord group)
    {
        List<PrincipalId> users = new ArrayList<PrincipalId>();
        List<PrincipalId> groups = new ArrayList<PrincipalId>();
        for (PrincipalId member : group.members) {
            (member instanceof GroupId ? groups : users).add(member);
        }
        return new GroupInfoImpl(new GroupId(id), group.name, group.creationTime, group.firstOwner,
            users.toArray(new PrincipalId[users.size()]), groups.toArray(new PrincipalId[groups.size()]),
            group.owners.toArray(new PrincipalId[group.owners.size()]));
    }

    private String hash(String password)
    {
        byte[] salt = new byte[8];
        _random.nextBytes(salt);
        return hex(salt) + ":" + hex(digest(salt, password));
    }

    private static boolean matches(RegisteredUser user, String password)
    {
        if (password == null || user.passwordHash == null) {
            return false;
        }
        int colon = user.passwordHash.indexOf(':');
        String saltHex = user.passwordHash.substring(0, colon);
        byte[] salt = new byte[saltHex.length() / 2];
        for (int i = 0; i < salt.length; i++) {
            salt[i] = (byte) Integer.parseInt(saltHex.substring(2 * i, 2 * i + 2), 16);
        }
        return MessageDigest.isEqual(hex(digest(salt, password)).getBytes(),
            user.passwordHash.substring(colon + 1).getBytes());
    }

    private static byte[] digest(byte[] salt, String password)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private State load() throws IOException
    {
        if (_stateFile == null || !_stateFile.exists()) {
            return new State();
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(_stateFile));
        try {
            return (State) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unreadable user security state " + _stateFile, e);
        } finally {
            in.close();
        }
    }

    /** Writes the state through a temporary file, so a crash leaves the previous state. */
    private void save()
    {
        if (_stateFile == null) {
            return;
        }
        try {
            _stateFile.getParentFile().mkdirs();
            File tmp = new File(_stateFile.getPath() + ".tmp");
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
            try {
                out.writeObject(_state);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(_stateFile)) {
                _stateFile.delete();
                if (!tmp.renameTo(_stateFile)) {
                    throw new IOException("Could not rename " + tmp + " to " + _stateFile);
                }
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not save the user security state to " + _stateFile, e);
        }
    }
}
