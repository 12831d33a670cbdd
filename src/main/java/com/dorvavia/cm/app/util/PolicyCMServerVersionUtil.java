package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentProvider;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Utility methods for handling the content versions -2 and -8 when
 * using a PolicyCMServer.
 * 
 */
@PublicApi
public class PolicyCMServerVersionUtil
{
    private PolicyCMServerVersionUtil()
    {
        
    }

    /**
     * Checks if a content exists, possibly with special attention being made to special
     * version IDs (-2 and -8).
     */
    public static boolean contentExists(ContentProvider cmServer, ContentId contentId)
        throws CMException
    {
        // The id is tried exactly as given first; null reaches this call before the null check
        // below.
        if (cmServer.contentExists(contentId))
        {
            return true;
        }
        
        if (contentId == null)
        {
            return false;
        }
        
        // Retries with the latest-version id only when it differs, so the same id is never looked
        // up twice.
        if (!contentId.equals(contentId.getLatestVersionId()))
        {
            return cmServer.contentExists(contentId.getLatestVersionId());
        }
        
        return false;
    }

    /**
     * Gets the correct version of the content, if exact version exists; otherwise,
     * latest.
     * 
     * This may return null, if no content exist at all. 
     */
    public static ContentRead getContent(ContentProvider cmServer, ContentId contentId)
        throws CMException
    {
        contentId = getExistingContentId(cmServer, contentId);
        return cmServer.getContent(contentId);
    }

    /**
     * Gets the correct version of the content, if exact version exists; otherwise,
     * latest.
     * 
     * This may return null, if no content exist at all. 
     */
    public static Policy getPolicy(PolicyCMServer cmServer, ContentId contentId)
        throws CMException
    {
        contentId = getExistingContentId(cmServer, contentId);
        return cmServer.getPolicy(contentId);
    }

    /**
     * Utility method to translate a content id that refers to the latest version, or a
     * symbolic ID, into an existing ID, or null if a content id could not be found.
     * Ids with other versions are returned as they are.
     */
    public static ContentId getExistingContentIdOrLatestId(
            ContentProvider cmServer, ContentId contentId)
            throws CMException
    {
        if (contentId == null)
        {
            return null;
        }

        // Only ids with version -2 or -8 are checked. Any other version is returned without a
        // lookup, even if that content is absent.
        if (contentId.getVersion() == -2
            || contentId.getVersion() == -8)
        {
            if (cmServer.contentExists(contentId))
            {
                return contentId;
            }
                
            if (contentId != null)
            {
                if (cmServer.contentExists(contentId.getLatestVersionId()))
                {
                    return contentId.getLatestVersionId();
                }
            }
            
            // Unlike getExistingContentId, a miss on both ids gives null, not the input id.
            return null;
        }
        else
        {
            return contentId;
        }
    }
    
    /**
     * Get the latest content id even if the content id is a symbolic dorvavia
     * id such as p.Name:MyElement; the symbolic id is translated.
     */
    public static ContentId getExistingContentIdOrLatestIdNoSymbolicIds(
            ReadOnlyCMServer cmServer, ContentId contentId) throws CMException
    {
        if (contentId == null)
        {
            return null;
        }

        if (contentId.getVersion() == -2
            || contentId.getVersion() == -8)
        {
            // An id that exists as given is returned untranslated; only the latest-version
            // fallback below goes through translateSymbolicContentId.
            if (cmServer.contentExists(contentId))
            {
                return contentId;
            }

            if (contentId != null)
            {
                if (cmServer.contentExists(contentId.getLatestVersionId()))
                {
                    VersionedContentId translatedSymbolicContentId = cmServer
                            .translateSymbolicContentId(contentId
                                    .getLatestVersionId());

                    return translatedSymbolicContentId;
                }
            }

            return null;
        }
        else
        {
            return contentId;
        }
    }

    /**
     * Returns the given id if it exists or has a concrete version; otherwise the latest
     * version id if that exists, else the given id.
     */
    protected static ContentId getExistingContentId(ContentProvider cmServer, ContentId contentId)
        throws CMException
    {
        // Ids with any other version pass through without a lookup. A null id is still handed to
        // contentExists.
        if (contentId == null || contentId.getVersion() == -2 ||
            contentId.getVersion() == -8)
        {
            if (cmServer.contentExists(contentId))
            {
                return contentId;
            }
            
            if (contentId != null)
            {
                if (!contentId.equals(contentId.getLatestVersionId()))
                {
                    if (cmServer.contentExists(contentId.getLatestVersionId()))
                    {
                        return contentId.getLatestVersionId();
                    }
                }
            }
        }
        
        // When nothing is found the input id is returned unchanged, so getContent and getPolicy
        // may receive an id that does not exist.
        return contentId;
    }
}
