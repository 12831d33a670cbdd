/*
 * Maintains one named Lucene index under a parent directory: it adds and deletes documents matched
 * on the "indexkey" term, answers per-candidate lookups such as the last index time, and publishes
 * the index to remote clients through an RMI registry. The inner IndexWrapper owns the directory
 * and opens a writer, or a reader and searcher, on demand. Switching between adds and deletes
 * closes the other side, which commits its pending changes. prepareIndex must run first, because
 * it builds the wrapper, loads the metadata file and binds searchers. After that, insert and
 * delete calls are followed by flushIndex or rebindRemoteSearchable to commit and republish, and
 * shutdown flushes, unbinds and closes everything. The handler-wide metaData properties, the
 * rebuild flag and optimizeInterval are shared by the handler, IndexWrapper and IndexInfo.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.LuceneFieldConstants;
import com.dorvavia.cm.search.index.LuceneIndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.cm.search.index.builder.StandardPolicyDocumentBuilder;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.SearchService;
import com.dorvavia.cm.search.index.strategy.IndexStrategy;
import com.dorvavia.cm.search.index.strategy.LuceneIndexStrategy;
import com.dorvavia.cm.search.index.strategy.SearchServiceStrategy;
import com.dorvavia.common.concurrent.AlterableFIFOSemaphore;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.pear.RMIRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * Manages the actual lucene indices.
 */
