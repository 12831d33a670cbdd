package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.strategy.IndexStrategy;
import com.dorvavia.cm.search.index.strategy.SearchServiceStrategy;
import com.dorvavia.pear.RMIRegistry;
import com.dorvavia.util.IteratorMerge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides indexing facility to properly run a indexing job against an
 * IndexHandler using an IndexStrategy. Indexer and IndexStrategy
 * interacts in order to decide how data is read and what rules are
 * to be applied to decide what actual index operations to perform.
 */
public class Indexer {
    protected final static String CLASS = Indexer.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    public static final String ACTION_REBUILD = "REBUILD";

    private IndexHandler indexHandler;
    private IndexStrategy indexStrategy;

    // Status fields, volatile for avoiding syncing.
    private volatile boolean rebuildInProgress = false; // Doing a rebuild
    private volatile boolean aboutToPause = false; // Pause requested
    private volatile boolean isPaused = false; // Paused now

    int logCounter = 0;

    /**
     * Constructs a Indexer
     *
     * @params name unused
     * @params indexStrategy the strategy to use for indexing
     * @params indexHandler the index handler to index against
     */
    public Indexer(String name, IndexStrategy indexStrategy,
            IndexHandler indexHandler) {
        this(indexStrategy, indexHandler);
    }

    /**
     * Constructs a Indexer
     *
     * @params indexStrategy the strategy to use for indexing
     * @params indexHandler the index handler to index against
     */
     public Indexer(IndexStrategy indexStrategy,
            IndexHandler indexHandler) {
         this.indexStrategy = indexStrategy;
         this.indexHandler = indexHandler;
         indexHandler.prepareIndex(indexStrategy, false);
         indexStrategy.initialize(indexHandler);

         try {
            if(indexStrategy instanceof SearchServiceStrategy &&
                    ((SearchServiceStrategy) indexStrategy).useSearchService()) {
                ((LuceneIndexHandler)indexHandler).updateSearchService(indexStrategy);
            }
         } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "Indexer",
                    "Exception when updating search service", e);
         }
    }

    /**
     * Returns the path to the index
     *
     * @return the path to the index that this indexer indexes against
     */
    public String getIndexDir() {
        return indexHandler.getIndexDir();
    }

    public IndexHandler getIndexHandler() {
        return indexHandler;
    }

    /**
     * Returns the name of the index handler.
     *
     * @return the name of the index handler of the indexer
     */
    public String getName() {
        return indexHandler.getName();
    }

    /**
     * Returns the IndexStrategy used for this Indexer
     *
     * @return the IndexStrategy assigned to this object
     */
    public IndexStrategy getIndexStrategy() {
        return indexStrategy;
    }

    /**
     * Performs an indexing job against the index handler.
     *
     * @param trigger a trigger object that can have any kind of
     * format as long as the IndexStrategy called handles that format
     */
    public IndexResult indexSingleton(Object trigger) {
        return indexBatch(Collections.singletonList(trigger));
    }

    /**
     * Runs a batch of indexing jobs, retrieving candidates from all
     * triggers and then calls postIndex on all triggers that was
     * batched in order to deliver all data from one batch to a single
     * strategy in a certain order.
     *
     * OPTIMIZE requests are handled in a special way as they trigger
     * a flush and optimization after the batch has been indexed.
     *
     * @param triggerList a List of Objects that represents triggers
     * @return an IndexResult describing the actions performed for the
     * batch
     */
    public synchronized IndexResult indexBatch(List<Object> triggerList) {
        assertNotPaused();

        boolean optimize = false;

        List<Object> preIndexTriggers = new ArrayList<Object>();

        IteratorMerge candidatesIterator = new IteratorMerge();

        for (Object trigger : triggerList) {
            if ("OPTIMIZE".equals(trigger)) {
                optimize = true;
                continue;
            }

            Iterator<Candidate> triggerCandidatesIterator =
                indexStrategy.getCandidateIterator(indexHandler, trigger);

            if (triggerCandidatesIterator != null) {
                candidatesIterator.addIterator(triggerCandidatesIterator);
                indexStrategy.preIndex(indexHandler, trigger);
                preIndexTriggers.add(trigger);
            }
        }

        IndexResult indexResult = indexCandidates(candidatesIterator);

        for (Object trigger : preIndexTriggers) {
            indexStrategy.postIndex(indexHandler, trigger);
        }

        if (optimize) {
            logger.log(Level.FINE, "Optimization was requested by " +
                    "trigger for '" + indexHandler.getName() + "'");

            indexHandler.flushIndex(true);
        }

        return indexResult;
    }

    /**
     * Performs an old style rebuild of the index. Use rebuild
     * instead.
     * @return an IndexResult showing statistics of the rebuild
     */
    public synchronized IndexResult oldRebuild() {
        assertNotPaused();

        IndexResult indexResult = null;

        long startTime = System.currentTimeMillis();

        try {
            rebuildInProgress = true;

            String trigger = ACTION_REBUILD;

            Iterator<Candidate> candidateIterator =
                indexStrategy.getCandidateIterator(indexHandler, trigger);

            if (candidateIterator != null) {
                logger.logp(Level.FINE, CLASS, "oldRebuild", "Indexing " +
                        "with index handler '" + indexHandler.getName()
                        + "' for trigger '" + trigger + "'");

                indexHandler.prepareIndex(indexStrategy, true);
                indexStrategy.preIndex(indexHandler, trigger);
                indexResult = indexCandidates(candidateIterator);
                indexHandler.flushIndex(false);
                indexStrategy.postIndex(indexHandler, trigger);
            } else {
                logger.logp(Level.WARNING, CLASS, "indexBatch", "Indexing " +
                        "did not proceed");
            }
        } finally {
            rebuildInProgress = false;
        }

        long stopTime = System.currentTimeMillis();

        long totalTime = (stopTime - startTime) / 1000L;

        logger.logp(Level.INFO, CLASS, "oldRebuild", "Index rebuild for '" +
                getName() + "' finished after " + totalTime + " seconds");

        if (indexResult != null) {
            logger.logp(Level.INFO, CLASS, "oldRebuild", "" +
                    indexResult.getProcessed() + " candidates were processed, of which " +
                    indexResult.getDeleted() + " were deleted, and " +
                    indexResult.getInserted() + " were inserted");
        }

        return indexResult;
    }

    /**
     * Performs a rebuild of the index, inserting every candidate the
     * strategy accepts without any delete checking, and flushes the
     * index with optimization afterwards.
     * @return an IndexResult showing statistics of the rebuild.
     */
    public synchronized IndexResult rebuild() {
        assertNotPaused();

        IndexResult indexResult = null;

        long startTime = System.currentTimeMillis();

        try {
            rebuildInProgress = true;

            String trigger = ACTION_REBUILD;

            logger.log(Level.INFO, "Starting rebuild for  '"
                        + indexHandler.getName() + "'.");

            // Fetch iterator from indexstrategy to do the rebuild
            Iterator<Candidate> candidateIter =
                    indexStrategy.getCandidateIterator(indexHandler, trigger);

            if (candidateIter != null) {
                // Set indexhandler into rebuild state
                ((LuceneIndexHandler)indexHandler).setRebuild(true);

                // Prepare the index
                indexHandler.prepareIndex(indexStrategy, true);

                indexStrategy.preIndex(indexHandler, trigger);

                int logCounter = 0;
                int processed = 0;
                int inserted = 0;

                // Loop the candidates and just add 'em again. 
                while (candidateIter.hasNext()) {
                    Candidate candidate = candidateIter.next();

                    // Ask the indexstrategy if we should insert this
                    // candidate at all
                    boolean doInsert =
                        indexStrategy.checkInsert(indexHandler, candidate);

                    if(doInsert) {
                        if(logger.isLoggable(Level.FINER)) {
                            logger.logp(Level.FINER, CLASS, "rebuild",
                                        "Insert requested, inserting " +
                                        candidate);
                        }

                        indexHandler.insert(indexStrategy, candidate);
                        inserted++;
                    } else {
                        if(logger.isLoggable(Level.FINER)) {
                            logger.logp(Level.FINER, CLASS, "rebuild",
                                        "Will not insert " + candidate);
                        }
                    }

                    processed++;

                    if(logCounter++ % 1000 == 0) {
                        logger.logp(Level.INFO, CLASS, "rebuild", "Indexing in " +
                                    "progress, processed " + processed + " " +
                                    "candidates, inserted " + inserted +
                                    " candidates.");
                    }
                }

                // Force a flush with optimization.
                indexHandler.flushIndex(true);

                indexStrategy.postIndex(indexHandler, trigger);

                try {
                    if (indexStrategy instanceof SearchServiceStrategy &&
                            ((SearchServiceStrategy) indexStrategy).useSearchService()) {
                        ((LuceneIndexHandler)indexHandler).updateSearchService(
                                indexStrategy);
                    }
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "rebuild",
                            "Exception when updating search service", e);
                }

                indexResult = new IndexResult(processed, inserted, 0);
            } else {
                logger.logp(Level.WARNING, CLASS, "rebuild", "Indexing " +
                            "did not proceed");
            }
        } finally {
            rebuildInProgress = false;
            ((LuceneIndexHandler)indexHandler).setRebuild(false); // Reset
        }

        long stopTime = System.currentTimeMillis();

        long totalTime = (stopTime - startTime) / 1000L;

        logger.logp(Level.INFO, CLASS, "rebuild",
                    "Index rebuild for '" + indexHandler.getName() +
                    "' finished after " + totalTime + " seconds");

        if (indexResult != null) {
            logger.logp(Level.INFO, CLASS, "rebuild", "" +
                    indexResult.getProcessed() + " candidates were " +
                    "processed, of which " + indexResult.getDeleted() +
                    " were deleted, and " + indexResult.getInserted() +
                    " were inserted");
        }

        return indexResult;
    }

    public boolean isRebuildInProgress() {
        return rebuildInProgress;
    }

    /*
     * Run a list of candidates against the strategy and perform the
     * proper add or delete method based on that strategys result
     * @param candidateIter the iterator of candidates to runIndex on
     * @return an IndexResult describing what was performed with the candidates
     */
    private IndexResult indexCandidates(Iterator<Candidate> candidateIter) {
        int processed = 0;
        int inserted = 0;
        int deleted = 0;

        logger.logp(Level.FINER, CLASS, "indexCandidates", "Indexing started " +
                "with index handler '" + indexHandler.getName() + "'");

        Map<ContentId, Candidate> deleteList = new HashMap<ContentId, Candidate>();
        Map<ContentId, Candidate> insertList = new HashMap<ContentId, Candidate>();

        // Keep a list of all candidates that were processed, so they can
        // be checked for insertion afterwards.
        List<Candidate> candidateList = new ArrayList<Candidate>();

        // Find all candidates that need to be deleted and put those
        // candidates in a HashMap keyed by content id.
        while (candidateIter.hasNext()) {
            Candidate candidate = candidateIter.next();

            candidateList.add(candidate);

            logger.logp(Level.FINER, CLASS, "indexCandidates", "Handling " +
                    candidate + ", isSearchable: " + candidate.isSearchable());

            boolean doDelete = indexStrategy.checkDelete(indexHandler,
                    candidate);

            if (doDelete) {
                logger.logp(Level.FINER, CLASS, "indexCandidates", "Will " +
                        "delete " + candidate);

                deleteList.put(candidate.getId(), candidate);
            } else {
                logger.logp(Level.FINER, CLASS, "indexCandidates", "Will not " +
                        "delete " + candidate);
            }

            if(logCounter++ % 1000 == 0) {
                logger.logp(Level.FINE, CLASS, "indexCandidates", "Indexing in " +
                    "progress, currently checking delete status");
            }
        }

        // Remove all documents that shold be deleted before inserting
        // any new documents.
        Iterator<Candidate> deleteIter = deleteList.values().iterator();

        while(deleteIter.hasNext()) {
            Candidate candidate = deleteIter.next();

            logger.logp(Level.FINER, CLASS, "indexCandidates", "Deleting " +
                    candidate);

            indexHandler.delete(indexStrategy, candidate);
            deleted++;

            if(logCounter++ % 1000 == 0) {
                logger.logp(Level.INFO, CLASS, "indexCandidates", "Indexing in " +
                    "progress, currently deleting documents");
            }
        }

        // Again, loop all candidates and ask indexstrategy if anything should
        // be inserted
        for (Candidate candidate : candidateList) {

            // Ask the indexstrategy if we should insert or not
            boolean doInsert = indexStrategy.checkInsert(indexHandler,
                candidate);

            if (doInsert) {
                logger.logp(Level.FINER, CLASS, "indexCandidates", "Will " +
                        "insert " + candidate);

                insertList.put(candidate.getId(), candidate);
            } else {
                logger.logp(Level.FINER, CLASS, "indexCandidates", "Will not " +
                        "insert " + candidate);
            }

            processed++;

            if (logCounter++ % 1000 == 0) {
                logger.logp(Level.INFO, CLASS, "indexCandidates", "Indexing in " +
                    "progress, currently checking insert status");
            }
        }

        Iterator<Candidate> insertIter = insertList.values().iterator();

        while(insertIter.hasNext()) {
            Candidate candidate = insertIter.next();

            logger.logp(Level.FINER, CLASS, "indexCandidates", "Inserting " +
                    candidate);

            indexHandler.insert(indexStrategy, candidate);
            inserted++;

            if(logCounter++ % 1000 == 0) {
                logger.logp(Level.INFO, CLASS, "indexCandidates", "Indexing in " +
                    "progress, currently inserting documents");
            }
        }

        try {
            if (deleted > 0 || inserted > 0) {
                if(indexStrategy instanceof SearchServiceStrategy &&
                   ((SearchServiceStrategy) indexStrategy).updateSearchService()) {
                    ((LuceneIndexHandler)indexHandler).updateSearchService(
                            indexStrategy);
                }
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "indexCandidates",
                    "Exception when updating search service", e);
        }

        logger.logp(Level.FINER, CLASS, "indexCandidates", "Indexing completed " +
                    "with index handler '" + indexHandler.getName() + "', " +
                    processed + " items were processed, of which " + deleted +
                    " items were deleted, " + inserted + " items were inserted");

        return new IndexResult(processed, inserted, deleted);
    }

    /**
     * Updates the search service of the index handler.
     *
     * @param indexStrategy the strategy to use when updating the
     * searchservice
     */
    public synchronized void updateSearchService(IndexStrategy indexStrategy) {
        assertNotPaused();

        try {
        ((LuceneIndexHandler)indexHandler).updateSearchService(indexStrategy);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "updateSearchService",
                    "Exception when updating search service", e);
        }
    }

    public void rebindSearchService() {
        ((LuceneIndexHandler)indexHandler).rebindSearchService();
    }

    public void unbindSearchService() {
        ((LuceneIndexHandler)indexHandler).unbindSearchService();
    }

    /**
     * Updates the remote searchable interface that other processes
     * can use to access the index.
     *
     * @param registry unused
     * @param indexStrategy the strategy to use when updating
     * the remote interface
     */
    public synchronized void rebindRemoteSearchable(RMIRegistry registry,
                                 IndexStrategy indexStrategy) {
        assertNotPaused();

        indexHandler.rebindRemoteSearchable(indexStrategy);
    }

    /**
     * Flushes the index and unbinds its remote searchable interface.
     */
    public synchronized void unbindRemoteSearchable(
            IndexStrategy indexStrategy) {
        assertNotPaused();

        indexHandler.flushIndex(false);
        indexHandler.unbindRemoteSearchable(indexStrategy);
    }

    /**
     * Clears the index by preparing it anew.
     */
    public synchronized void clearIndex() {
        assertNotPaused();

        indexHandler.prepareIndex(indexStrategy, true);
    }

    /**
     * Flushes the index.
     *
     * @param optimize turn on or off the optimization of the index
     */
    public synchronized void flushIndex(boolean optimize) {
        assertNotPaused();

        indexHandler.flushIndex(optimize);
    }

    /**
     * Flushes the index without optimization.
     */
    public synchronized void flushIndex() {
        assertNotPaused();

        indexHandler.flushIndex(false);
    }

    /**
     * Returns some metadata from the index handler.
     *
     * @param key the metakey to use when getting metadata
     * @return metadata as specified by the metadata key
     */
    public synchronized String getMetaData(String key) {
        return indexHandler.getMetaData(key);
    }

    /**
     * Performs a shutdown of the IndexHandler.
     *
     * @param indexStrategy the strategy to use for retrieving
     * additional configuration when performing shutdown
     */

    public synchronized void shutdown(IndexStrategy indexStrategy) {
        indexHandler.shutdown(indexStrategy);
    }

    /**
     * Writes a metadata key and associated value in the index.
     * @param key the metadata key to use for associating
     * @param value the value to associate with the key
     */
    public synchronized void setMetaData(String key, String value) {
        assertNotPaused();

        indexHandler.setMetaData(key, value);
    }

    /**
     * Marks whether the indexer is about to be paused; pause() only
     * proceeds while this is set.
     *
     * @param status the pause status to set
     */
    public void setAboutToPauseStatus(boolean status) {
        this.aboutToPause = status;
    }

    /**
     * Flushes the index and puts the indexer in a paused state. Fails
     * unless the indexer has been marked as about to pause.
     */
    public synchronized void pause() {
        if (!aboutToPause) {
            throw new PauseResumedException("Pause already resumed");
        }

        if (isPaused) {
            return;
        }

        // Flush the index before entering the paused state.
        indexHandler.flushIndex(false);

        // Action call done, now set paused state
        isPaused = true;
    }

    /**
     * Causes a resume of the indexer and let the index continue
     * doing indexing jobs.
     */
    public synchronized void resume() {
        isPaused = false;
    }

    /**
     * Return the current pause status.
     *
     * @return true if the indexer is paused
     */
    public boolean isPaused() {
        return isPaused;
    }

    private void assertNotPaused() {
        if (isPaused) {
            throw new IndexerPausedException("Indexer is currently in a paused state");
        }
    }

    public class IndexResult {
        private int processed = 0;
        private int deleted = 0;
        private int inserted = 0;

        IndexResult(int processed, int inserted, int deleted) {
            this.processed = processed;
            this.inserted = inserted;
            this.deleted = deleted;
        }

        public int getProcessed() {
            return processed;
        }

        public int getInserted() {
            return inserted;
        }

        public int getDeleted() {
            return deleted;
        }
    }

    public static class IndexerPausedException extends IllegalStateException {
        public IndexerPausedException(String msg) {
            super(msg);
        }
    }

    public static class PauseResumedException extends IllegalStateException {
        public PauseResumedException(String msg) {
            super(msg);
        }
    }

    public RemoteSearchService getRemoteSearchService() {
        return ((LuceneIndexHandler)indexHandler).getRemoteSearchService();
    }
}
