/*
 * Commits a source version and its archive together, and aborts both if the commit does not
 * complete.
 */
package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

public class ContentCommitter {
    private PolicyCMServer cmServer;

    public ContentCommitter(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
    }
    
    public void commitOrAbortContents(Policy sourceContent, Policy archiveContent) throws CMException {
        Policy[] newVersions = new Policy[] {sourceContent, archiveContent};
        boolean commitfailed = true;
        try {
            cmServer.commitContents(newVersions);
            // Reached only when commitContents returns normally, so any exception, checked or
            // runtime, leaves the flag true and the finally block aborts both versions.
            commitfailed = false;
        } finally {
            if (commitfailed) {
                cmServer.abortContents(newVersions, true);
            }
        }
    }

}
