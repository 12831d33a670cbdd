/*
 * Removes each given content id from the CM server in turn, printing a one-letter status per id to
 * out when verbose is on and failure details to err.
 */
package com.dorvavia.pptool.operations;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.io.PrintStream;

public class Delete {

    private final PolicyCMServer cmServer;
    private final PrintStream err;
    private final PrintStream out;
    private boolean verbose;

    public Delete(PolicyCMServer cmServer, PrintStream err, PrintStream out) {
        super();
        this.cmServer = cmServer;
        this.err = err;
        this.out = out;
    }

    public void enableVerbose() {
        verbose = true;
    }

    /**
     * A CMException on one id is caught inside the loop, so the remaining ids are still tried; X
     * marks an id that did not exist and was left alone.
     */
    public void delete(ContentId[] contentIds) {
        for (ContentId contentId : contentIds) {
            try {
                if (cmServer.contentExists(contentId)) {
                    cmServer.removeContent(contentId);
                    logContentResult(contentId, "D");
                } else {
                    logContentResult(contentId, "X");
                }
            } catch (CMException e) {
                logContentResult(contentId, "!");
                // Errors are printed whether or not verbose is set.
                err.println("Failed to remove content " + contentId + ": " + e.getMessage());
            }
        }
    }

    private void logContentResult(ContentId contentId, String status) {
        if (verbose) {
            out.println(status + " " + contentId.getContentIdString());
        }
    }

}
