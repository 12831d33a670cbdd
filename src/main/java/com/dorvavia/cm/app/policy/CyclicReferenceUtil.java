/*
 * Builds readable text for a set of content ids forming a reference cycle, giving each as its name
 * followed by its id string. Content that cannot be read is shown with <unknown> in place of the
 * name.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.Set;

public class CyclicReferenceUtil {

    /**
     * Joins entries with ", " in the set's iteration order, e.g. names Home and News give "Home
     * (id1), News (id2)".
     */
    public static StringBuilder formatCycle(Set<ContentId> detectedCycle, PolicyCMServer cmServer)
        throws CMException
    {
        StringBuilder sb = new StringBuilder();
        String separator = "";
        for (ContentId cid : detectedCycle) {
            String name = getContentNameString(cid, cmServer);
            
            sb.append(separator);
            sb.append(name);
            separator = ", ";
        }
        return sb;
    }
    
    public static String getContentNameString(ContentId cid, PolicyCMServer cmServer)
            throws CMException
    {
        ContentRead content = getContentEventIfNotCommitted(cid, cmServer);
        
        String name = String.format("%s (%s)",
                (content != null ? content.getName() : "<unknown>"), cid.getContentIdString());
        
        return name;
    }
    
    /**
     * Tries the plain id first and, if that fails with ContentOperationFailedException, a
     * VersionedContentId with version -7. Other CMExceptions are caught by the outer block, so the
     * method returns null rather than throwing.
     */
    private static ContentRead getContentEventIfNotCommitted(ContentId cid, PolicyCMServer cmServer)
        throws CMException
    {
        ContentRead content = null;
        
        try {
            try {
                content = cmServer.getContent(cid);
            } catch(ContentOperationFailedException e) {
                try {
                    content = cmServer.getContent(new VersionedContentId(cid, -7));
                } catch(ContentOperationFailedException e2) {
                    // pass
                }
            }
        } catch(CMException e) {
            // pass
        }

        return content;
    }
}
