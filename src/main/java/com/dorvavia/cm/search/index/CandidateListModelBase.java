package com.dorvavia.cm.search.index;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.RemoveEvent;
import com.dorvavia.cm.event.WorkflowEvent;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns a trigger into candidates. A Candidate passes through as is; any other trigger is mapped
 * to content ids by its type, and the factory builds a candidate from each id. Subclasses override
 * the getContentIdsFor methods.
 */
@PublicApi
public abstract class CandidateListModelBase implements CandidateListModel
{
    private static String CLASS = CandidateListModelBase.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    
    private CandidateFactory cdFactory;
    
    /**
     * Sets the candidate factory
     * 
     * @param cdFactory candidate factory
     */
    public void setCandidateFactory(CandidateFactory cdFactory)
    {
        this.cdFactory = cdFactory;
    }
    
    /**
     * Gets the candidate factory
     * 
     * @return the candidate factory
     */
    public CandidateFactory getCandidateFactory()
    {
        return cdFactory;
    }
    
    /**
     * Gets the candidate iterator
     * 
     * @param indexContext the index context
     * @param trigger the trigger
     * @return an iterator with all candidates
     * @see com.dorvavia.cm.search.index.CandidateListModel#getCandidateIterator(com.dorvavia.cm.search.index.IndexContext, java.lang.Object)
     */
    public Iterator getCandidateIterator(IndexContext indexContext, Object trigger)
    {
        // Lazy creation of candidate factory. We just grab the server and create a factory
        // using default values if nothing told us to do otherwise, ie in setCandidateFactory
        if (cdFactory == null)
        {
            // Any failure here returns an empty iterator. cdFactory stays null, so the next call
            // tries again.
            try
            {
            // The default factory accepts only the major registered under the name Article, with
            // -8 passed as the valid version.
            cdFactory = new StandardCandidateFactory(
                    new int[] {indexContext.getCMServer().getMajorByName("Article")},
                    -8);
            } catch (Exception e)
            {
                logger.logp(Level.WARNING, CLASS, "getCandidateIterator", "Could not create a default candidate factory", e);
                return Collections.EMPTY_LIST.iterator();
            }
        }
        
        ArrayList candidateList = new ArrayList();
        
        // If the trigger is a candidate, just shortcut and return it
        if (trigger instanceof Candidate)
        {
            candidateList.add(trigger);
            return candidateList.iterator();
        }
        else
        {
            ContentId[] ids = getContentIds(indexContext, trigger);
            
            // A null id array, from an unhandled trigger or a failed lookup, gives an empty
            // iterator. An empty array also ends with an empty list.
            if (ids == null || cdFactory == null)
                return Collections.EMPTY_LIST.iterator();
            
            logger.logp(Level.FINE, CLASS, "getCandidateIterator", "Content id array size: " 
                    + ids.length);

            for (int i = 0; i < ids.length; i++)
            {
                ContentId id = ids[i];
                
                // Progress is logged every 1000 ids, starting at index 0; for 2500 ids it is
                // logged at 0, 1000 and 2000.
                if (i % 1000 == 0)
                    logger.logp(Level.FINE, CLASS, "getCandidateIterator", "Candidate creation in progress, currently at " + i + " out of " + ids.length);
                
                logger.logp(Level.FINEST, CLASS, "getCandidateIterator", "Fetching candidate for " + id);
                Candidate cd = cdFactory.getCandidate(indexContext, id, trigger);
                // The factory may return null to skip an id.
                if (cd != null)
                {
                    // Makes sure every listed candidate has a key taken from its content id.
                    if (cd.getIndexKey() == null)
                        cd.setIndexKey((new ContentId(id)).getContentIdString());
                    candidateList.add(cd);
                }
            }
        }

        logger.logp(Level.FINE, CLASS, "getCandidateIterator", "Candidates list complete, " + 
                candidateList.size() + " candidates created");
        
        // The list is fully built before returning, so every factory call happens inside this call
        // and none during iteration.
        return candidateList.iterator();
    }
    
