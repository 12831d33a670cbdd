package com.dorvavia.mail;

import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.PermissionDeniedException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Checks a caller's newsletter permissions (newsletterView, newsletterAdmin, ...) on the server's
 * global ACL. The access methods also require a logged-in caller.
 */
public interface NewsLetterSecurity extends Remote
{
    boolean checkPermission(String perm, Caller caller)
        throws RemoteException;

    /**
     * True if the caller has newsletterView or newsletterAdmin.
     */
    boolean checkAccess(Caller caller)
        throws RemoteException;

    boolean checkAccess(String perm, Caller caller)
        throws RemoteException;

    void assertPermission(String perm, Caller caller)
        throws PermissionDeniedException, RemoteException;

    void assertAccess(String perm, Caller caller)
        throws PermissionDeniedException, RemoteException;
}
