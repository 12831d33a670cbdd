package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.event.WorkflowEvent;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class defines when the defaultstage version of the content should be included in the index.
 */
@PublicApi
public class KeepDefaultStageStrategy implements UpdateStrategy {
    private static String CLASS = KeepDefaultStageStrategy.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    public KeepDefaultStageStrategy() {
    }

    /**
     * Checks if this object should be added to the index. Returns true if this is
     * searchable and not already in the index, and false otherwise.
     * @param indexContext the context
     * @param candidate the object to be checked
     * @return true if object should be indexed
     */
    public boolean doInsert(IndexContext indexContext, Candidate candidate) {
        // Non-searchable candidates are never inserted, and their id is left unchanged.
        if (candidate.isSearchable()) {
            // This is evaluated before the id is rewritten below, so the index lookup uses the
            // candidate's original id.
            boolean doIndex = !indexContext.isInIndex(candidate);

            ContentId contentId = candidate.getId();
            logger.logp(Level.FINE, CLASS, "doIndex",
                    "Index check for content " + contentId + ":  " + doIndex);

            // The default stage version should be indexed.
            candidate.setId(contentId.getDefaultStageVersionId());

            // The id has been rewritten even when the candidate is already indexed and false is
            // returned.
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
        if (candidate.isSearchable()) {
            // Always rebuild if a specific update request has been registered 
            if (candidate.getRequestUpdate()) {
                return true;
            }

            ContentId contentId = candidate.getId();

            // Default - do not delete
            boolean doDelete = false;

            try {

                // The default stage version is used when checking the version info.
                VersionedContentId defaultStageId = contentId
                        .getOtherVersionId(VersionedContentId.DEFAULT_STAGE_VERSION);
                VersionInfo vi = indexContext.getCMServer().getVersionInfo(defaultStageId);
                // If there is no version info for the default stage version, the entry is removed.
                if (vi == null) {
                    doDelete = true;
                } else {
                    Date commitDate = vi.getVersionCommitDate();

                    Date lastIndexDate = indexContext.getLastIndexDate(candidate);

                    // Example: a commit at 10:05 after indexing at 10:00 deletes the entry. If
                    // either date is unknown, this check never deletes.
                    if ((lastIndexDate != null) && (commitDate != null)
                            && commitDate.after(lastIndexDate)) {
                        doDelete = true;
                    }

                    // A workflow event always forces a delete, whatever the dates say.
                    if (candidate.getTrigger() instanceof WorkflowEvent) {
                        doDelete = true;
                    }
                }

            } catch (ContentOperationFailedException e) {
                logger.logp(Level.FINE, CLASS, "doDelete",
                        "Content of candidate did not exist: " + candidate, e);
                // A failed lookup is taken as content that no longer exists, so the entry is
                // removed.
                doDelete = true;
            } catch (Exception e) {
                // Any other failure leaves doDelete false, and the entry stays in the index.
                logger.logp(Level.WARNING, CLASS, "doDelete",
                        "Exception while checking delete status for " + candidate, e);
            }

            logger.logp(Level.FINE, CLASS, "doDelete", "Delete check for content " + candidate
                    + ":  " + doDelete);
            return doDelete;
        } else if (!candidate.isSearchable() && indexContext.isInIndex(candidate)) {
            return true;
        }

        return false;
    }
}
