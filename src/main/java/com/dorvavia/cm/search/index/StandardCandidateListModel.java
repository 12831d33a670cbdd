/*
 * Turns index triggers into lists of Candidate objects. getCandidates dispatches on the trigger
 * type. A ready candidate passes through. A content id, or a commit, workflow or version-remove
 * event, is resolved for one content id. The string REBUILD gathers every id from the finder or
 * from the complete search expression, and a list is expanded element by element. Each content id
 * goes through resolveLocalization, which turns a localized main content into one candidate per
 * language variant. It then goes through createCandidate, which asks the candidate factory and
 * fills in a missing index key. Failures are mostly logged and yield null or a partial list rather
 * than an exception.
 */
package com.dorvavia.cm.search.index;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentIdFinder;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.RemoveEvent;
import com.dorvavia.cm.event.WorkflowEvent;
import com.dorvavia.cm.i18n.LocalizationEngine;
import com.dorvavia.cm.i18n.LocalizationType;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.index.impl.IndexHandler;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * List model with basic functionality, which can be extended to fill in the required heuristics
 * to accurately build the content ids list. 
 */

@PublicApi
public class StandardCandidateListModel implements CandidateListModel {

    private static String CLASS = StandardCandidateListModel.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Used for a rebuild only while no complete search expression is set.
     */
    private ContentIdFinder contentIdFinder;
    /**
     * When non-null, this replaces contentIdFinder for rebuilds.
     */
    private SearchExpression completeSearchExpr = null;
    /**
     * Stays null if the lookup in the constructor fails, which turns off the per-variant expansion
     * in resolveLocalization.
     */
    private LocalizationType languageLocalizationType;
    /**
     * Decides for each content id whether a candidate is made. The constructor sets a
     * StandardCandidateFactory with the same majors and version, and setCandidateFactory can
     * replace it.
     */
    private CandidateFactory cdFactory;
    
    /**
     * The content list model only considers content having the Article and Department majors
     * to be candidates.
     * @param indexContext The local index context.
     * @throws CMException
     */
    public StandardCandidateListModel(IndexContext indexContext) throws CMException {
        // Looks up the two majors by name on the CM server, which can throw CMException. -8 is
        // passed on unchanged as the version to index.
        this(indexContext, new int[]{indexContext.getCMServer().getMajorByName("Article"),
                                     indexContext.getCMServer().getMajorByName("Department")},
              -8);
    }

