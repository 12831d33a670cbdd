/*
 * Orders content references newest first by the commit time of the referred content, and uses the
 * version creation time for uncommitted versions. Each comparison fetches both contents from the
 * server.
 */
package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.Comparator;

public class ContentReferenceComparatorReferredCommitTime implements
        Comparator<ContentReference> {
    private final PolicyCMServer cmServer;

    public ContentReferenceComparatorReferredCommitTime(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
    }
    
    public int compare(ContentReference contentRef1, ContentReference contentRef2) {
        try {
            VersionInfo versionInfo1 = getLatestVersionInfo(contentRef1);
            VersionInfo versionInfo2 = getLatestVersionInfo(contentRef2);
            long commitTime1 = getCommitOrCreateTime(versionInfo1);
            long commitTime2 = getCommitOrCreateTime(versionInfo2);
        
            // An older first argument sorts after the second: with times 100 and 200 this returns
            // 1, which puts the 200 reference ahead.
            if (commitTime1 < commitTime2) {
                return 1;
            } else {
                if (commitTime1 <= commitTime2) {
                    return 0;
                } else {
                    return -1;
                }
            }
        } catch (CMException e) {
            // compare cannot throw checked exceptions, so a server failure is wrapped and escapes
            // from Collections.sort.
            throw new CMRuntimeException(e);
        }
    }

    private VersionInfo getLatestVersionInfo(ContentReference contentRef1)
            throws CMException {
        return cmServer.getContent(new VersionedContentId(contentRef1.getReferredContentId(), -7)).getVersionInfo();
        
    }

    private long getCommitOrCreateTime(VersionInfo versionInfo1) {
        // Uncommitted versions use their creation date, so a draft created after another content's
        // commit sorts ahead of it.
        return (versionInfo1.isCommitted())?versionInfo1.getCommitted():versionInfo1.getVersionCreationDate().getTime();
    }
}
