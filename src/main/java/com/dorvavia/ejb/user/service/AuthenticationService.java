/*
 * Authentication contract: password or session-key login that yields a Caller, session-key
 * renewal, logout, login-state checks, setting a user's active flag, and plain credential checks.
 * Every method declares RemoteException, so a remote bean can implement it.
 */
package com.dorvavia.ejb.user.service;

import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.UserId;

import java.rmi.RemoteException;

import javax.ejb.FinderException;

public interface AuthenticationService {
    public Caller login(String loginname, String password)
        throws FinderException, AuthenticationFailureException, PermissionDeniedException, RemoteException;

    /**
     * Session-key login scoped by a site name and a UserId.
     */
    public Caller login(String sitename, UserId userId, String sessionKey)
        throws FinderException, AuthenticationFailureException, PermissionDeniedException, RemoteException;

    public String renewSessionKey(String sitename, UserId userId, String sessionKey) throws RemoteException;

    public void logout(String sessionKey) throws RemoteException;

    /**
     * The second logout form names the Caller to end and may be refused.
     */
    public void logout(String sessionKey, Caller toLogout)
        throws PermissionDeniedException, RemoteException;

    /**
     * The timeout in seconds is chosen on each call.
     */
    public boolean isLoggedIn(Caller caller, long timeoutSeconds) throws RemoteException;

    public UserInfo updateActive(String loginName, boolean active, Caller caller)
        throws PermissionDeniedException, InvalidSessionKeyException,
               FinderException, RemoteException;

    public boolean canAuthenticate(String username, String password)
        throws FinderException, RemoteException;
}