    /**
     * @param indexContext The local index context.
     * @param majorsToIndex The content list model only considers content having these majors to be
     * candidates.
     * @param versionToIndex The content version to index.
     */
    public StandardCandidateListModel(IndexContext indexContext, int[] majorsToIndex, int versionToIndex) {
        // The same majors and version are also handed to the default candidate factory below.
        this.contentIdFinder = new ContentIdFinder(indexContext.getCMServer(), 2, versionToIndex, majorsToIndex);
        try {
            // A failed lookup is only logged. The model still works, but without variant
            // expansion.
            languageLocalizationType = LocalizationUtil.getLocalizationType("language",
                    indexContext.getCMServer());
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "StandardCandidateListModel",
                    "Could not retrieve language localization type", e);
        }
        try {
            this.cdFactory = new StandardCandidateFactory(majorsToIndex, versionToIndex);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getCandidateIterator",
                     "Could not create the default candidate factory", e);
        }
    }
    
    /**
     * Sets the search expression used to do a complete rebuild. It overrides the default content
     * id finder when doing a complete rebuild of index. If the searchExpr is null, the default
     * contentIdFinder will use the parameters defined in the constructor to do the search.
     * @param searchExpr the search expression to do a complete index rebuild.
     */
    public void setCompleteSearchExpression(SearchExpression searchExpr) {
        this.completeSearchExpr = searchExpr;
    }
    
    public SearchExpression getCompleteSearchExpression() {
        return completeSearchExpr;
    }
    
    /**
     * Sets the candidate factory.
     * @param cdFactory The candidate factory to set.
     */
    public void setCandidateFactory(CandidateFactory cdFactory) {
        this.cdFactory = cdFactory;
    }

    /**
     * Returns the candidate factory.
     * @return The candidate factory that was set.
     */
    public CandidateFactory getCandidateFactory() {
    	return cdFactory;
    }
    
    /**
     * Never returns null: a null candidate list becomes an empty iterator.
     */
    public Iterator getCandidateIterator(IndexContext indexContext, Object trigger) {
        List candidateList = getCandidates(indexContext, trigger);
        if (candidateList != null) {
            return candidateList.iterator();
        } else {
            return Collections.EMPTY_LIST.iterator();
        }
    }
    
    public List getCandidates(IndexContext indexContext, Object trigger) {
        try {
            if (trigger instanceof Candidate) { 
                // A ready Candidate is returned unchanged in an immutable one-element list.
                return Collections.singletonList(trigger);
            } else if (trigger instanceof ContentId) {
                return getCandidatesForContentId(indexContext, (ContentId) trigger, trigger);
            } else if (trigger instanceof Event) {
                return getCandidatesForEvent(indexContext, (Event) trigger);
            } else if (trigger instanceof String) {
                return getCandidatesForAction(indexContext, (String) trigger);
            } else if (trigger instanceof Date) {
                // Date triggers produce no candidates.
            } else if (trigger instanceof List) {
                return getCandidatesForList(indexContext, (List) trigger);
            } 
            // Reached only for Date triggers and unrecognized types, including null. Both log a
            // warning and return null.
            logger.logp(Level.WARNING, CLASS, "getContentIds", "No candidates created" +
                " for trigger " + trigger);
            
        } catch (Exception e) {
            // An exception from any branch is logged and also yields null, so callers cannot tell
            // a failure from no candidates.
            logger.logp(Level.SEVERE, CLASS, "getContentIds", "Could not fetch content ids from server", e);
        }
        return null;
    }    
    
    public List getCandidatesForContentId(IndexContext indexContext, ContentId contentId,
            Object trigger) {
        // A null id gives null, which the callers in this class treat as no candidates.
        if (contentId != null) {
            return resolveLocalization(indexContext, contentId, trigger);
        }
        return null;
    }
    
    public List getCandidatesForEvent(IndexContext indexContext, Event event) {
        if (event instanceof CommitEvent) {
            ContentId contentId = ((CommitEvent) event).getContentId();
            return resolveLocalization(indexContext, contentId, event);
        } else if (event instanceof WorkflowEvent) {
            ContentId contentId = ((WorkflowEvent) event).getContentId();
            return resolveLocalization(indexContext, contentId, event);
        } else if (event instanceof RemoveEvent && ((RemoveEvent) event).isVersionRemoveEvent()) {
            ContentId contentId = ((RemoveEvent) event).getContentId();
            return resolveLocalization(indexContext, contentId, event);
        } else {
            return null;
        }
    }

    public List getCandidatesForAction(IndexContext indexContext, String action) {
        // Matching ignores case, so "rebuild" triggers a rebuild too.
        if ("REBUILD".equalsIgnoreCase(action)) {
            return getCandidatesForRebuild(indexContext);
        } else {
            return null;
        }
    }

    public List getCandidatesForRebuild(IndexContext indexContext) {
        ArrayList candidateList = new ArrayList();
        try {
            PolicyCMServer cmServer = indexContext.getCMServer();
            logger.log(Level.INFO, "Getting possible candidates list from server. " + 
                "This operation may take several minutes.");
            
            // If we have a complete search expression, use it.
            // Otherwise use the default content id finder.
            ContentId[] contentIds;
            // When set, the explicit search expression replaces the finder entirely.
            if (completeSearchExpr == null) {
                contentIds = contentIdFinder.findContents();
            } else {
                contentIds = cmServer.findContentIdsBySearchExpression(completeSearchExpr);
            }
            
            logger.log(Level.INFO, "Got " + contentIds.length + " possible candidates from server.");
            
            logger.log(Level.INFO, "Starting to build the candidate list.");
            for (int i = 0; i < contentIds.length; i++) {
                // Each id is resolved with the string REBUILD as its trigger. The standard factory
                // treats that as a non-remove trigger and marks the candidate searchable.
                List candidates = getCandidatesForContentId(indexContext, contentIds[i],
                        "REBUILD");
                if (candidates != null) {
                    candidateList.addAll(candidates);
                }
                // Logs at i = 0, 1000, 2000 and so on, reporting 1, 1001, 2001 processed. For
                // example, 2500 ids give three progress lines.
                if (i % 1000 == 0) {
                    logger.log(Level.INFO, "Processed " + (i +1) 
                        + " out of " + contentIds.length + " candidates.");
                }
            }
            logger.log(Level.INFO, "Finished building the candidate list. Final size "
                    + candidateList.size() + " candidates.");
        } catch (Exception e) {
            // A failure partway keeps the candidates gathered so far, so this method never returns
            // null.
            logger.logp(Level.SEVERE, CLASS, "getCandidatesForRebuild",
                    "Could not fetch content ids from server", e);
        }
        return candidateList;
    }
    
    /**
     * Recurses through getCandidates, so each element may be any supported trigger type and nested
     * lists are flattened. Elements that yield null are skipped.
     */
    public final List getCandidatesForList(IndexContext indexContext, List triggers) {
        ArrayList candidateList = new ArrayList();
        Iterator iter = triggers.iterator();
        while (iter.hasNext()) {
            Object trigger = iter.next();
            List candidates = getCandidates(indexContext, trigger);
            if (candidates != null) {
                candidateList.addAll(candidates);
            }
        }
        return candidateList;
    }
    
    // Language localization support.

    List resolveLocalization(IndexContext indexContext, ContentId contentId,
            Object trigger)
    {
        try {
            // Variant handling applies only when the context is an IndexHandler with localization
            // support and the content exists. Otherwise the single-candidate path at the end is
            // used.
            if (indexContext instanceof IndexHandler &&
                ((IndexHandler)indexContext).hasLocalizationSupport() &&
                indexContext.getCMServer().contentExists(contentId))
            {
                
                ArrayList<Candidate> candidatesList = new ArrayList<Candidate>();

                ContentRead content = indexContext.getCMServer().getContent(contentId);

                // A main content with a known language type expands to its variants, and the main
                // content itself is not added as a candidate.
                if (languageLocalizationType != null && LocalizationUtil.isMainContent(content)) 
                {
                    if ("REBUILD".equals(trigger)) {
                    }

                    Map variants = LocalizationEngine.getLocalizedInstanceIds(
                            content, languageLocalizationType);                
                    if (variants != null) {
                        Iterator iterator = variants.values().iterator();

                        while (iterator.hasNext()) {
                            ContentId instanceId = (ContentId) iterator.next();
                            Candidate candidate = createCandidate(indexContext,
                                    instanceId, trigger);
                            if (candidate != null) {
                                // Each variant candidate is flagged with setRequestUpdate(true)
                                // before it is added.
                                candidate.setRequestUpdate(true);
                                candidatesList.add(candidate);
                            }
                        }
                        // Returns an empty list, not null, when the factory rejects every variant,
                        // e.g. by major.
                        return candidatesList;
                    } else { // If the main content is not linked to the variantlist, do nothing.
                        return null;
                    }
                } else if (LocalizationUtil.isLocalizedInstance(content)){
                    // Create candidate from localized instance only (normal mode).
                    return getCandidateListForContentId(indexContext, contentId,
                        trigger);
                }
            }
        }
        catch (Exception e) {
            // Any exception here, e.g. from reading the content, falls back to a single candidate
            // for the id itself.
            logger.log(Level.WARNING, "Could not determine localization status of " + contentId, e);
        }
    
        // Not localized, or localization status could not be determined.
        return getCandidateListForContentId(indexContext, contentId, trigger);
    }
    
    /**
     * Returns null rather than an empty list when the factory rejects the id.
     */
    private List getCandidateListForContentId(IndexContext indexContext, ContentId contentId, Object trigger) {
        ArrayList candidatesList = new ArrayList();
        Candidate candidate = createCandidate(indexContext, contentId, trigger);
        if (candidate != null) {
            candidatesList.add(candidate);
            return candidatesList;
        }
        return null;
    }

    private Candidate createCandidate(IndexContext indexContext, ContentId contentId,
            Object trigger) {
        Candidate candidate =
                cdFactory.getCandidate(indexContext, contentId, trigger);                            
        // An index key set by the factory is kept. Otherwise the key is the string form of a
        // ContentId built from this id.
        if (candidate != null && candidate.getIndexKey() == null) {
            candidate.setIndexKey(new ContentId(contentId).getContentIdString());
        }
        return candidate;
    }
}
