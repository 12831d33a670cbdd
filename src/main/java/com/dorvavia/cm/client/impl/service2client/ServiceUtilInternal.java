/*
 * Static helpers of two kinds. The create methods turn service-layer exceptions into client
 * exception types, each wrapping an inner server-style exception that keeps the service exception
 * as its cause. The throw methods turn a status code into the matching service exception. A null
 * source message is replaced by an empty string before it is wrapped. Particular status codes
 * select the service-unavailable subclass of the client exception. throwGetContentException checks
 * not-found, then security, then server status, and the last check always throws.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.ServerRuntimeException;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.cm.client.impl.exceptions.LockException;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.client.impl.exceptions.ServiceUnavailableFinderException;
import com.dorvavia.cm.client.impl.exceptions.ServiceUnavailableLockException;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.user.server.Caller;

import javax.ejb.FinderException;

/**
 *  Creates exceptions for the client, based on the exceptions originating in
 *  the service. Adds port for new exceptions from CMClient-API to old
 *  Exceptions if implementing the UserServer and CMServer interfaces.
 */
public class ServiceUtilInternal extends ServiceUtil {
    
    // UserServer.
    
    static public PermissionDeniedException createNewPermissionDeniedException(
            String msg) {
        // Builds the inner user-server exception without a cause; use the two-argument form when a
        // service exception should stay reachable.
        return new PermissionDeniedException(
                new com.dorvavia.user.server.PermissionDeniedException(msg));
    }
    
    static public PermissionDeniedException createPermissionDeniedException(String msg,
            CMSSecurityException cause) {
        com.dorvavia.user.server.PermissionDeniedException inner = 
            new com.dorvavia.user.server.PermissionDeniedException(msg);
        // initCause is set on the inner exception, so the service exception is reached through the
        // inner exception's cause. It may only be set once, which holds for the freshly built
        // instance.
        inner.initCause(cause);
        return new PermissionDeniedException(inner);
    }
    
    /**
     * @param source An CMSSecurityException.
     */
    static public PermissionDeniedException createPermissionDeniedException(CMSSecurityException source) {
        String message = source.getMessage();
        
        // Replaces a null message with an empty string before it is passed on.
        if (message == null) {
            message = "";
        }
        
        return createPermissionDeniedException(message, source);
    }

    // CMServer
    
    /**
     *  Creates a lock Exception
     * @param source An CMSConflictException conflict exception.
     */
    public static LockException createLockException(CMSConflictException source) {
        String message = source.getMessage();
        
        if (message == null) {
            message = "";
        }
        
        // The inner exception carries the converted lock info, which is null when the service
        // exception has none.
        com.dorvavia.ejb.cm.LockException serverException =
            new com.dorvavia.ejb.cm.LockException(message,
                    convertLockInfo(source.getLockInfo()));

        serverException.initCause(source);

        // Status 40920 selects ServiceUnavailableLockException; any other code gives a plain
        // LockException. Both wrap the same inner exception.
        if (40920 == source.getStatusCode()) {
            return new ServiceUnavailableLockException(serverException);
        } else {
            return new LockException(serverException);
        }
    }
    
    private static LockInfo convertLockInfo(
            com.dorvavia.service.cm.api.lock.LockInfo lock) 
    {
        if (lock == null) {
            return null;
        }

        // Converts the locked id and the locker subject to client types; the timeout time is
        // copied as it is.
        com.dorvavia.cm.ContentId locked = convertContentId(lock.getLocked());
        return new LockInfo(convertCMSubject(lock.getLocker()),
                locked, lock.getLockTimeoutTime());
    }

    public static LockException createNewLockException(String message, int errorCode) {
        // The error code is handed to the client LockException; assertLocked passes 0.
        return new LockException(new com.dorvavia.ejb.cm.LockException(message), errorCode);
    }
    
