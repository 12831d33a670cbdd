package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentHistory;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.impl.ContentHistoryImpl;
import com.dorvavia.cm.client.impl.ContentInfoImpl;
import com.dorvavia.cm.client.impl.MajorInfoImpl;
import com.dorvavia.cm.client.impl.VersionInfoImpl;
import com.dorvavia.common.io.FileUtil;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.lock.StdLockInfo;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

/**
 * A stateless class containing methods for converting objects between
 * the old and new APIs. 
 */
public class CMObjectConverter
{
    /**
     * Convert {@link com.dorvavia.service.cm.api.ContentId} to
     * {@link ContentId} by creating an instance of ContentId.
     * 
     * @param serviceContentId the new object to convert
     * @return the old object
     */
    public ContentId convertContentId(com.dorvavia.service.cm.api.ContentId serviceContentId)
    {
        // A null id converts to null.
        if (serviceContentId == null)
            return null;
        
        // A RealContentId carries a commit id, so it becomes a VersionedContentId. Any other id
        // keeps only its major and minor parts.
        if (serviceContentId instanceof RealContentId)
            return convertRealContentId((RealContentId) serviceContentId);
        else
            return new ContentId(serviceContentId.getMajor(), serviceContentId.getMinor());
    }
    
    /**
     * Convert {@link com.dorvavia.service.cm.api.RealContentId} to
     * {@link VersionedContentId} by creating an instance of VersionedContentId.
     * 
     * @param serviceContentId the new object to convert
     * @return the old object
     */
    public VersionedContentId convertRealContentId(RealContentId serviceContentId)
    {
        if (serviceContentId == null)
            return null;
        
        // The commit id is a long on the service side and is narrowed to the int version that
        // VersionedContentId holds.
        return new VersionedContentId(serviceContentId.getMajor(),
                serviceContentId.getMinor(), (int) serviceContentId.getCommitId());
    }
    
    /**
     * Convert {@link com.dorvavia.service.cm.api.MajorInfo} to {@link MajorInfo}
     * by creating an instance of MajorInfoImpl.
     * 
     * @param serviceMajorInfo the new object to convert
     * @return the old object
     */
    public MajorInfo convertMajorInfo(com.dorvavia.service.cm.api.content.MajorInfo serviceMajorInfo)
    {
        // There is no null check here, so a null argument throws NullPointerException.
        return new MajorInfoImpl(serviceMajorInfo.getId(), serviceMajorInfo.getName());
    }

    /**
     * Convert {@link com.dorvavia.service.cm.api.VersionInfo} to {@link VersionInfo}
     * by creating an instance of VersionInfoImpl.
     * 
     * @param versionInfo the new object to convert
     * @return the old object
     */
    public VersionInfo convertVersionInfo(com.dorvavia.service.cm.api.content.VersionInfo versionInfo)
    {
        // The committer name may be null. In that case both user ids below are null.
        String committedByName = versionInfo.getCommittedBy();
        UserId committedBy = committedByName != null ? new UserId(committedByName) : null;
        // The service version info names only one user, so the creator is set to the committer.
        UserId createdBy = committedBy;
        long committedTime = versionInfo.getCommittedTime();

        int version = (int) versionInfo.getRealContentId().getCommitId();
        
        // The head id is always 0 for converted versions.
        int headId = 0;
        
        // -99 is passed when there is no previous version. Otherwise the previous commit id is
        // narrowed to int.
        int pVersion = (int) (versionInfo.getPreviousVersion() != null ? versionInfo.getPreviousVersion().getCommitId() : -99);
        
        return new VersionInfoImpl(version, headId, pVersion, committedTime, createdBy, committedBy);
    }


    /**
     * Convert {@link com.dorvavia.service.cm.api.content.ContentInfo} to {@link ContentInfo}
     * by creating an instance of ContentInfoImpl.
     * 
     * @param contentInfo the new object to convert
     * @return the old object
     */
    public ContentInfo convertContentInfo(com.dorvavia.service.cm.api.content.ContentInfo contentInfo)
    {
        // The security id and ACL id convert to null when absent. The latest committed id must be
        // non-null, or this throws.
        return new ContentInfoImpl(new ContentId(convertContentId(contentInfo.getContentId())), contentInfo.isVersionedContent(), 
                contentInfo.getExternalId(), convertUserId(contentInfo.getCreatedBy()), 
                contentInfo.getCreationTime(), 
                (int) contentInfo.getLatestCommittedId().getCommitId(), 
                convertContentId(contentInfo.getSecurityId()), 
                convertAclId(contentInfo.getAclId()));
    }

    /**
     * Convert {@link com.dorvavia.service.cm.api.lock.LockInfo} to {@link LockInfo}
     * by creating an instance of LockInfo.
     * 
     * @param lock the new object to convert
     * @param version the lock version, or -2 if the client wants a
     * non-versioned lock info 
     * @return the old object
     */
    public LockInfo convertLockInfo(com.dorvavia.service.cm.api.lock.LockInfo lock, int version)
    {
        if (lock == null)
            return null;
        
        // The locked id is converted first. It is then wrapped with the requested version unless
        // the caller passed -2 for a non-versioned lock.
        ContentId locked = convertContentId(lock.getLocked());
        
        // Wrapping replaces any commit id carried by the converted id with the given version.
        if (version != -2)
            locked = new VersionedContentId(locked, version);
        
        return new LockInfo(convertCaller(lock.getLocker()), locked, lock.getLockTimeoutTime());
    }
    