    /**
     * Dispatches on the runtime type of the trigger. An unknown type is logged and gives null. Any
     * exception from a handler is also logged and gives null, so callers never see it.
     */
    public ContentId[] getContentIds(IndexContext indexContext, Object trigger)
    {
        try
        {
            // Get a content id due to some trigger
            if (trigger instanceof ContentId)
            {
                return getContentIdsForContentId(indexContext, (ContentId) trigger);
            }
            // Get a content id due to some event
            else 
            if (trigger instanceof Event)
            {
                return getContentIdsForEvent(indexContext, (Event) trigger);
            }
            // Get a content id due to an action
            else 
            if (trigger instanceof String)
            {
                return getContentIdsForAction(indexContext, (String) trigger);
            }
            // Get a content id due to a time
            else 
            if (trigger instanceof Date)
            {
                return getContentIdsForSchedule(indexContext, (Date) trigger);
            }
            // The trigger value is a list of other trigger values that we can
            // call ourselves recursively with
            else 
            if (trigger instanceof List)
            {
                return getContentIdsForList(indexContext, (List) trigger);
            }
            else
                logger.logp(Level.WARNING, CLASS, "getContentIds", "No content ids found for trigger " + trigger);
        } 
        catch (Exception e)
        {
            logger.logp(Level.SEVERE, CLASS, "getContentIds", "Could not fetch content ids from server", e);
        }
        
        return null;
    }
    
    public ContentId[] getContentIdsForContentId(IndexContext indexContext, ContentId contentId)
    {
        return new ContentId[] {contentId};
    }
    
    /**
     * Only commit, workflow and version-removal events give an id. Other removals and event types
     * give null, meaning nothing to index.
     */
    public ContentId[] getContentIdsForEvent(IndexContext indexContext, Event event)
    {
        if (event instanceof CommitEvent)
        {
            ContentId contentId = ((CommitEvent) event).getContentId();
            return new ContentId[] {contentId};
        }
        else if (event instanceof WorkflowEvent)
        {
            ContentId contentId = ((WorkflowEvent) event).getContentId();
            return new ContentId[] {contentId};
        }
        else if (event instanceof RemoveEvent && ((RemoveEvent) event).isVersionRemoveEvent())
        {
            ContentId contentId = ((RemoveEvent) event).getContentId();
            return new ContentId[] {contentId};
        }
        return null;
    }
    
    /**
     * Returns null by default: actions produce no candidates unless a subclass overrides this.
     */
    public ContentId[] getContentIdsForAction(IndexContext indexContext, String action)
    {
        return null;
    }

    /**
     * Returns null by default: schedules produce no candidates unless a subclass overrides this.
     */
    public ContentId[] getContentIdsForSchedule(IndexContext indexContext, Date schedule)
    {
        return null;
    }

    /**
     * Collects the content ids of every trigger in the list.
     * 
     * @param indexContext the index context
     * @param list the triggers
     * @return the content ids of all triggers
     */
    public final ContentId[] getContentIdsForList(IndexContext indexContext, List list)
    {
        // Each element goes back through getContentIds, so nested lists recurse and null results
        // are skipped. The result is never null but may be empty.
        ArrayList idList = new ArrayList();
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            Object trigger = iter.next();
            ContentId[] ids = getContentIds(indexContext, trigger);
            if (ids != null && ids.length > 0)
                for (int i = 0; i < ids.length; i++)
                    idList.add(ids[i]);
        }
        
        return (ContentId[]) idList.toArray(new ContentId[0]);
    }
    
    /**
     * The default candidate factory, created lazily when no factory has been set.
     * 
     * @see com.dorvavia.cm.search.index.CandidateFactory
     * @see com.dorvavia.cm.search.index.Candidate
     */
    public static class StandardCandidateFactory extends com.dorvavia.cm.search.index.StandardCandidateFactory
    {
        /**
         * Constructor StandardCandidateFactory
         * 
         * @param validMajors Acceptable majors
         * @param validVersion Acceptable version
         */
        public StandardCandidateFactory(int[] validMajors, int validVersion)
        {
            super(validMajors, validVersion);
        }
    }
}
