package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.event.RemoveEvent;
import com.dorvavia.cm.event.WorkflowEvent;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An update strategy that keeps the latest committed version of a content in the index.
 * It checks the version info of the last committed version of a content; if it has been
 * committed after the last indexing operation of a candidate, the doDelete method returns true.
 */
@PublicApi
public class KeepLatestCommittedStrategy implements UpdateStrategy {
    private static String CLASS = KeepLatestCommittedStrategy.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    public KeepLatestCommittedStrategy() {
    }

    /**
     * Checks if this object should be added to the index. Returns true if this is
     * searchable and not already in the index.
     * @param indexContext the context
     * @param candidate the object to be checked
     * @return true if object should be indexed
     */
    public boolean doInsert(IndexContext indexContext, Candidate candidate) {
        // Only searchable candidates are inserted; the others keep their original id.
        if (candidate.isSearchable()) {
            // check if the content is not already in the index
            boolean doIndex = !indexContext.isInIndex(candidate);

            ContentId contentId = candidate.getId();
            logger.logp(Level.FINE, CLASS, "doIndex",
                    "Index check for content " + contentId + ":  " + doIndex);

            // The id is rewritten to the latest committed version whether or not doIndex is true.
            // The index check above used the id as it was.
            candidate.setId(contentId.getLatestCommittedVersionId());

            return doIndex;
        } else {
            return false;
        }
    }

    /**
     * Checks if this object should be removed from the index.
     * @param indexContext the context
     * @param candidate the object to be checked
     * @return true if object should be removed from the index
     */
    public boolean doDelete(IndexContext indexContext, Candidate candidate) {
        // Any one of these returns true: an update request, missing version info, a commit after
        // the last indexing, a workflow event, or a failed content lookup.
        if (candidate.isSearchable()) {
            // Always rebuild if a specific update request has been registered 
            if (candidate.getRequestUpdate()) {
                return true;
            }

            ContentId contentId = candidate.getId();

            // Default - do not delete
            boolean doDelete = false;

            try {

                // The latest committed version (-8) is used when checking the version info.
                VersionInfo vi = indexContext.getCMServer().getVersionInfo(
                        contentId.getOtherVersionId(-8));
                if (vi == null) {
                    doDelete = true;
                } else {
                    Date commitDate = vi.getVersionCommitDate();

                    Date lastIndexDate = indexContext.getLastIndexDate(candidate);

                    // Both dates must be known. A commit at 12:01 after indexing at 12:00 marks
                    // the entry as stale.
                    if ((lastIndexDate != null) && (commitDate != null)
                            && commitDate.after(lastIndexDate)) {
                        doDelete = true;
                    }

                    if (candidate.getTrigger() instanceof WorkflowEvent) {
                        doDelete = true;
                    }
                }

            } catch (ContentOperationFailedException e) {
                logger.logp(Level.FINE, CLASS, "doDelete",
                        "Content of candidate did not exist: " + candidate, e);
                doDelete = true;
            } catch (Exception e) {
                // Other failures are only logged, and the candidate is kept in the index.
                logger.logp(Level.WARNING, CLASS, "doDelete",
                        "Exception while checking delete status for " + candidate, e);
            }

            logger.logp(Level.FINE, CLASS, "doDelete", "Delete check for content " + candidate
                    + ":  " + doDelete);
            return doDelete;
        } else if (!candidate.isSearchable() && indexContext.isInIndex(candidate)) {
            // On removal the entry is still deleted. If the latest committed version exists, the
            // searchable flag is set back to true on the candidate object.
            if (candidate.getTrigger() instanceof RemoveEvent) {
                VersionedContentId latestCommited = candidate.getId()
                        .getLatestCommittedVersionId();
                try {
                    if (indexContext.getCMServer().contentExists(latestCommited)) {
                        // A committed version is still available, so the candidate
                        // is marked searchable again.
                        candidate.setSearchable(true);
                    }
                } catch (CMException e) {
                    // If this check fails the flag stays false; the delete goes ahead either way.
                    logger.logp(Level.FINE, CLASS, "doDelete",
                            "Unable to check for earlier version of: " + candidate, e);
                }
            }
            return true;
        }

        return false;
    }
}