public class LuceneIndexHandler extends IndexHandler implements
        LuceneIndexContext, LuceneFieldConstants {
    protected static final String CLASS = LuceneIndexHandler.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Config key read by prepareIndex; only the value "true", in any letter case, makes the index
     * live in a RAMDirectory that is copied to disk on each flush.
     */
    public static final String CONFIG_INDEX_IN_RAM = "indexInRam";

    /**
     * Config key read by prepareIndex and parsed as an int; it sets how many changes may pile up
     * before a non-rebuild flush optimizes the index.
     */
    public static final String CONFIG_OPTIMIZE_INTERVAL = "optimizeInterval";

    /**
     * Variant name of the RemoteSearcher filtered on time state.
     */
    public static final String TIMESTATE_FILTERED_VARIANT = "timestateFiltered";

    /**
     * Wraps one index directory with lazily opened Lucene objects: adds go through an IndexWriter
     * and deletes and searches through an IndexReader. getReader closes any writer before opening
     * a reader and getWriter closes any reader before opening a writer, so the two fields are
     * never both non-null.
     */
    private class IndexWrapper {
        protected String indexWrapperClass = IndexWrapper.class.getName();;

        private String indexDir;

        private Directory directory;
        private Analyzer analyzer;
        private IndexWriter writer;
        private IndexReader reader;

        private IndexSearcher searcher;

        /**
         * Number of adds and deletes since the last optimize. prepareIndex restores it from the
         * metadata file, flushIndex compares it with optimizeInterval and saves it, and IndexInfo
         * reports it.
         */
        private int indexChangeCount = 0;
        
        /**
         * Uses the disk directory directly, with no RAM copy.
         */
        IndexWrapper(String indexDir, Analyzer analyzer, boolean createNew)
                throws IOException {
            this(indexDir, analyzer, createNew, false);
        }

        IndexWrapper(String indexDir, Analyzer analyzer, boolean createNew,
                boolean useRamDirectory) throws IOException {
            // Rejects a null path before any file or directory is touched.
            if (indexDir == null) {
                throw new NullPointerException("indexDir is null");
            }

            // The absolute path is used later for the metadata file and for the disk copy made
            // when a RAM index is flushed; the existence check below still uses the argument as
            // given.
            this.indexDir = new File(indexDir).getAbsolutePath();
            this.analyzer = analyzer;

            logger.logp(Level.FINE, CLASS, "IndexWrapper", "Creating "
                    + "IndexWrapper for " + indexDir + ", createNew="
                    + createNew + ", useRamDirectory=" + useRamDirectory);

            // A fresh index is built when none exists on disk or when the caller asks to clear the
            // index; otherwise the existing one is opened.
            if (!IndexReader.indexExists(indexDir) || createNew) {
                if (useRamDirectory) {
                    // No current index exists or a new index should be created.
                    // We create a newly indexed RAMDir
                    directory = new RAMDirectory();

                    // Created with create=true, so any earlier contents of this directory are
                    // discarded.
                    writer = new IndexWriter(directory, analyzer, true);
                    // The fresh index gets one Document with no fields; close() then commits it
                    // and leaves writer null, so later getWriter calls can open the index in
                    // append mode.
                    writer.addDocument(new Document());
                    close();
                } else {
                    // No current index exists or a new index should be created.
                    // We create an empty index on the FSDir
                    directory = FSDirectory.getDirectory(indexDir, true);
                    // Same as the RAM branch but on disk: create=true wipes an existing index in
                    // indexDir, which is how a clear empties it.
                    writer = new IndexWriter(directory, analyzer, true);
                    writer.addDocument(new Document());
                    close();
                }
            } else {
                FSDirectory fsDirectory = FSDirectory.getDirectory(indexDir,
                        false);

                // Forcibly removes a write lock left in the directory so that the later reader and
                // writer opens can take it; this assumes no other process is writing the same
                // directory.
                if (IndexReader.isLocked(fsDirectory)) {
                    IndexReader.unlock(fsDirectory);
                }

                if (useRamDirectory) {
                    // A current index exists and it should be used
                    // We use the current index as a base for our RamDir as we
                    // want index changes to persist
                    directory = new RAMDirectory();

                    // The disk index is copied into the empty RAM index with a local writer that
                    // is closed at once, so the wrapper's writer field stays null. Changes made
                    // from now on reach disk only when flushIndex copies the RAM index back.
                    IndexWriter ramWriter = new IndexWriter(directory,
                            analyzer, true);
                    ramWriter.addIndexes(new Directory[] { fsDirectory });
                    ramWriter.close();
                } else {
                    directory = fsDirectory;
                }
            }
        }

        /**
         * Lets updateSearchables and updateSearchService open their own searchers and readers on
         * the same directory, separate from this wrapper's cached objects.
         */
        Directory getDirectory() {
            return directory;
        }

        /**
         * Checks the wrapped directory, which may be the RAM copy, not the path on disk.
         */
        boolean indexExists() throws IOException {
            return IndexReader.indexExists(directory);
        }

        /**
         * getWriter closes an open reader first, which also commits any pending deletes before the
         * add.
         */
        void addDocument(Document document) throws IOException {
            getWriter().addDocument(document);
            indexChangeCount++;
        }

        /**
         * Lucene deletes through an IndexReader here, so a pending writer is closed first. The
         * change count goes up by one per call even when no document matches the term.
         */
        void delete(Term term) throws IOException {
            IndexReader reader = getReader();
            if (reader != null) {
                reader.deleteDocuments(term);
                indexChangeCount++;
            }
        }

        /**
         * Going through getSearcher means that a pending writer is closed before searching, so
         * documents added just before are found. For example, insert followed by getLastIndexDate
         * for the same candidate sees the new document.
         */
        Hits search(Query query) throws IOException {
            return getSearcher().search(query);
        }

        /**
         * Closes reader, writer and searcher and nulls each field, so the next call to a getter
         * reopens what it needs. A second call in a row finds every field null and does nothing.
         */
        void close() throws IOException {
            if (reader != null) {
                logger
                        .logp(Level.FINEST, indexWrapperClass, "close",
                                "Closing IndexReader " + reader + " for '"
                                        + LuceneIndexHandler.this.getName()
                                        + "'");

                reader.close();
                reader = null;
            }

            if (writer != null) {
                logger
                        .logp(Level.FINEST, indexWrapperClass, "close",
                                "Closing IndexWriter " + writer + " for '"
                                        + LuceneIndexHandler.this.getName()
                                        + "'");

                writer.close();
                writer = null;
            }

            if (searcher != null) {
                logger
                        .logp(Level.FINEST, indexWrapperClass, "close",
                                "Closing IndexSearcher " + searcher + " for '"
                                        + LuceneIndexHandler.this.getName()
                                        + "'");
                searcher.close();
                searcher = null;
            }
        }

        /**
         * Returns the cached reader, opening one on demand. Any open writer is closed first so
         * that its buffered additions are committed and visible.
         */
        private IndexReader getReader() throws IOException {
            if (reader == null) {
                if (writer != null) {
                    logger
                            .logp(Level.FINEST, indexWrapperClass, "getReader",
                                    "Closing IndexWriter " + writer + " for '"
                                            + LuceneIndexHandler.this.getName()
                                            + "'");

                    writer.close();
                    writer = null;
                    // The searcher is built on a reader, so its reference is cleared and
                    // getSearcher builds a new one on the fresh reader.
                    searcher = null;
                }

                // A lock can still be present after a writer close, for example one left behind by
                // a crashed process, and IndexReader.open on a locked directory would fail later
                // on a delete. It is removed with a warning.
                if (IndexReader.isLocked(directory)) {
                    logger.logp(Level.WARNING, CLASS, "getReader",
                            "Directory " + directory + " is locked, removing "
                                    + "lock");
                    IndexReader.unlock(directory);
                }

                reader = IndexReader.open(directory);
            }

            return reader;
        }

        /**
         * Returns the cached writer, opening one on demand. Closing an open reader first commits
         * its pending deletes.
         */
        private IndexWriter getWriter() throws IOException {
            if (writer == null) {
                if (reader != null) {
                    logger
                            .logp(Level.FINEST, indexWrapperClass, "getWriter",
                                    "Closing IndexReader " + reader + " for '"
                                            + LuceneIndexHandler.this.getName()
                                            + "'. Reader contains "
                                            + reader.numDocs() + " documents");

                    reader.close();
                    reader = null;
                    // The searcher wraps the reader just closed, so its reference is only dropped
                    // and not closed again.
                    searcher = null;
                }

                // create=false appends to the existing index. The constructor guarantees that one
                // exists, because it always leaves a committed index in the directory.
                writer = new IndexWriter(directory, analyzer, false);
            }

            return writer;
        }

        /**
         * The searcher is cached until the next switch to the writer, so repeated lookups share
         * one reader.
         */
        private IndexSearcher getSearcher() throws IOException {
            if (searcher == null) {
                searcher = new IndexSearcher(getReader());
            }

            return searcher;
        }

        /**
         * Writes dorvavia.metadata in the index directory. Errors are only logged, so a failed
         * write leaves the previous file or none.
         */
        void storeMetaData(Properties properties) {
            FileOutputStream fos = null;
            try {
                // The file sits next to the index files on disk, even when the index itself lives
                // in RAM.
                fos = new FileOutputStream(indexDir + File.separator
                        + "dorvavia.metadata");
                metaData.store(fos, "Dorvavia index metadata");
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "storeMetaData",
                        "Exception while storing metadata ", e);
            } finally {
                // The stream is closed even when storing failed; a close error is also only
                // logged.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        logger.logp(Level.WARNING, CLASS, "storeMetaData",
                                "Exception while closing metadata ", e);
                    }
                }
            }
        }

        /**
         * Returns an empty Properties when the file does not exist. Read errors are logged and
         * never thrown, so callers always get a non-null object.
         */
        Properties loadMetaData() {
            Properties metaData = new Properties();
            FileInputStream fis = null;
            try {
                File file = new File(indexDir + File.separator
                        + "dorvavia.metadata");
                if (file.exists()) {
                    fis = new FileInputStream(file);
                    metaData.load(fis);
                }
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "loadMetaData",
                        "Exception while loading metadata ", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        logger.logp(Level.WARNING, CLASS, "loadMetaData",
                                "Exception while closing metadata ", e);
                    }
                }
            }
            return metaData;
        }

        /**
         * Commits all buffered changes, optimizes when asked or when the change count is over the
         * limit, closes every open object and saves the change count to the metadata file. Opening
         * the writer first closes any reader, which commits pending deletes.
         */
        void flushIndex(boolean optimize) throws IOException {
            IndexWriter writer = getWriter();

            // RAM case: close() commits into RAM, then a disk writer with create=true replaces the
            // whole disk index with a copy of the RAM index. This path never optimizes and never
            // resets the change count.
            if (directory instanceof RAMDirectory) {
                // commit buffered documents, then copy index from memory to disk
                close();
                IndexWriter fileWriter = new IndexWriter(indexDir, analyzer,
                        true);
                fileWriter.addIndexes(new Directory[] { directory });
                fileWriter.close();
            } else {
                logger.logp(Level.FINE, CLASS, "flushIndex", "Flushing index '"
                        + LuceneIndexHandler.this.getName()
                        + "', indexChange count is " + indexChangeCount);

                // If it's rebuilding we should not optimize until it is
                // finished
                if (!rebuild && indexChangeCount > optimizeInterval) {
                    optimize = true;
                }

                if (optimize) {
                    logger.logp(Level.FINE, CLASS, "flushIndex",
                            "indexChangeCount is " + indexChangeCount
                                    + ", optimizing index for '"
                                    + LuceneIndexHandler.this.getName() + "'");

                    // Optimizing merges the index segments; the counter restarts from zero
                    // afterwards.
                    writer.optimize();
                    indexChangeCount = 0;

                    logger.logp(Level.FINE, CLASS, "flushIndex",
                            "Index optimized for '"
                                    + LuceneIndexHandler.this.getName() + "'");
                } else {
                    logger.logp(Level.FINE, CLASS, "flushIndex",
                            "indexChangeCount is " + indexChangeCount
                                    + " for '" + LuceneIndexHandler.this.getName() + "'");
                }
            }

            // Closing commits the writer, so searchers and readers opened after this see every
            // change.
            close();

            // Store the indexChangeCount
            LuceneIndexHandler.this.setMetaData("indexChangeCount", ""
                    + indexChangeCount);
            storeMetaData(metaData);
        }

        public int getIndexChangeCount() {
            return indexChangeCount;
        }

        /**
         * Called by prepareIndex with the count read back from the metadata file.
         */
        public void setIndexChangeCount(int count) {
            indexChangeCount = count;
        }
    }

    /**
     * Remembers searchables that were replaced by a rebind, through weak references, so that
     * unbindRemoteSearchable can close any still reachable. Entries whose target has been garbage
     * collected are dropped while iterating.
     */
    private class UsedSearchables {
        private HashSet searchers = new HashSet();

        void add(Searchable searchable) {
            if (searchable != null) {
                // A new WeakReference is created on each call, and WeakReference compares by
                // identity, so adding the same searchable twice gives two entries; null is
                // ignored.
                searchers.add(new WeakReference(searchable));
            }
        }

        void closeAll() {
            Iterator iter = searchers.iterator();
            while (iter.hasNext()) {
                WeakReference ref = (WeakReference) iter.next();
                Searchable searchable = (Searchable) ref.get();
                // Live entries are closed but stay in the set, so a later closeAll closes them
                // again, and the resulting exception is logged at FINEST.
                if (searchable != null) {
                    try {
                        logger.logp(Level.FINEST, CLASS, "closeAll",
                                "Closing searchable " + searchable + " for '"
                                        + LuceneIndexHandler.this.getName()
                                        + "'");
                        searchable.close();
                    } catch (Exception e) {
                        logger.logp(Level.FINEST, CLASS, "closeAll",
                                "Exception when closing. Is likely already "
                                        + "closed.");
                    }
                } else {
                    // A cleared reference means the searchable was already collected, so there is
                    // nothing left to close.
                    iter.remove();
                }
            }
        }
    }

    private String parentDir;
    private IndexWrapper indexWrapper;
    /**
     * Shared with IndexWrapper, which stores it on flush. prepareIndex replaces it with a fresh or
     * loaded Properties object.
     */
    private Properties metaData = new Properties();

    /**
     * Searchers currently exported and bound in the registry, the plain one and the time-state
     * filtered one. Both are null before the first bind and after an unbind.
     */
    private Searchable remotePublicSearcher = null;
    private Searchable timeStateRemotePublicSearcher = null;
    
    /**
     * The service created by the strategy, kept so that its reader can be swapped and it can be
     * closed. searchServiceWrapper is the exported outer object that wraps it.
     */
    private SearchService realSearchService = null;
    private RemoteSearchService searchServiceWrapper = null;
    /**
     * When null, search service calls are not passed through a semaphore wrapper.
     */
    private AlterableFIFOSemaphore semaphore = null;
    /**
     * Port used when exporting the searchers and the search service over RMI.
     */
    private int rmiServerPort = 0;

    private UsedSearchables usedSearchables = new UsedSearchables();

    /**
     * Default change limit before an automatic optimize; the optimizeInterval config of the
     * strategy can replace it in prepareIndex.
     */
    private int optimizeInterval = 5000;
    /**
     * While set, isInIndex reports every candidate as not indexed and flushIndex skips the
     * automatic optimize.
     */
    private boolean rebuild = false;

    private RMIRegistry registry = null;

    private DocumentBuilder systemBuilder;

    private SearchServiceStatistics[] searchStatistics;

    /**
     * Created once and kept for the handler's lifetime; prepareIndex and updateSearchService hand
     * it the current wrapper and reader.
     */
    private final IndexInfo indexInfo;

    /**
     * Only stores its arguments. No directory is opened until prepareIndex creates the
     * IndexWrapper.
     */
    public LuceneIndexHandler(String name, String parentDir,
            CMApplication application, int rmiServerPort,
            RMIRegistry registry, AlterableFIFOSemaphore semaphore,
            SearchServiceStatistics[] searchStatistics,
            boolean hasLocalizationSupport,  DocumentBuilder systemDocumentBuilder) {
        super(name, application, hasLocalizationSupport);

        this.parentDir = parentDir;
        this.rmiServerPort = rmiServerPort;
        this.registry = registry;
        this.semaphore = semaphore;
        this.searchStatistics = searchStatistics;
        this.systemBuilder = systemDocumentBuilder;

        indexInfo = new IndexInfo();
    }

    @Override
    public IndexSearcher getIndexSearcher() throws IOException {
        // Requires that prepareIndex has run. The returned searcher is the wrapper's cached one
        // and is closed or dropped by the next add or flush.
        return indexWrapper.getSearcher();
    }

    public Term getKeyTerm(Candidate candidate) {
        // Lookups and deletes all match on this single term, built from the candidate's index key
        // in the "indexkey" field.
        return new Term("indexkey", candidate.getIndexKey());
    }

    /**
     * Looks up the candidate by its key term and reads the "indextime" field of the first hit.
     * Returns null when nothing matches, when the field is missing or when any exception occurs,
     * which is logged.
     */
    @Override
    public Date getLastIndexDate(Candidate candidate) {
        Date lastIndexDate = null;

        try {
            Term keyTerm = getKeyTerm(candidate);
            Query query = new TermQuery(keyTerm);
            Hits hits = indexWrapper.search(query);

            if (hits.length() > 0) {
                Document doc = hits.doc(0);
                if (doc != null) {
                    Field indexTimeField = doc.getField("indextime");
                    if (indexTimeField != null) {
                        // The stored value is in Lucene's DateField string encoding, which
                        // stringToDate turns back into a Date.
                        lastIndexDate = DateField.stringToDate(indexTimeField
                                .stringValue());
                    }
                }
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getLastIndexDate",
                    "Could not get last index date for " + candidate, e);
        }

        logger.logp(Level.FINER, CLASS, "getLastIndexDate",
                "Last index date for " + candidate + " is " + lastIndexDate);

        return lastIndexDate;
    }

    /**
     * Reads the "versionedid" field of the first document matching the candidate's key and parses
     * it with ContentIdFactory. The id is returned only when it is a VersionedContentId;
     * otherwise, on no match or on error, the result is null.
     */
    @Override
    public VersionedContentId getIndexedContentId(Candidate candidate) {
        try {
            Term keyTerm = getKeyTerm(candidate);
            Query query = new TermQuery(keyTerm);

            Hits hits = indexWrapper.search(query);

            if (hits.length() > 0) {
                Document doc = hits.doc(0);
                if (doc != null) {
                    Field idField = doc.getField("versionedid");
                    if (idField != null) {
                        String idString = idField.stringValue();
                        ContentId id = ContentIdFactory
                                .createContentId(idString);

                        logger.logp(Level.FINER, CLASS,
                                "getIndexedContentId", "Indexed contentid for "
                                        + candidate + " is " + id);

                        if (id instanceof VersionedContentId) {
                            return (VersionedContentId) id;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getIndexedContentId",
                    "Could not get indexed id for " + candidate, e);
        }

        return null;
    }

    /**
     * Returns the first stored value of the named field in the candidate's first matching
     * document. The result is null when there is no match, the field is absent, or a lookup error
     * occurred and was logged.
     */
    @Override
    public String getFieldValue(Candidate candidate, String fieldName) {
        String fieldValue = null;

        try {
            Term keyTerm = getKeyTerm(candidate);
            Query query = new TermQuery(keyTerm);
            Hits hits = indexWrapper.search(query);

            if (hits.length() > 0) {
                Document doc = hits.doc(0);

                if (doc != null) {
                    fieldValue = doc.get(fieldName);
                }
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getLastIndexDate",
                    "Could not get value for field " + fieldName + " "
                            + candidate, e);
        }

        return fieldValue;
    }

    /**
     * Decides whether a candidate can be skipped: it counts as indexed only when its document
     * carries an "indextime" field. Both a rebuild and any error return false, so the candidate
     * gets reindexed.
     */
    @Override
    public boolean isInIndex(Candidate candidate) {
        try {
            if (rebuild) {
                // Always reindex when rebuilding
                return false;
            } else {
                // getLastIndexDate catches its own exceptions and returns null, so a failing
                // lookup here also means not indexed.
                Date lastIndexDate = getLastIndexDate(candidate);

                boolean isIndexed = lastIndexDate != null;

                logger.logp(Level.FINER, CLASS, "isIndexed", "Content "
                        + candidate + " is indexed: " + isIndexed);

                return isIndexed;
            }

        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "isIndexed",
                    "Exception while testing if " + candidate + " is indexed", e);
        }

        // default is reindex
        return false;
    }

    /**
     * Deletes every document whose index key term matches the candidate. Errors, including a call
     * before prepareIndex, are logged and not thrown.
     */
    @Override
    public void delete(IndexStrategy indexStrategy, Candidate candidate) {
        logger.logp(Level.FINER, CLASS, "delete", "Deleting "
                + candidate);

        try {
            Term keyTerm = getKeyTerm(candidate);
            indexWrapper.delete(keyTerm);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "delete",
                    "Exception while deleting " + candidate, e);
        }
    }

    /**
     * Builds a new document and appends it; this method does not remove an earlier document with
     * the same key. The system builder fills its fields first, then a LuceneIndexStrategy may add
     * content fields; any other strategy gets only the system fields.
     */
    @Override
    public void insert(IndexStrategy indexStrategy, Candidate candidate) {
        logger.logp(Level.FINER, CLASS, "index", "Indexing " + candidate);

        try {
            Document document = new Document();
            systemBuilder.populateDocument(this,document,candidate);

            if (indexStrategy instanceof LuceneIndexStrategy) {
                // Let the strategy populate the document with content
                ((LuceneIndexStrategy) indexStrategy).populateDocument(this,
                        document,candidate);
            }

            indexWrapper.addDocument(document);
        } catch (StandardPolicyDocumentBuilder.NoSuchContentExeption e) {
            logger.logp(Level.INFO, CLASS, "index", "No content matching id "
                    + e.getContentId() + ". No document sent to indexer.");
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "index",
                    "Exception while indexing " + candidate, e);
        }
    }

    /**
     * (Re)opens the index for a LuceneIndexStrategy and returns false for any other strategy or on
     * error. It reads the config, unbinds and closes the published searchers and the search
     * service, closes the old wrapper, opens a new one, loads or resets the metadata and binds new
     * searchers.
     */
    @Override
    public boolean prepareIndex(IndexStrategy indexStrategy, boolean clear) {
        logger.logp(Level.FINER, CLASS, "prepareIndexing", "Prepare indexing");

        try {
            if (indexStrategy instanceof LuceneIndexStrategy) {
                File indexDirectory = new File(getIndexDir());
                if (!indexDirectory.exists()) {
                    indexDirectory.mkdirs();
                }

                Analyzer analyzer = ((LuceneIndexStrategy) indexStrategy)
                        .getAnalyzer();

                String indexInRamStr = indexStrategy
                        .getConfigString(CONFIG_INDEX_IN_RAM);
                // A missing key gives null here, which leaves RAM mode off.
                boolean indexInRam = "true".equalsIgnoreCase(indexInRamStr);

                String optimizeIntervalStr = indexStrategy
                        .getConfigString(CONFIG_OPTIMIZE_INTERVAL);

                // A value that does not parse keeps the current interval, which is 5000 unless an
                // earlier call set another.
                if (optimizeIntervalStr != null) {
                    try {
                        optimizeInterval = Integer
                                .parseInt(optimizeIntervalStr);
                    } catch (Exception e) {
                        logger.logp(Level.WARNING, CLASS, "prepareIndex",
                                "Could not parse '" + optimizeIntervalStr
                                        + "' as optimize interval, "
                                        + "using default");
                    }
                }

                logger.logp(Level.CONFIG, CLASS, "prepareIndex",
                        "Optimize interval is " + optimizeInterval);

                // Remote searchers and the service hold readers on the old directory, so they are
                // released before the wrapper is closed and the index possibly recreated.
                unbindRemoteSearchable(indexStrategy);

                shutdownSearchService(indexStrategy);

                if (indexWrapper != null) {
                    indexWrapper.close();
                }

                // With clear=true, this call runs a garbage collection and then blocks the calling
                // thread for ten seconds before the index is recreated.
                if (clear) {
                    System.gc();

                    // Wait 10 seconds before the index is recreated
                    Thread.sleep(10000);

                }

                // clear is passed as createNew, so clearing replaces any existing index with a
                // fresh one.
                indexWrapper = new IndexWrapper(getIndexDir(), analyzer, clear,
                        indexInRam);

                // From here on, IndexInfo reports the change count of the new wrapper.
                indexInfo.setIndexWrapper(indexWrapper);

                // An emptied index starts with empty metadata, and the file is overwritten at once
                // so that a later load does not restore stale values.
                if (clear) {
                    // Clear the metadata if the index is emptied
                    metaData = new Properties();
                    indexWrapper.storeMetaData(metaData);
                } else {
                    // Load metadata
                    metaData = indexWrapper.loadMetaData();

                    // Read the indexChangeCount
                    String indexChangeCountStr = getMetaData("indexChangeCount");
                    // A missing or unparsable count leaves the new wrapper's count at 0.
                    if (indexChangeCountStr != null) {
                        try {
                            int indexChangeCount = Integer
                                    .parseInt(indexChangeCountStr);

                            indexWrapper.setIndexChangeCount(indexChangeCount);

                            logger
                                    .logp(Level.CONFIG, CLASS, "prepareIndex",
                                            "Index change count for '"
                                                    + getName()
                                                    + "' restored to "
                                                    + indexChangeCount);
                        } catch (Exception e) {
                            logger.logp(Level.WARNING, CLASS, "prepareIndex",
                                    "Could not parse '" + indexChangeCountStr
                                            + "' as index "
                                            + "change count, has been reset");
                        }
                    }
                }

                // Only the remote searchers are rebound here; the search service is set up
                // separately through updateSearchService.
                updateSearchables(indexStrategy);

                return true;
            } else {
                logger.logp(Level.WARNING, CLASS, "prepareIndexing",
                        "Strategy is not valid for Lucene");

                return false;
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "prepareIndexing",
                    "Exception while preparing indexing for " + getIndexDir(),
                    e);

            return false;
        }
    }

    /**
     * Returns false before prepareIndex has created a wrapper and when flushing throws; the
     * exception is logged.
     */
    @Override
    public boolean flushIndex(boolean optimize) {
        try {
            if (indexWrapper == null) {
                // Indexing is not started
                return false;
            } else {
                indexWrapper.flushIndex(optimize);

                return true;
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "flushIndex",
                    "Exception while finishing indexing for " + getIndexDir(),
                    e);

            return false;
        }
    }

    public String getRemoteSearcherName() {
        // For example, an index named "news" is bound as "com.dorvavia.cm.search.index.news".
        return getRemoteSearcherName(getName());
    }

    public static String getRemoteSearcherName(String name) {
        return "com.dorvavia.cm.search.index." + name;
    }

    /**
     * Return name of the indexservice associated with this index.
     */
    public String getRemoteSearchServiceName() {
        return getRemoteSearchServiceName(getName());
    }

    public static String getRemoteSearchServiceName(String name) {
        // For example, an index named "news" gets the service name
        // "com.dorvavia.cm.search.index.search.news".
        return "com.dorvavia.cm.search.index.search." + name;
    }

    /**
     * Flushes without forcing an optimize, then publishes new searchers, so remote searches see
     * every committed change. Errors, including a call before prepareIndex, are only logged.
     */
    @Override
    public void rebindRemoteSearchable(IndexStrategy indexStrategy) {
        try {
            indexWrapper.flushIndex(false);

            updateSearchables(indexStrategy);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "rebindRemoteSearchable",
                    "Exception while rebinding searcher", e);
        }
    }

    /** Binds new searchers into the registry */
    private void updateSearchables(IndexStrategy indexStrategy)
            throws IOException {
        // Does nothing unless useRemoteSearchable allows it for this strategy. The previous
        // searchers are only recorded here, not closed; they are closed later by
        // unbindRemoteSearchable.
        if (useRemoteSearchable(indexStrategy)) {
            logger.logp(Level.FINER, CLASS, "updateSearchables",
                    "Rebinding searcher for '" + getName() + "'");

            usedSearchables.add(remotePublicSearcher);
            usedSearchables.add(timeStateRemotePublicSearcher);

            String remoteSearcherName = getRemoteSearcherName();

            // Bound as com.dorvavia.cm.search.index.<name>. The filtered variant adds
            // .timestateFiltered.
            remotePublicSearcher = SearchableProxy.proxy(new IndexSearcher(
                    indexWrapper.getDirectory()), null);
            UnicastRemoteObject.exportObject(remotePublicSearcher,
                    rmiServerPort);
            registry.bind(remoteSearcherName, remotePublicSearcher);

            // The filter gets the time of this rebind, and that time stays fixed for the filtered
            // searcher until the next updateSearchables call. CachingWrapperFilter caches the
            // filter result for each reader it is applied to.
            TimeStateFilter timeStateFilter = new TimeStateFilter(new Date());
            CachingWrapperFilter wrappingFilter = new CachingWrapperFilter(
                    timeStateFilter);

            timeStateRemotePublicSearcher = SearchableProxy.proxy(
                    new IndexSearcher(indexWrapper.getDirectory()),
                    wrappingFilter);
            UnicastRemoteObject.exportObject(timeStateRemotePublicSearcher,
                    rmiServerPort);
            registry.bind(remoteSearcherName + "." + TIMESTATE_FILTERED_VARIANT, timeStateRemotePublicSearcher);

            logger.logp(Level.FINER, CLASS, "updateSearchables",
                    "Rebinding searcher for '" + getName() + "' finished");
        }
    }

    /**
     * Flushes, then creates the search service the first time it is needed and reuses it while
     * realSearchService stays set. On every call it gives the service a new IndexReader and binds
     * the exported wrapper.
     */
    public void updateSearchService(IndexStrategy indexStrategy)
            throws IOException {
        if (useSearchService(indexStrategy)) {
            indexWrapper.flushIndex(false);

            // shutdownSearchService nulls this field, so the next call after a shutdown builds a
            // new service and a new exported wrapper.
            if (realSearchService == null) {
                realSearchService = ((SearchServiceStrategy) indexStrategy)
                                .createSearchService(rmiServerPort);

                // The strategy must return a service; null is turned into an exception that names
                // the index and the strategy class.
                if (null == realSearchService) {
                    throw new NullPointerException("createSearchService for "
                            +getName()+" returned null for strategy "
                            +indexStrategy+" of class "+
                            indexStrategy.getClass().getName() + ".");
                }

                realSearchService.setName(getName());

                // Wrap with semaphore
                RemoteSearchService semaphoreWrapped;
                // Calls pass through the layers from the outside in: remote object, then the
                // counter wrapper, then the optional semaphore wrapper, then the real service.
                if (semaphore != null) {
                    semaphoreWrapped = new RemoteSearchServiceSemaphoreWrapper(
                            realSearchService, semaphore);
                } else {
                    semaphoreWrapped = realSearchService;
                }

                // Wrap with counters
                RemoteSearchService statisticsWrapped
                        = new RemoteSearchServiceCounterWrapper(
                                semaphoreWrapped, searchStatistics);

                searchServiceWrapper = new UnicastRemoteSearchServiceObject(
                        rmiServerPort, statisticsWrapped);
            }

            logger.logp(Level.FINE, CLASS, "updateSearchService",
                    "Binding SearchService " + realSearchService
                            + " to registry for '" + getName() + "'");

            // A new reader is opened on the just-flushed directory and shared by IndexInfo and the
            // service, so both report the same document count.
            IndexReader indexReader = IndexReader.open(indexWrapper
                    .getDirectory());

            indexInfo.setIndexReader(indexReader);
            realSearchService.setIndexReader(indexReader);

            registry.bind(getRemoteSearchServiceName(), searchServiceWrapper);
        }
    }

    public void rebindSearchService() {
        try {
            // Binds the existing exported wrapper again under the service name; any failure is
            // logged and rethrown as a RuntimeException.
            registry.bind(getRemoteSearchServiceName(), searchServiceWrapper);

            logger.logp(Level.INFO, CLASS, "rebindSearchService",
                    "SearchService for index '" + getName()
                            + "' has been rebound to registry using name '"
                            + getRemoteSearchServiceName() + "'");
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "rebindSearchService",
                    "Could not rebind the search service for " + getName(), e);
            throw new RuntimeException("Could not rebind search service for "
                    + getName(), e);
        }
    }

    public void unbindSearchService() {
        try {
            // Any failure is logged and rethrown as a RuntimeException, unlike the quiet unbind in
            // shutdownSearchService.
            registry.unbind(getRemoteSearchServiceName());

            logger.logp(Level.INFO, CLASS, "unbindSearchService",
                    "SearchService for index '" + getName()
                            + "' has been unbound to registry using name '"
                            + getRemoteSearchServiceName() + "'");
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "unbindSearchService",
                    "Could not unbind search service for " + getName(), e);
            throw new RuntimeException("Could not unbind search service for "
                    + getName(), e);
        }
    }

    /**
     * Flushes without forcing an optimize, unbinds the searchers, shuts down the service and
     * closes the wrapper, logging any error. The wrapper field stays set, so a later call to
     * flushIndex reaches the closed wrapper, whose getters reopen objects on demand.
     */
    @Override
    public void shutdown(IndexStrategy indexStrategy) {
        try {
            flushIndex(false);

            unbindRemoteSearchable(indexStrategy);

            shutdownSearchService(indexStrategy);

            if (indexWrapper != null) {
                indexWrapper.close();
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "shutdown",
                    "Exception while shutting down", e);
        }
    }

    /**
     * Closes the real service and nulls it so the next updateSearchService builds a new one. The
     * registry name is unbound only when the strategy uses a search service.
     */
    public void shutdownSearchService(IndexStrategy indexStrategy) {
        try {
            logger.logp(Level.INFO, CLASS, "shutdownSearchService",
                    "Shutting down search service for '" + getName() + "'");

            if (realSearchService != null) {
                realSearchService.close();
                realSearchService = null;
            }

            if (indexStrategy instanceof SearchServiceStrategy
                    && ((SearchServiceStrategy) indexStrategy)
                            .useSearchService()) {
                try {
                    registry.unbind(getRemoteSearchServiceName());
                } catch (Exception e) {
                    // A failed unbind usually means the name was never bound, so it is logged only
                    // at FINER.
                    logger.logp(Level.FINER, CLASS, "unbindRemoteSearchable",
                            "Could not unbind searchservice "
                                    + getRemoteSearchServiceName()
                                    + ", was probably not bound");
                }
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "shutdownSearchService",
                    "Exception while shutting down search service", e);
        }
    }

    /**
     * Closes the current searchers and every recorded older one still reachable, then unbinds both
     * registry names. Each unbind is tried separately, so a missing name does not stop the other.
     */
    @Override
    public void unbindRemoteSearchable(IndexStrategy indexStrategy) {
        try {
            logger.logp(Level.FINER, CLASS, "unbindRemoteSearchable",
                    "Unbinding for '" + getName() + "'");

            if (remotePublicSearcher != null) {
                remotePublicSearcher.close();
                remotePublicSearcher = null;
            }

            if (timeStateRemotePublicSearcher != null) {
                timeStateRemotePublicSearcher.close();
                timeStateRemotePublicSearcher = null;
            }

            usedSearchables.closeAll();

            try {
                registry.unbind(getRemoteSearcherName());
            } catch (Exception e) {
                logger.logp(Level.FINER, CLASS, "unbindRemoteSearchable",
                        "Could not unbind searcher " + getRemoteSearcherName()
                                + ", was probably not bound");
            }

            try {
                registry.unbind(getRemoteSearcherName() + "."
                        + TIMESTATE_FILTERED_VARIANT);
            } catch (Exception e) {
                logger.logp(Level.FINER, CLASS, "unbindRemoteSearchable",
                        "Could not unbind searcher " + getRemoteSearcherName()
                                + "." + TIMESTATE_FILTERED_VARIANT + ", was probably not bound");
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "unbindRemoteSearchable",
                    "Exception while unbinding searcher", e);
        }
    }

    @Override
    public String getIndexDir() {
        // For example, parentDir "/data/idx" and name "news" give "/data/idx/news" on a system
        // that uses "/" as the separator.
        return parentDir + File.separator + getName();
    }

    /**
     * Read by isInIndex and by the automatic optimize check in IndexWrapper.flushIndex.
     */
    public void setRebuild(boolean rebuild) {
        this.rebuild = rebuild;
    }

    @Override
    public String getMetaData(String key) {
        // Reads from the Properties loaded or reset by prepareIndex; the result is null for an
        // unknown key.
        return metaData.getProperty(key);
    }

    @Override
    public void setMetaData(String key, String value) {
        // The value stays in memory until the next flush writes the metadata file.
        metaData.setProperty(key, value);
    }

    IndexInfo getIndexInfo() {
        return indexInfo;
    }

    /**
     * Read-only statistics about the index. The reader and the wrapper are each guarded by their
     * own zero-length array lock, and -1 is reported when one has not been set yet.
     */
    public class IndexInfo {
        private IndexReader indexReader = null;
        private Object[] indexReaderMutex = new Object[0];

        private IndexWrapper indexWrapper = null;
        private Object[] indexWrapperMutex = new Object[0];

        public IndexInfo() {
        }

        public void setIndexReader(IndexReader indexReader) {
            synchronized(indexReaderMutex) {
                this.indexReader = indexReader;
            }
        }

        /**
         * Counts documents in the reader set by updateSearchService, as of when that reader was
         * opened. The result is -1 until the service has been set up.
         */
        public int getNumberOfDocuments() {
            synchronized(indexReaderMutex) {
                if (indexReader != null) {
                    return indexReader.numDocs();
                } else {
                    return -1;
                }
            }
        }

        public String getIndexDirecotry() {
            return getIndexDir();
        }

        /**
         * Read without a lock; it reflects the value last set by prepareIndex.
         */
        public int getOptimizeInterval() {
            return optimizeInterval;
        }

        public void setIndexWrapper(IndexWrapper indexWrapper) {
            synchronized(indexWrapperMutex) {
                this.indexWrapper = indexWrapper; 
            }
        }
        
        /**
         * Reports the live count of the current wrapper, or -1 before prepareIndex has run.
         */
        public int getIndexChangeCountSinceOptimize() {
            synchronized(indexWrapperMutex) {
                if (null != indexWrapper) {
                    return indexWrapper.getIndexChangeCount();
                } else {
                    return -1;
                }
            }
        }

    }

    public RemoteSearchService getRemoteSearchService() {
        // The outermost exported object, wrapping counters, the optional semaphore and the real
        // service. It is null until updateSearchService first runs.
        return searchServiceWrapper;
    }
}
