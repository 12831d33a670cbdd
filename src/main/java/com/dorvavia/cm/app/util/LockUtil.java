package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

/**
 * General utility methods for LockInfo handling. 
 */
@PublicApi
public class LockUtil 
{

    /**
     * Checks to see if the current caller of the content session is able to unlock the passed content.
     * This is the case if the current caller has the permission to unlock the content 
     * in question, or if the content is locked by the current caller. 
     * 
     * @param contentId The id of the content
     * @param cmServer The ReadOnlyCMServer on which the content resides
     * @return A boolean representing the result of the check
     * @throws CMException
     */
    public static boolean isUnlockable(ContentId contentId, ReadOnlyCMServer cmServer) throws CMException
    {
        // Without a lock this is false, even for a caller with unlock permission. Expiry is not
        // checked here, and both checks always run.
        LockInfo lockInfo = cmServer.getLockInfo(contentId);
        
        // if no lock found for content return false
		if (lockInfo == null || lockInfo.getLocker() == null) 
		{
			return false;
		}
		else
		{
			boolean hasUnlockPermission = cmServer.checkPermission(contentId, "UNLOCK", true);
			boolean isLockedByMe = isLockedByUser(contentId, cmServer.getCurrentCaller(), cmServer);
			
			return hasUnlockPermission || isLockedByMe;
		}
		
    }

    /**
     * Check if the content is already locked.
     */
	public static boolean isLocked(ContentId contentId, ReadOnlyCMServer cmServer) throws CMException 
	{
		// An expired lock counts as unlocked.
		LockInfo lockInfo = cmServer.getLockInfo(contentId);
		
		// if no lock found for content return false
		if (lockInfo == null || lockInfo.getLocker() == null) 
		{
			return false;
		}
		else if (!lockInfo.hasExpired()) 
		{
			// Content is locked and the lock has not expired
			return true;
		}
		// content is locked but lock is expired 
		return false; 
	}
    
	/**
	 * Expiry is not checked, so a caller's expired lock still gives true.
	 */
	public static boolean isLockedByCaller(ContentId contentId, Caller caller, ReadOnlyCMServer cmServer) throws CMException 
	{
		LockInfo lockInfo = cmServer.getLockInfo(contentId);
		 
		// if no lock found for content return false
		if (lockInfo == null || lockInfo.getLocker() == null) 
		{
			return false;
		}
		
		if (lockInfo.isLockedBy(caller)) 
		{
			// Content is locked by caller
			return true;
		}
		else 
		{
			// Content is locked by other user
			return false;
		}       
	}

	/**
	 * Check if the provided content is able to write too.
	 * 
	 * @param content The content
	 * @param caller The caller
	 * @return true if able to write too otherwise false
	 * @throws CMException
	 */
	public static boolean isWritableForCaller(ContentRead content, Caller caller) 
		throws CMException 
	{
		LockInfo lockInfo = content.getLockInfo();
		if (LockInfo.isLockedBy(lockInfo, caller)) 
		{
			return true;
		}
		return false;
	}
	
	public static boolean isLockedByUser(ContentId contentId, Caller caller, ReadOnlyCMServer cmServer) throws CMException 
	{
		LockInfo lockInfo = cmServer.getLockInfo(contentId);
		
		// if no lock found for content return false
		if (lockInfo == null || lockInfo.getLocker() == null) 
		{
			return false;
		}
		if (lockInfo.isLockedByUser(caller)) 
		{
			// Content is locked by the caller's user
			return true;
		}
		else 
		{
			// Content is locked by other user
			return false;
		}       
	}
	
	/**
	 * Free when there is no lock or it has expired. Otherwise only the current holder may take it.
	 * Unlike the other checks, a null locker is not tested first.
	 */
	public static boolean canCallerGetLock(ContentId contentId, Caller caller, ReadOnlyCMServer cmServer) throws CMException 
	{
		LockInfo lockInfo = cmServer.getLockInfo(contentId);
		
		// if no lock found for content or the lock has expired return true
		if (lockInfo == null || lockInfo.hasExpired())
		{
			return true;
		}

		return lockInfo.isLockedBy(caller);
	}
	
	/**
	 * Expiry is not checked, so an expired lock held by someone else still gives true.
	 */
	public static boolean isLockedByOtherThanCaller(ContentId contentId, Caller caller, ReadOnlyCMServer cmServer) throws CMException 
	{
		LockInfo lockInfo = cmServer.getLockInfo(contentId);
        
		if (lockInfo == null || lockInfo.getLocker() == null) 
        {
            return false;
        }
        if (lockInfo.isLockedBy(caller)) 
        {
            // Content is locked by caller so return false
            return false;
        }
        else 
        {
            // Content is locked by other user
            return true;
        }       
	}
	
	/**
	 * Returns null when the content is not locked. The user is looked up by an external id equal
	 * to the principal id string. When that content is not UserData, the message key
	 * cm.unknown.user is returned instead of a name, for the caller to localize.
	 */
	public static String getLockerName(ReadOnlyCMServer cmServer, ContentId contentId) throws CMException 
    {
		String loginName = null;
        LockInfo lockInfo = cmServer.getLockInfo(contentId);
        if (lockInfo != null && lockInfo.getLocker() != null) 
        {
            UserId userId = lockInfo.getLocker().getUserId();
            ContentRead policy = cmServer.getContent(new ExternalContentId(userId.getPrincipalIdString()));
            if (policy instanceof UserData)
            {
                UserData userData = (UserData) policy;
                loginName = userData.getFirstname() + " " + userData.getSurname();
            }
            else 
            {
                loginName = "cm.unknown.user";
            }
        }
        return loginName;
    }
}
