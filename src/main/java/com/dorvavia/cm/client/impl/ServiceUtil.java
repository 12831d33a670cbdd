/*
 * Converts between the service API's id, subject and version types and the client-side types, in
 * both directions. The content id converters test for the versioned subtype first and delegate to
 * the versioned converter, so commit or version numbers are carried across; plain ids keep only
 * major and minor. Most converters map null input to null output.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

public class ServiceUtil
{
    /**
     * Converts an api.content.MajorInfo to a direct.MajorInfo
     */
    public static MajorInfo convertMajorInfo(
            com.dorvavia.service.cm.api.content.MajorInfo serviceMajorInfo)
    {
        // Unlike the id converters, this has no null check, so serviceMajorInfo must not be null.
        return new MajorInfoImpl(serviceMajorInfo.getId(), serviceMajorInfo
                .getName());
    }

    /**
     * Converts an api.RealContentId to a direct.VersionedContentId
     */
    public static VersionedContentId convertRealContentId(RealContentId serviceContentId)
    {
        if (serviceContentId == null)
        {
            return null;
        }
        else
        {
            // The long commit id is narrowed to int by the cast to fill the version slot.
            return new VersionedContentId(serviceContentId.getMajor(),
                    serviceContentId.getMinor(),
                    (int) serviceContentId.getCommitId());
        }
    }

    /**
     * Converts an api.ContentId to a direct.ContentId
     */
    public static ContentId convertContentId(com.dorvavia.service.cm.api.ContentId serviceContentId)
    {
        if (serviceContentId == null)
        {
            return null;
        }
        else if (serviceContentId instanceof RealContentId)
        {
            return convertRealContentId((RealContentId) serviceContentId);
        }
        else
        {
            return new ContentId(serviceContentId.getMajor(), serviceContentId
                    .getMinor());
        }
    }

    /**
     * Converts a direct.VersionedContentId to an api.RealContentId
     */
    public static RealContentId convertVersionedContentId(VersionedContentId contentId)
    {
        if (contentId == null)
        {
            return null;
        }
        else
        {
            return new StdRealContentId(contentId.getMajor(), contentId
                    .getMinor(), contentId.getVersion());
        }
    }

    /**
     * Converts a direct.ContentId to an api.ContentId
     */
    public static com.dorvavia.service.cm.api.ContentId convertContentId(
            ContentId contentId)
    {
        if (contentId == null)
        {
            return null;
        }
        else if (contentId instanceof VersionedContentId)
        {
            return convertVersionedContentId((VersionedContentId) contentId);
        }
        else
        {
            return new StdContentId(contentId.getMajor(), contentId.getMinor());
        }
    }

    /**
     * Converts a direct Caller to a api.CMSubject.
     */
    public static CMSubject convertCaller(Caller caller)
    {
        if (caller == null)
        {
            return null;
        }

        // A caller without a user id gives a null principal, since convertUserId passes null
        // through.
        String principal = convertUserId(caller.getUserId());
        
        // The session key is passed as the subject's credential, and the third argument is left
        // null.
        return new StdCMSubject(principal, caller.getSessionKey(), null);
    }

    /**
     * Converts a api.CMSubject to direct.Caller.
     */
    public static Caller convertCMSubject(CMSubject cmSubject)
    {
        if (cmSubject == null)
        {
            return null;
        }

        UserId userId = convertUserId(cmSubject.getPrincipal());
        
        // The subject's public credentials go into the Caller's second argument, the reverse of
        // the mapping in convertCaller.
        return new Caller(userId, cmSubject.getPublicCredentials(), null);
    }

    /**
     * Converts a principalIdString to a UserId
     */
    public static UserId convertUserId(String userIdString)
    {
        UserId userId = null;
        if (userIdString != null)
        {
            userId = new UserId(userIdString);
        }
        return userId;
    }
    
    /**
     * Converts a UserId to a principalIdString  
     */
    public static String convertUserId(UserId userId)
    {
        
        String userIdString = null;
        if (userId != null)
        {
            userIdString = userId.getPrincipalIdString();
        }
        return userIdString;
    }
    
    /**
     * Converts a api.ContentId to a AclId
     */
    public static AclId convertAclId(com.dorvavia.service.cm.api.ContentId aclIdRef)
    {
        AclId result = null;
        if (aclIdRef != null)
        {
            // Only the minor number identifies the ACL; the major is dropped.
            result = new AclId(aclIdRef.getMinor());
        }
        return result;
    }

    /**
     * Builds client version info from service metadata; metaData and both its current and previous
     * version ids must be non-null, since getCommitId is called on each id.
     */
    public static VersionInfo extractVersionInfo(
            com.dorvavia.service.cm.api.content.VersionInfo metaData)
    {
        RealContentId contentId = metaData.getRealContentId();
        
        RealContentId previousVersionId = metaData.getPreviousVersion();
        
        long committedTime = metaData.getCommittedTime();
        
        String committedBy = metaData.getCommittedBy();
        
        int thisVersion = (int) contentId.getCommitId();
        int previousVersion = (int) previousVersionId.getCommitId();
        
        // The branch is fixed at 0 and the creator is left null, since only the committer is read
        // from the metadata.
        return new VersionInfoImpl(thisVersion, 0, previousVersion,
                committedTime, null, new UserId(committedBy));
    }
}
