/*
 * Wraps the repository lock service for the web layer, returning results as a map from content id
 * to WebServiceLockInfo with a readable locker name. Each operation first checks a per-id
 * permission as the requesting subject and only then calls the lock service. Lock, steal and
 * unlock turn a lock conflict into a ConflictException that carries the other users' current
 * locks, fetched through getLocks. The three services are injected by Guice and hold no
 * per-request state; the shared CM server's current caller is swapped only inside
 * assertPermission.
 */
package com.dorvavia.cm.webservice.lock;

import com.google.inject.Inject;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.cm.webservice.lock.exception.ConflictException;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.service.cm.standard.lock.StdLockInfo;
import com.dorvavia.user.server.Caller;

import java.util.HashMap;
import java.util.List;

public class LockServiceFrontEnd {
    @Inject
    private LockService _lockService;

    @Inject
    private ContentService _contentService;

    @Inject
    private ReadOnlyCMServer _cmServer;

    /**
     * Needs READ on every id before anything is read. The map holds one entry per reported lock,
     * keyed by the locked id, and ids without a lock are simply absent.
     */
    public HashMap<ContentId, WebServiceLockInfo> getLocks(List<StdContentId> contentIds, CMSubject subject,
            LockInfoFilter filter) throws CMException, CMSSecurityException {
        assertPermission(contentIds, "READ", subject);

        LockInfo[] locks = _lockService.getLocks(contentIds.toArray(new StdContentId[contentIds.size()]), subject);

        // A null array from the lock service is treated as no locks, which gives an empty map.
        if (locks == null) {
            locks = new LockInfo[0];
        }

        HashMap<ContentId, WebServiceLockInfo> response = new HashMap<ContentId, WebServiceLockInfo>(contentIds.size());

        for (LockInfo lockInfo : locks) {
        	// Null slots in the returned array are skipped.
        	if (lockInfo == null) {
        		continue;
        	}
        	
        	// Ownership is decided only by comparing the principal of the subject with that of the
        	// locker.
        	boolean isMine = StringUtil.equals(subject.getPrincipal(), lockInfo.getLocker().getPrincipal());
        	
        	if (isMine && !filter.includeMine) {
        		continue;
        	}
        	
        	if (!filter.includeOthers) {
        		continue;
        	}
        	
            // The locker's principal is resolved to that user's content so its name fields can be
            // read, which costs two content service calls per reported lock.
            ContentId userContentId = _contentService.translateExternalId(lockInfo.getLocker().getPrincipal(), subject);

            ContentTransfer userData = _contentService.getContent(userContentId, 0, -1L,
                    StdContentTransferFilter.DATA_FILTER, subject);

            String firstName = userData.getContentData().getComponent("FirstName", "value");
            String lastName = userData.getContentData().getComponent("LastName", "value");
            String loginName = userData.getContentData().getComponent("user", "loginName");

            // The name is "First Last" when both parts exist and the single present part
            // otherwise. The login name is used only when both are missing. For example, FirstName
            // "Ada" with no LastName gives "Ada".
            StringBuilder userName = new StringBuilder();

            String sep = "";
            
            if (firstName != null) {
                userName.append(firstName);
                sep = " ";
            }
            
            if (lastName != null) {
                userName.append(sep);
                userName.append(lastName);
            }
            
            if (userName.length() == 0) {
                userName.append(loginName);
            }

            WebServiceLockInfo webServiceLockInfo = new WebServiceLockInfo(lockInfo.getLocked(), lockInfo
                    .getLockTimeoutTime(), userName.toString());

            // An id appears in the response only if its lock passed the filter.
            response.put(lockInfo.getLocked(), webServiceLockInfo);
        }

        return response;
    }

    /**
     * Needs WRITE on every id. On success it reads back the current locks on all the ids through
     * getLocks, with no filtering by holder.
     */
    public HashMap<ContentId, WebServiceLockInfo> lock(List<StdContentId> contentIds, long expireTimeoutMillis,
            CMSubject subject) throws CMException, CMSSecurityException, CMSServerException, ConflictException {
        assertPermission(contentIds, "WRITE", subject);

        try {
            _lockService.lock(contentIds.toArray(new ContentId[contentIds.size()]), expireTimeoutMillis, subject);
        } catch (CMSConflictException e) {
            // The conflict response lists only locks held by others. This lookup runs its own READ
            // check and can throw.
            throw new ConflictException(getLocks(contentIds, subject, LockInfoFilter.OTHERS_FILTER), e.getMessage(), e);
        }

        return getLocks(contentIds, subject, LockInfoFilter.ALL_FILTER);
    }

    public HashMap<ContentId, WebServiceLockInfo> stealLocks(List<StdContentId> contentIds, long expireTimeoutMillis,
            CMSubject subject) throws CMException, CMSSecurityException, CMSServerException, ConflictException {
        assertPermission(contentIds, "WRITE", subject);

        // The lock service takes over only the current locks, so each entry is the id's current
        // lock; an id without one gets an entry with only the id and the timeout, which it refuses.
        // Entries follow the list order. The stealing subject is passed separately.
        LockInfo[] fakeLockInfos = new LockInfo[contentIds.size()];
        
        // Position in fakeLockInfos, kept in step with the list iteration because an enhanced for
        // gives no index.
        int i = 0;
        
        for (StdContentId id : contentIds) {
            // One lock service call is made per id, and all of them happen before the steal call.
            LockInfo current = _lockService.getLock(id, subject);
            fakeLockInfos[i] = current != null ? current : new StdLockInfo(id, null, expireTimeoutMillis);
            i++;
        }

        try {
            _lockService.stealLocks(fakeLockInfos, subject);
        } catch (CMSConflictException e) {
            throw new ConflictException(getLocks(contentIds, subject, LockInfoFilter.OTHERS_FILTER), e.getMessage(), e);
        }

        return getLocks(contentIds, subject, LockInfoFilter.ALL_FILTER);
    }

    /**
     * Runs checkPermission as the request's subject by making it the CM server's current caller
     * for the duration of the checks. The finally restores the previous caller even when a check
     * fails or throws. The first id that lacks the permission ends the loop with error code 50200.
     */
    private void assertPermission(List<StdContentId> contentIds, String permission, CMSubject subject)
            throws CMException, CMSSecurityException {
        Caller caller = ServiceUtil.convertCMSubject(subject);

        Caller originalCaller = _cmServer.getCurrentCaller();

        _cmServer.setCurrentCaller(caller);

        try {
            for (StdContentId stdContentId : contentIds) {
                if (!_cmServer.checkPermission(ServiceUtil.convertContentId(stdContentId),
                        PermissionFactory.create(permission, stdContentId.getMajor()), true)) {
                    throw new CMSSecurityException(50200, "Not permitted to lock "
                            + stdContentId.getContentIdString());
                }
            }
        } finally {
            _cmServer.setCurrentCaller(originalCaller);
        }
    }

    /**
     * Needs WRITE on every id and returns nothing on success. A conflict is reported the same way
     * as in lock.
     */
    public void unlock(List<StdContentId> contentIds, CMSubject subject) throws CMSServerException,
            CMSSecurityException, ConflictException, CMException {
        assertPermission(contentIds, "WRITE", subject);

        try {
            _lockService.unlock(contentIds.toArray(new ContentId[contentIds.size()]), subject);
        } catch (CMSConflictException e) {
            throw new ConflictException(getLocks(contentIds, subject, LockInfoFilter.OTHERS_FILTER), e.getMessage(), e);
        }
    }
}