    /**
     * Convert {@link LockInfo} to {@link com.dorvavia.service.cm.api.lock.LockInfo}
     * by creating an instance of StdLockInfo.
     * 
     * @param lock the old object to convert
     * @return the new object
     */
    public com.dorvavia.service.cm.api.lock.LockInfo convertLockInfo(final LockInfo lock)
    {
        if (lock == null)
            return null;
        
        // Both parts convert to null when absent. The timeout is copied as is.
        final com.dorvavia.service.cm.api.ContentId locked = convertContentId(lock.getLocked());
        final CMSubject locker = convertCaller(lock.getLocker());
        
        return new StdLockInfo(locked, locker, lock.getLockTimeoutTime());
    }

    /**
     * Convert a {@link com.dorvavia.service.cm.api.content.ContentHistory} to 
     * {@link ContentHistory} by creating an instance of ContentHistoryImpl.
     * 
     * @param history the {@link com.dorvavia.service.cm.api.content.ContentHistory} to convert
     * @return a {@link ContentHistory} 
     */
    public ContentHistory convertContentHistory(com.dorvavia.service.cm.api.content.ContentHistory history)
    {
        com.dorvavia.service.cm.api.content.VersionInfo serviceVersionInfos[] = history
                .getVersionInfos();

        // Builds one converted VersionInfo per service version, in the same order.
        VersionInfo versionInfos[] = new VersionInfo[serviceVersionInfos.length];

        for (int vi = 0; vi < serviceVersionInfos.length; vi++)
        {
            versionInfos[vi] = convertVersionInfo(serviceVersionInfos[vi]);
        }

        // Versioned content gets -99. Non-versioned content takes the version of the first entry,
        // so its history must hold at least one version.
        return new ContentHistoryImpl(convertContentInfo(history), versionInfos, history
                .isVersionedContent() ? -99 : versionInfos[0].getVersion());
    }

    /**
     * Only the minor part is used, so an id with major 5 and minor 12 gives AclId(12). A null
     * reference gives null.
     */
    public AclId convertAclId(com.dorvavia.service.cm.api.ContentId aclIdRef)
    {
        AclId result = null;
        
        if (aclIdRef != null)
            result = new AclId(aclIdRef.getMinor());
        
        return result;
    }

    /**
     * Convert {@link Caller} to {@link CMSubject} by creating an instance 
     * of StdCMSubject.
     * 
     * @param caller the old object to convert
     * @return the new object
     */
    public CMSubject convertCaller(final Caller caller)
    {
        if (caller == null)
            return null;

        final String principal = convertUserId(caller.getUserId());

        // Only the principal string and session key are carried over. The third argument is always
        // null.
        return new StdCMSubject(principal, caller.getSessionKey(), null);
    }
    
    /**
     * Convert {@link CMSubject} to {@link Caller} by creating an instance 
     * of Caller.
     * 
     * @param caller the new object to convert
     * @return the old object
     */
    public Caller convertCaller(final CMSubject caller)
    {
        if (caller == null)
            return null;
        
        // The principal string becomes a UserId, or null when absent.
        return new Caller(convertUserId(caller.getPrincipal()), 
                caller.getPublicCredentials());
    }

    /**
     * Convert {@link UserId} to {@link String}.
     * 
     * @param userId the object to convert
     * @return the converted object
     */
    public String convertUserId(UserId userId)
    {
        // A null UserId gives a null string.
        String userIdString = null;
        
        if (userId != null)
            userIdString = userId.getPrincipalIdString();
        
        return userIdString;
    }

    /**
     * Convert {@link String} to {@link UserId}.
     * 
     * @param userIdString the object to convert
     * @return the converted object
     */
    public UserId convertUserId(String userIdString)
    {
        // A null string gives a null UserId.
        UserId userId = null;
        
        if (userIdString != null)
            userId = new UserId(userIdString);
        
        return userId;
    }
  
    /**
     * Convert {@link ContentId} to {@link com.dorvavia.service.cm.api.ContentId} 
     * by creating an instance of StdContentId.
     * 
     * @param contentId the old object to convert
     * @return the new object
     */
    public com.dorvavia.service.cm.api.ContentId convertContentId(ContentId contentId)
    {
        // The reverse of the service-to-old conversion: a null id converts to null.
        if (contentId == null)
            return null;
        
        // A VersionedContentId keeps its version as the commit id. Any other id maps to a plain
        // StdContentId.
        if (contentId instanceof VersionedContentId)
            return convertVersionedContentId((VersionedContentId) contentId);
        else
            return new StdContentId(contentId.getMajor(), contentId.getMinor());
    }
    
    /**
     * Convert {@link VersionedContentId} to {@link com.dorvavia.service.cm.api.RealContentId} 
     * by creating an instance of StdRealContentId.
     * 
     * @param contentId the old object to convert
     * @return the new object
     */
    public RealContentId convertVersionedContentId(VersionedContentId contentId)
    {
        if (contentId == null)
            return null;
        
        return new StdRealContentId(contentId.getMajor(), contentId.getMinor(), contentId.getVersion()); 
    }

    /** 
     * Convert {@link com.dorvavia.service.cm.api.file.FileInfo} instance and a filePath to {@link ContentFileInfo}
     * by creating an instance of ContentFileInfo.
     * 
     * @param filePath the path of the file, with "/" as separator
     * @param fileInfo the file info to convert
     * @return the converted file info
     */
    public ContentFileInfo convertFileInfo(String filePath, 
            FileInfo fileInfo)
    {
        // The path is split on "/" into the directory and file name parts. The fourth argument is
        // always false.
        return new ContentFileInfo(FileUtil.getDirName(filePath, "/"), FileUtil.getFileName(filePath, "/"),
                fileInfo.getMimeType(), false, fileInfo.getModifiedTime(), fileInfo.getLength());
    }
    
}
