/*
 * Each test gets its own hub under the test's temp dir and a client application connected to it,
 * and reaches users, groups and ACLs only through that client's user server. loginAndMerge hands
 * back a Caller holding a user id and session key, and the tests pass it to each change so the
 * server can check who makes it. tearDown destroys the application before the hub stops.
 */
package com.dorvavia.user.server.impl;

import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.common.codecs.Base64;
import com.dorvavia.ejb.user.UserSecurityConstants;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;

import javax.ejb.FinderException;

/**
 * Users, groups, ACLs, login and logout through a client application's user server over the hub's
 * user service.
 */
public class HubUserServerTest extends TestBase
{
    static {
        // the hub and its client run in this test's JVM (one per test class) with a secret of their own
        System.setProperty("p.sessionKeySecret", "hub-user-server-test");
    }

    private HubServer _hub;
    private StandardApplication _application;
    private CmClient _client;
    private UserServer _userServer;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        _hub = new HubServer(getTempDir());
        _hub.start();
        _application = new StandardApplication("hub-users");
        _client = _hub.connect(_application);
        _userServer = _client.getUserServer();
    }

    @Override
    protected void tearDown() throws Exception
    {
        try {
            // The finally still stops the hub and runs the base clean-up if destroy throws.
            _application.destroy();
        } finally {
            _hub.stop();
            super.tearDown();
        }
    }

    public void testAdminGrantsAGroupPermissionToANewUserWhoLogsInAndOut() throws Exception
    {
        Caller admin = _userServer.loginAndMerge("sysadmin", "sysadmin", null);
        // the new user's UserData content is created as the CM server's caller
        _client.getCMServer().setCurrentCaller(admin);
        User user = _userServer.createUser();
        user.register("editor", "secret");
        // Group and ACL are created with the admin's user id, and the admin's Caller is what the
        // changes below are made with.
        Group group = _userServer.createGroup(admin.getUserId());
        group.setName("editors", admin);
        group.addMember(user.getUserId(), admin);
        Acl acl = _userServer.createAcl(admin.getUserId());
        AclEntry entry = new AclEntry(group.getGroupId());
        entry.addPermission("1READ");
        acl.addEntry(entry, admin);

        Acl found = _userServer.findAcl(acl.getAclId());
        // The user holds 1READ only through membership in the group that the entry names; 1WRITE
        // was never granted, and the admin, not a member, lacks 1READ.
        assertTrue(found.checkPermission(user.getUserId(), "1READ"));
        assertFalse(found.checkPermission(user.getUserId(), "1WRITE"));
        assertFalse(found.checkPermission(admin.getUserId(), "1READ"));
        // The pattern edit% is expected to give the group just named editors as its first result.
        assertEquals(group.getGroupId(), _userServer.findGroupsByName("edit%")[0]);

        Caller editor = _userServer.loginAndMerge("editor", "secret", null);
        User loggedIn = _userServer.getUserByLoginName("editor");
        assertEquals(user.getUserId(), editor.getUserId());
        // The checks use this separate Caller, built from the editor's id and key, apart from the
        // one passed to logout.
        Caller kept = new Caller(editor.getUserId(), editor.getSessionKey());
        assertTrue(loggedIn.isLoggedIn(kept, 0));
        loggedIn.logout(editor);
        // After logout the same key no longer counts as logged in, while the admin's session from
        // its own login stays valid.
        assertFalse(loggedIn.isLoggedIn(kept, 0));
        assertTrue(_userServer.getUserByUserId(admin.getUserId()).isLoggedIn(admin, 0));
    }

    public void testWrongPasswordOrUnknownLoginIsRefused() throws Exception
    {
        // A wrong password and an unknown login name fail differently: the first with
        // AuthenticationFailureException, the second with FinderException.
        try {
            _userServer.loginAndMerge("sysadmin", "wrong", null);
            fail();
        } catch (AuthenticationFailureException expected) {
        }
        try {
            _userServer.loginAndMerge("nobody", "sysadmin", null);
            fail();
        } catch (FinderException expected) {
        }
    }

    public void testOnlyKeysTheHubIssuedAreValid() throws Exception
    {
        Caller admin = _userServer.loginAndMerge("sysadmin", "sysadmin", null);
        User user = _userServer.getUserByUserId(admin.getUserId());
        byte[] packet = Base64.decode(admin.getSessionKey());
        // Flipping the lowest bit of the last byte of the decoded key makes its check against the
        // secret fail.
        packet[packet.length - 1] ^= 1;
        Caller tampered = new Caller(admin.getUserId(), Base64.encodeBytes(packet, 8));
        assertFalse(tampered.validateSessionKey(UserSecurityConstants.staticSecret));
        assertFalse(user.isLoggedIn(tampered, 0));

        // well formed, but never issued by the hub
        Caller forged = new Caller(admin.getUserId(), Caller.generateSessionKey(admin.getUserId(), "sysadmin",
            System.currentTimeMillis() + 60000, UserSecurityConstants.staticSecret, new byte[Caller.SALT_LENGTH]));
        // The forged key is signed with the same secret and expires a minute ahead, so its own
        // check passes; still it isn't logged in, and a change made with it throws
        // InvalidSessionKeyException.
        assertTrue(forged.validateSessionKey(UserSecurityConstants.staticSecret));
        assertFalse(user.isLoggedIn(forged, 0));
        Group group = _userServer.createGroup(admin.getUserId());
        try {
            group.setName("forged", forged);
            fail();
        } catch (InvalidSessionKeyException expected) {
        }
    }

    public void testKeysOfTheBuiltInSecretAreRefusedWhenTheSecretIsSet() throws Exception
    {
        Caller admin = _userServer.loginAndMerge("sysadmin", "sysadmin", null);
        Caller builtIn = new Caller(admin.getUserId(), Caller.generateSessionKey(admin.getUserId(), "sysadmin",
            System.currentTimeMillis() + 60000, "dorvavia-session-key-secret-v1".getBytes("UTF-8"), new byte[Caller.SALT_LENGTH]));
        // The static block sets p.sessionKeySecret before any test here runs, so a key signed with
        // the built-in literal instead must fail against staticSecret.
        assertFalse(builtIn.validateSessionKey(UserSecurityConstants.staticSecret));
    }

    public void testUserMayNotChangeWhatOthersOwn() throws Exception
    {
        Caller admin = _userServer.loginAndMerge("sysadmin", "sysadmin", null);
        _client.getCMServer().setCurrentCaller(admin);
        Group group = _userServer.createGroup(admin.getUserId());
        Acl acl = _userServer.createAcl(admin.getUserId());
        User guest = _userServer.createUser();
        guest.register("guest", "secret");
        Caller caller = _userServer.loginAndMerge("guest", "secret", null);

        // The guest is logged in but owns neither the admin's group, nor the ACL, nor the admin's
        // session, so each change is refused with PermissionDeniedException.
        try {
            group.addMember(guest.getUserId(), caller);
            fail();
        } catch (PermissionDeniedException expected) {
        }
        try {
            acl.addEntry(new AclEntry(guest.getUserId()), caller);
            fail();
        } catch (PermissionDeniedException expected) {
        }
        try {
            _userServer.getUserByUserId(admin.getUserId()).logout(caller);
            fail();
        } catch (PermissionDeniedException expected) {
        }
        // The refused calls left no member and no entry behind.
        assertFalse(group.isMember(guest.getUserId()));
        assertNull(_userServer.findAcl(acl.getAclId()).getEntry(guest.getUserId()));
    }
}