    static public void assertLocked(LockInfo lockInfo, VersionedContentId contentId,
            CMSubject caller)
        throws LockException
        {
            // The service subject is converted to a Caller because LockInfo.isLockedBy compares
            // against that type.
            Caller realCaller = convertCMSubject(caller);
            
            if (!LockInfo.isLockedBy(lockInfo, realCaller)) {
                String msg = "Content " + contentId.getContentId().getContentIdString() +
                             " is not locked by caller " + realCaller;
                
                // With no lock info, the message only names the content and the caller. Otherwise
                // it adds the current locker, and "(expired)" if that lock has passed its timeout.
                if (lockInfo != null) {
                    msg += "; caller " + lockInfo.getLocker() + " has " +
                           " lock";
                    if (lockInfo.hasExpired()) {
                        msg += " (expired)";
                    }
                }
                
                throw ServiceUtilInternal.createNewLockException(msg, 0);
            }
    }

    /**
     * @param source An CMSNotFoundException.
     */
    static public EJBFinderException createFinderException(CMSNotFoundException source) {
        String message = source.getMessage();
        
        if (message == null) {
            message = "";
        }
        
        // javax.ejb.FinderException takes only a message, so the cause is attached afterwards with
        // initCause.
        FinderException serverException = new FinderException(message);
        serverException.initCause(source);
        
        // Status 40420 selects ServiceUnavailableFinderException; any other code gives a plain
        // EJBFinderException.
        if (40420 == source.getStatusCode()) {
            return new ServiceUnavailableFinderException(serverException);
        } else {
            return new EJBFinderException(serverException);
        }
    }
    
    static public EJBFinderException createNewFinderException(String message) {
        // No cause is attached, because there is no service exception to keep.
        return new EJBFinderException(new FinderException(message));
    }
    
    /**
     * @param source An Exception.
     */
    static public ServerRuntimeException createServerRuntimeException(Exception source) {
        return new ServerRuntimeException(source);
    }
    
    static public ServerRuntimeException createNewServerRuntimeException(String message) {
        return new ServerRuntimeException(message);
    }
    
    /**
     * Throw the appropriate exception, if the status code indicates this.
     */
    static public void throwIfNotFoundException(int statusCode, String msg)
        throws CMSNotFoundException {
        // Which codes count as not-found is decided by StatusCode, and the code is kept on the
        // thrown exception.
        if (StatusCode.isNotFoundException(statusCode)) {
            throw new CMSNotFoundException(statusCode, msg);
        }
    }
    
    static public void throwIfSecurityException(int statusCode, String msg)
        throws CMSSecurityException {
        // Only the exact code 40100 throws here; any other code returns normally.
        if (40100 == statusCode) {
            throw new CMSSecurityException(statusCode, msg);
        }
    }
    
    static public void throwServerException(int statusCode, String msg) {
        // Always throws: the method declares no checked exceptions, so CMSServerException must be
        // unchecked. A code that StatusCode does not class as a server error becomes 50000, with
        // the original code added to the message; for example, status 123 with "Error getting
        // content x" gives "Error getting content x (got status 123)".
        if (StatusCode.isServerException(statusCode)) {
            throw new CMSServerException(statusCode, msg);
        } else {
            throw new CMSServerException(50000, 
                    msg + " (got status " + statusCode + ")");
        }
    }

    static public void throwGetContentException(int statusCode, RealContentId rcid,
            CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException {
        // The order sets precedence: a not-found code wins over a security code, and anything left
        // falls to throwServerException, so this method never returns normally.
        throwIfNotFoundException(statusCode, "Can not find content " + rcid);
        throwIfSecurityException(statusCode, "Caller " + caller +
                " not get content " + rcid);
        throwServerException(statusCode, "Error getting content " + rcid);
    }

    static public void throwGetContentException(int statusCode,
            com.dorvavia.service.cm.api.ContentId cid, int viewId,
            CMSubject caller)
        throws CMSSecurityException, CMSNotFoundException {
        // Same sequence as the RealContentId overload, with the view id added to every message.
        throwIfNotFoundException(statusCode, "Can not find content "
                + cid + " on view " + viewId);
        throwIfSecurityException(statusCode, "Caller " + caller +
                " not get content " + cid + " on view " + viewId);
        throwServerException(statusCode, "Error getting content " + cid +
                " on view " + viewId);
    }

}
