/*
 * Finds content that refers to a given content id. Direct references are fetched from the server,
 * and each referrer whose major is the one named "ReferenceMetaData" is replaced, recursively, by
 * its own direct referrers. Security children are counted only if they have a committed version.
 * Every result passes through a HashMap to remove duplicates, so the arrays come back in no
 * particular order. The ReferenceMetaData major id is looked up once and then kept in a static
 * field shared by all calls.
 */
package com.dorvavia.cm.app.referringcontent;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@PublicApi
public class ReferringContentUtil
{
    /**
     * The value -1 means "not yet resolved". Both public lookups resolve this field before
     * getRealReferringContentIds compares against it.
     */
    private static int REFERENCE_METADATA_MAJOR = -1;

    public static final int DEFAULT_MAX_REFERENCELISTSIZE = 1024;

    public static ContentId[] getAllReferences(ContentId contentId,
                                               PolicyCMServer cmServer,
                                               String contentReferenceGroup,
                                               String contentReferenceComponent,
                                               int maxResults)
        throws CMException
    {
        Map completeReferences = new HashMap();

        ContentId[] directReferences = getAllDirectReferences(contentId,
                                                              cmServer,
                                                              contentReferenceGroup,
                                                              contentReferenceComponent);
        // Once the direct references alone reach the limit, security children are not fetched and
        // the direct array is returned as is. For example, with a limit of 1024 and 1024 direct
        // ids, those 1024 are returned, and the caller's truncation then has nothing to cut.
        if (directReferences.length >= maxResults) {
            return directReferences;
        }
        for (int i = 0; i < directReferences.length; i++) {
            completeReferences.put(directReferences[i],
                                   directReferences[i]);
        }

        // An id that is both a direct reference and a security child ends up only once, because
        // both loops key the same map.
        ContentId[] securityChildren = getAllParentReferences(contentId,
                                                              cmServer);
        for (int i = 0; i < securityChildren.length; ++i) {
            completeReferences.put(securityChildren[i],
                                   securityChildren[i]);
        }

        ContentId[] uniqueReferences = new ContentId[completeReferences.size()];
        int index = 0;

        Iterator i = completeReferences.keySet().iterator();
        while (i.hasNext()) {
            uniqueReferences[index++] = (ContentId)i.next();
        }

        return uniqueReferences;
    }

    public static ContentId[] getAllDirectReferences(ContentId contentId,
                                                     PolicyCMServer cmServer,
                                                     String contentReferenceGroup,
                                                     String contentReferenceComponent)
        throws CMException
    {
        if (REFERENCE_METADATA_MAJOR == -1) {
            REFERENCE_METADATA_MAJOR = cmServer.getMajorByName("ReferenceMetaData");
        }
        // The group and component are passed through as filters. The recursive call from
        // getRealReferringContentIds passes null for both.
        ContentId[] directReferences = cmServer.getReferringContentIds(contentId,
                                                                       -8,
                                                                       contentReferenceGroup,
                                                                       contentReferenceComponent);
        Map realContentIds = new HashMap();
        for (int i = 0; i < directReferences.length; ++i) {
            // A single server result may expand into several ids, or into none, when it is a
            // ReferenceMetaData item.
            List newIds = getRealReferringContentIds(directReferences[i], cmServer);
            for (Iterator it = newIds.iterator(); it.hasNext(); ) {
                ContentId id = (ContentId)it.next();
                realContentIds.put(id, id);
            }
        }

        ContentId[] completeReferences =
            new ContentId[realContentIds.size()];
        int index = 0;
        Iterator i = realContentIds.keySet().iterator();
        while (i.hasNext()) {
            completeReferences[index++] = (ContentId)i.next();
        }

        return completeReferences;
    }

    public static ContentId[] getAllParentReferences(ContentId contentId,
                                                     PolicyCMServer cmServer)
        throws CMException
    {
        if (REFERENCE_METADATA_MAJOR == -1) {
            REFERENCE_METADATA_MAJOR = cmServer.getMajorByName("ReferenceMetaData");
        }
        ContentId[] securityChildren = cmServer.getSecurityChildren(contentId);
        Map validChildren = new HashMap();

        for (int i = 0; i < securityChildren.length; ++i) {
            // Security children without a committed version are left out, so only children that
            // have been committed at least once count as referrers.
            if (hasCommitedVersion(securityChildren[i], cmServer)) {
                validChildren.put(securityChildren[i], securityChildren[i]);
            }
        }

        ContentId[] completeChildren = new ContentId[validChildren.size()];
        int index = 0;
        Iterator i = validChildren.keySet().iterator();
        while (i.hasNext()) {
            completeChildren[index++] = (ContentId)i.next();
        }

        return completeChildren;
    }

    private static boolean hasCommitedVersion(ContentId contentId,
                                              PolicyCMServer cmServer)
        throws CMException
    {
        return cmServer.contentExists(contentId.getLatestCommittedVersionId());
    }

    private static List getRealReferringContentIds(ContentId contentId,
                                                   PolicyCMServer cmServer)
        throws CMException
    {
        List realContentIds = new LinkedList();

        // A ReferenceMetaData item is resolved to the content that refers to it, through
        // getAllDirectReferences, so the result names real content rather than the metadata item.
        // Any other id is kept unchanged.
        if (contentId.getMajor() == REFERENCE_METADATA_MAJOR) {
            ContentId[] newIds = getAllDirectReferences(contentId, cmServer, null, null);
            for (int i = 0; i < newIds.length; ++i) {
                realContentIds.add(newIds[i]);
            }
        }
        else {
            realContentIds.add(contentId);
        }

        return realContentIds;
    }
}
