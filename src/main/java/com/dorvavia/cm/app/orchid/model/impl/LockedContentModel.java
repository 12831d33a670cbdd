/*
 * Reports on content locks and releases them through the inherited cmServer connection.
 * isUnlockable checks the UNLOCKABLE capability for the current userId and caller. unlock
 * force-unlocks the latest version of one content, and unlockAll calls unlock for each lock that
 * findAllLocks returns. The read methods turn LockInfo into an expiry Date, a display name for the
 * locked content and a friendly name for the lock owner. They log failures and fall back to null
 * or to the id string.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LockedContentModel extends CMModel {
	private static String CLASS = LockedContentModel.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	public LockedContentModel() {
	}

	/**
	 * Passes null for the two remaining arguments of hasCapability; a CMException from the check
	 * propagates to the caller.
	 */
	public boolean isUnlockable(ContentId contentId) throws CMException {
		return
			CapabilityNames.hasCapability(
				CapabilityNames.UNLOCKABLE,
				contentId,
				null,
				cmServer,
				userId,
				caller,
				null
			);
	}
	
	public void unlockAll() throws ErrorMessageException {
		try {
			LockInfo[] lockArray = cmServer.findAllLocks();
			// The ErrorMessageException from unlock is not caught here. The first failure stops
			// the loop, and locks released before it stay released.
			for(int i=0; i<lockArray.length; i++) {
				unlock(lockArray[i].getLocked());
			}
		}
		catch (CMException e) {
			logger.logp(
				Level.WARNING,
				CLASS,
				"unlockAll",
				"Could not unlock all locked" + e
			);
			
			// Only a failure to list the locks lands here; it is wrapped with the
			// cm.msg.ErrorWhileUnlocking key.
			throw new ErrorMessageException(
				"Could not unlock all content",
				"cm.msg.ErrorWhileUnlocking",
				null,
				e
			);
		}
		
	}
	
	public void unlock(ContentId contentId) throws ErrorMessageException {
		try {
			// The lock is removed from the latest version, whichever version contentId names. The
			// result is cast to Content to reach forcedUnlock.
			Content content =
				(Content) cmServer.getContent(contentId.getLatestVersionId());
			content.forcedUnlock();
		} catch (CMException e) {
			logger.logp(
				Level.WARNING,
				CLASS,
				"unlock",
				"Could not unlock content with id " + contentId,
				e
			);

			throw new ErrorMessageException(
				"Could not unlock content with id " + contentId,
				"cm.msg.ErrorWhileUnlocking",
				null,
				e
			);
		}
	}

	public Date lockedUntil(ContentId contentId) {
		try {
			LockInfo lockInfo = cmServer.getLockInfo(contentId);
	        // The timeout value goes to the Date constructor, which reads it as milliseconds since
	        // the epoch.
	        return new Date(lockInfo.getLockTimeoutTime());
		} catch (CMException e) {
			logger.logp(
				Level.WARNING,
				CLASS,
				"unlock",
				"Could not get lock info for id " + contentId,
				e
			);
			return null;
		}		
	}

	public String getLockedContentName(ContentId contentId) {
		try {
			String contentName = null;
            
            // The name comes from the first step that yields one: the exact version if it exists,
            // then the latest version, then the raw id string.
            if (cmServer.contentExists(contentId)) {
                ContentRead content = getContent(contentId);
                contentName = content.getName();
            }
            
            if (contentName == null) {
                ContentRead content =
                    getContent(contentId.getLatestVersionId());
                if (content != null) {
                    contentName = content.getName();
                }
            }
            
            if (contentName == null)
                contentName = contentId.getContentIdString();
            
			return contentName;
		} catch (Exception e) {
			logger.logp(
				Level.WARNING,
				CLASS,
				"unlock",
				"Could not get 'locked content name' info for id " + contentId,
				e
			);
			// Any exception from the lookups above falls back to the id string.
			return contentId.getContentIdString();
		}		
	}

	public String getLockOwnerName(ContentId contentId) {
		try {
			LockInfo lockInfo = cmServer.getLockInfo(contentId);
			return getLockOwnerName(lockInfo);
		} catch (Exception e) {
			logger.logp(
				Level.WARNING,
				CLASS,
				"unlock",
				"Could not get lock info for id " + contentId,
				e
			);
			return null;
		}		
	}

	public String getLockOwnerName(LockInfo lockInfo) {
		if(lockInfo != null) {
			// A missing LockInfo, a missing locker or any failure resolving the user all lead to
			// null.
			Caller caller = lockInfo.getLocker();
			if(caller != null) {
				try {
					UserId userId = caller.getUserId();

					// The locker's principal id string is wrapped as an external content id, and
					// the UserData policy is loaded with it.
					UserData userData =
						(UserData) cmServer.getPolicy(
							new ExternalContentId(userId.getPrincipalIdString()
						));

					// The display name is built from the login name, first name and surname.
					return CMUserUtil.getFriendlyName(
						userData.getLoginName(),
						userData.getFirstname(),
						userData.getSurname()
					);
				} catch (Exception e) {
					logger.logp(
						Level.WARNING,
						CLASS,
						"unlock",
						"Could not get info for content lock ",
						e
					);
					
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}		
	}
}
