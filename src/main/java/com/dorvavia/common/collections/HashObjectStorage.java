package com.dorvavia.common.collections;

import com.dorvavia.common.io.FileUtil;
import com.dorvavia.common.io.IndexFile;
import com.dorvavia.common.io.IndexedObjectStorage;
import com.dorvavia.common.lang.ArrayUtil;
import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.common.lang.MathUtil;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hash based object storage backed by files. The number of stored
 * objects may exceed the memory available in the VM.<p>
 *
 * Each bucket of the index table holds a list of the objects that map
 * to it. The table is expanded as the number of elements grows, which
 * keeps the number of collisions down. Object lists written with an
 * older table size are rehashed when they are read.<p>
 *
 * The table is not shrunk when elements are removed.
 */
public class HashObjectStorage<E> {
    /**
     * Every public mutator calls expandIndexOf or shrinkIndexOf before touching _storage, so the
     * bucket index is always computed with the table size that the write will use.
     */
    private static final Logger LOG = LogUtil.getLog(HashObjectStorage.class);

    /** max size of index table */
    public static final int MAX_TABLE_SIZE = 1 << 26;

    /** min size of index table */
    public static final int MIN_TABLE_SIZE = 1;

    /** min (initial) size of index table */
    public static final int DEFAULT_MIN_TABLE_SIZE = 1<<4;

    /**
     * Same value as MAX_TABLE_SIZE; the two-argument constructors pass MAX_TABLE_SIZE directly.
     */
    public static final int DEFAULT_MAX_TABLE_SIZE = 1<<26;

    /** default value for unspecified loadFactor argument */
    public static final float DEFAULT_LOAD_FACTOR = 0.75f;

    protected final ObjectListStorage _storage;
    protected final Statistics _statistics;
    protected final float _loadFactor;
    protected final int _minTableSize;
    protected final int _maxTableSize;
    /**
     * Volatile so iterators compare against the latest count; add, update and remove bump it, and
     * iterator removal does not.
     */
    protected volatile int _modCount;
    /**
     * Not final: recalculated from the index size after each expansion, e.g. 16 buckets at 0.75
     * give 12, then 32 give 24.
     */
    protected int _threshold;

    /**
     * Creates a HashObjectStorage using DEFAULT_MIN_TABLE_SIZE and DEFAULT_MAX_TABLE_SIZE for minIndexSize
     * and maxIndexSize.
     *
     * @param dir the directory where files are stored. Must exist, be writable and not contain any files
     *            starting/ending with the filename prefix.
     * @param file the name of the file.
     * @throws IOException
     */
    public HashObjectStorage(File dir, String file) throws IOException {
        this(dir, file, DEFAULT_MIN_TABLE_SIZE, MAX_TABLE_SIZE, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Creates a HashObjectStorage using the specified size parameters.
     *
     * @param dir the directory where files are stored. Must exist, be writable and not contain any files
     *            starting/ending with the filename prefix.
     * @param file the name of the file.
     * @param minIndexSize the minimal size of index. This number must be a power of two and not smaller than
     *                     <code>MIN_TABLE_SIZE</code>
     * @param maxIndexSize the maximum size of index. Must not be larger than <code>MAX_TABLE_SIZE</code>
     * @param loadFactor how scarce the index is allowed to be
     * @throws IOException
     */
    public HashObjectStorage(File dir, String file, int minIndexSize, int maxIndexSize, float loadFactor) throws IOException {
        this(dir, file, minIndexSize, maxIndexSize, loadFactor, new Statistics());
    }

    public HashObjectStorage(File dir, String file, int minIndexSize, int maxIndexSize, float loadFactor, Statistics statistics) throws IOException {
        // Loadfactor: The factor the number of elements has to be of the table size (or above) to trigger
        // a table expand. 0.75f basically means that the number of objects in the collection has to be
        // 75% or more of the number of tablebuckets (storageIndexSize) to trigger an expansion. The idea is of
        // course to keep collisions to a minimum.
        if (loadFactor <= 0  || Float.isNaN(loadFactor)) throw new IllegalArgumentException("Invalid load factor "+loadFactor+". Must be > 0.");
        // Min must be strictly below max and a power of two; expansion doubles the table, and
        // rehashObjectList depends on every size being a multiple of the older ones.
        if (minIndexSize < MIN_TABLE_SIZE || minIndexSize >= maxIndexSize || MathUtil.findNextPow2(minIndexSize - 1) != minIndexSize) throw new IllegalArgumentException("Invalid min index size "+minIndexSize+". Must be >= MIN_TABLE_SIZE and < maxTableSize. It also has to be a power of 2");
        if (maxIndexSize > MAX_TABLE_SIZE || maxIndexSize <= minIndexSize) throw new IllegalArgumentException("Invalid max index size "+maxIndexSize+". Must be <= MAX_TABLE_SIZE and > minTableSize.");

        this._loadFactor = loadFactor;
        this._minTableSize = minIndexSize;
        this._maxTableSize = maxIndexSize;
        this._storage = new ObjectListStorage(dir, file, minIndexSize);
        // Example: 16 buckets and load factor 0.75 give a threshold of 12, so the add that starts
        // with 13 stored objects triggers an expansion.
        this._threshold = (int) (_storage.indexSize() * _loadFactor); // When is expand needed

        this._statistics = statistics;
        // Statistics needs this back-reference for its size and file getters; only the first
        // storage it is attached to is kept.
        this._statistics.setStorageReference(this);
    }


    public boolean add(E object) throws IOException {
        // The expansion check runs first, so the object is placed using the table size after any
        // doubling.
        boolean updated = _storage.add(expandIndexOf(object), object, true);
        if (updated) {
            // A duplicate add changes neither the counters nor _modCount, so open iterators stay
            // valid.
            _statistics._added = object;
            _statistics._addedEntries.incrementAndGet();
            _modCount++;
        }

        return updated;
    }

    public boolean update(E object) throws IOException {
        // Always updates
        boolean updated = _storage.update(expandIndexOf(object), object, true);
        _statistics._added = object;
        _statistics._addedEntries.incrementAndGet();
        _modCount++;
        return updated;
    }

    public E get(E key) throws IOException {
        // A null result is counted as a miss, so a stored element can only count as a hit if get
        // returns it non-null.
        E result = getWithoutStats(key);
        if (result != null) {
            _statistics._hit = key;
            _statistics._hits.incrementAndGet();
        } else {
            _statistics._miss = key;
            _statistics._misses.incrementAndGet();
        }

        return result;
    }

    //wrapped for use by some subclasses
    @SuppressWarnings("unchecked")
    E getWithoutStats(E key) throws IOException {
        // Reads never expand the table; lists written with an older table size are rehashed by
        // ObjectListIndex.readEntry.
        return (E) _storage.get(storageIndexOf(key), key);
    }

    public boolean remove(Object key) throws IOException {
        // Uses shrinkIndexOf, which never changes the table size, so removal alone never moves
        // lists between buckets.
        if (_storage.remove(shrinkIndexOf(key), key, true)) {
            _statistics._removed = key;
            _statistics._removedEntries.incrementAndGet();
            _modCount++;
            return true;
        }

        return false;
    }

    public boolean contains(Object key) throws IOException {
        if (containsWithoutStats(key)) {
            _statistics._hit = key;
            _statistics._hits.incrementAndGet();
            return true;
        } else {
            _statistics._miss = key;
            _statistics._misses.incrementAndGet();
            return false;
        }
    }

    //wrapped for use by some subclasses
    boolean containsWithoutStats(Object key) throws IOException {
        return _storage.contains(storageIndexOf(key), key);
    }

    public Iterator<E> iterator() {
        return new ObjectIterator();
    }

    public int size() {
        return _storage.size();
    }

    public void sync() throws IOException {
        _storage.sync();
    }

    public void close() throws IOException {
        _storage.close();
    }

    public boolean rebuild() throws IOException {
        return _storage.rebuildIndex();
    }

    public int getStatus() throws IOException {
        return _storage.getStatus();
    }

    /**
     * Check if the index would have to be shrunk before accessing it. Shrinking itself is not
     * implemented, only the threshold is recalculated.
     * @param object
     * @return the index for the passed object
     * @throws IOException
     */
    protected int shrinkIndexOf(Object object) throws IOException {
        int storageSize = _storage.size();
        // Only reached once size falls below half the threshold, e.g. threshold 24 and at most 11
        // stored objects.
        if (_threshold >> 1 > storageSize) {
            int tablesize = _storage.indexSize(); // index size should always be a power of two
            if (tablesize >> 1 > _minTableSize) {// round of if lowest table size (minIndexSize) has been reached.
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Shrinking index  index size:"+tablesize+" storage size:"+storageSize+" threshold:"+_threshold+ " (not implemented)");
                }
                // The index size is unchanged here, so the threshold is recalculated from the same
                // table size.
                _threshold = (int) (_storage.indexSize() * _loadFactor);
            }
        }

        return storageIndexOf(object);
    }

    /**
     * Check if the index has to be expanded before accessing it and do so if necessary.
     * @param object
     * @return the index for the passed object
     * @throws IOException
     */
    protected int expandIndexOf(Object object) throws IOException {
        int storageSize = _storage.size();
        // Compares the size before the pending add, so the table grows one add after the threshold
        // is crossed.
        if (storageSize > _threshold) {
            int tablesize = _storage.indexSize(); // index size should always be a power of two
            // The doubled size must stay strictly below the max, so with a max of 1<<26 the table
            // stops growing at 1<<25.
            if (tablesize<<1 < _maxTableSize) {// round of if highest table size (maxIndexSize) has been reached.
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Expanding index  index size:"+tablesize+" storage size:"+storageSize+" threshold:"+_threshold);
                }
                // Expand the table
                _storage.expandIndex();
                // The table has just doubled, so the threshold doubles as well, e.g. from 12 to
                // 24.
                _threshold = (int) (_storage.indexSize() * _loadFactor);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Index expanded  index size:"+_storage.indexSize()+" storage size:"+storageSize+" threshold:"+_threshold);
                }
            }
        }

        return storageIndexOf(object);
    }

    /**
     * Normally the same as storageIndexOf(Object object, _storage.indexSize())
     * @param object
     * @return the index for the specified object
     * @throws IOException
     */
    protected int storageIndexOf(Object object) throws IOException {
        return storageIndexOf(object, _storage.indexSize());
    }

    /**
     * The absolute value of the remainder keeps the index non-negative for negative hash codes.
     */
    protected static int storageIndexOf(Object object, int tablesize) {
        // hash % tablesize lies in (-tablesize, tablesize); abs maps it into [0, tablesize).
        // Because sizes are powers of two, bucket i under size n becomes either i or i+n under
        // size 2n.
        return Math.abs(hash(object) % tablesize);
    }

    protected static int hash(Object object) {
        // null hashes to 0 and therefore always lives in bucket 0.
        return object != null ? object.hashCode() : 0;
    }


    private class ObjectListStorage extends IndexedObjectStorage {
        protected ObjectListIndex _index;

        protected ObjectListStorage(File dir, String filePrefix, int tablesize) throws IOException {
            // calls the super constructor and set the index file accordingly.
            this(dir, filePrefix, new ObjectListIndex(dir, filePrefix, tablesize));
        }

        protected ObjectListStorage(File dir, String filePrefix, ObjectListIndex index) throws IOException {
            super(dir, filePrefix, index);
            this._index = index;
        }

        /**
         * Expand the index. The object lists are moved to their new
         * positions when they are read with the new table size.
         *
         * @throws IOException if things go nuts
         */
        protected void expandIndex() throws IOException {
            // Just copy index files index to index + table size
            int tablesize = indexSize();
            // After the copy, buckets i and i+n both point at lists stored under the old size; the
            // first readEntry on either one splits the list.
            _index.copy(0, tablesize, tablesize);
        }

        /**
         * Redistributes the objects of the list at the given index, stored with
         * oldTableSize, over the positions of the current table size.
         */
        protected void rehashObjectList(int index, int oldTableSize) throws IOException {
            // The index may be any slot that shares the old list; index % oldTableSize gives its
            // origin.
            int tablesize = indexSize();
            //hence we read the object list
            List oldList = readObjectList(index);
            // and the current position for the read list
            int oldIndex = index % oldTableSize;

            // 1 Create lists for all mapped objects
            List[] lists = new List[tablesize/oldTableSize];
            // One list per slot that shares the origin, e.g. old size 16 and current size 64 give
            // 4 lists at 5, 21, 37 and 53.
            for (int l=0; l < lists.length; l++) lists[l] = new LinkedList();

            // 2 Distribute elements in objectList to correct list
            Iterator objects = oldList.iterator();
            while (objects.hasNext()) {
                Object object = objects.next();
                int newIndex = storageIndexOf(object, tablesize);
                // Example: hash 37, old size 16, current size 64: new index 37, 37/16 = 2, so it
                // is written to 5 + 2*16 = 37.
                lists[newIndex / oldTableSize].add(object);
            }

            // 3 Write lists back with the index status temporarily changed
            byte oldStatus = _index.setStatus((byte) 48);
            for (int l=0; l < lists.length; l++) {
                // Empty lists are written too, so every shared slot gets an entry stamped with the
                // current size and is not rehashed again.
                storeObjectList(oldIndex + (l * oldTableSize), lists[l], 0, false);
            }
            _index.setStatus(oldStatus);
        }
    }

    /**
     * Extends IndexFile to to in on storing the table size
     * in the metadata part of the index file.
     */
    protected class ObjectListIndex extends IndexFile {
        protected final Object[] PASS_THROUGH = new Object[0];
        /**
         * Set per thread during a rehash so that entry reads made by rehashObjectList return raw
         * entries instead of starting another rehash.
         */
        protected final DisposableThreadLocal _passThrough = new DisposableThreadLocal();

        public ObjectListIndex(File dir, String filePrefix, int tablesize) throws IOException {
            super(FileUtil.ensureExists(new File(dir, filePrefix + ".idx")), 6, tablesize);
        }

        /**
         * Does the same as its super but in addition checks if the
         * table size saved with the entry is equals to current table
         * size, thus checking if the object list has to be rehashed.
         *
         * @param index
         * @return the entry of the passed entry
         * @throws IndexOutOfBoundsException
         * @throws IOException
         * @see IndexFile#readEntry
         */
        public Entry readEntry(int index) throws IndexOutOfBoundsException, IOException {
            Entry entry = super.readEntry(index);
            if (entry != null) {
                // check table size stored in meta data, if they are equal no rehashing is needed
                int tablesize = indexSize();
                // The upper 32 bits hold the table size the entry was written with, e.g. size 32
                // with metadata 7 is stored as (32<<32)|7.
                int eTableSize =(int)(entry.metadata >> 32); // first part of entrys metadata holds the table size
                Entry oldEntry = entry;
                // Callers only ever see the lower 32 bits, which are the metadata they passed to
                // updateEntry.
                entry = new Entry(oldEntry.position, oldEntry.metadata & 0xFFFFFFFFL); // the entrys that is returned though is cropped of the table size in its metadata

                if (eTableSize != indexSize() && _passThrough.get() == null) {
                    // sanity check of the eTableSize
                    if ( eTableSize < MIN_TABLE_SIZE || eTableSize > MAX_TABLE_SIZE) {
                        // A stored size outside [MIN_TABLE_SIZE, MAX_TABLE_SIZE] is treated as a
                        // corrupt entry, and no rehash is attempted.
                        throw new IOException("Invalid table size "+eTableSize+" read from index file entry "+ oldEntry +"; index="+ index +" and current tablesize="+tablesize);
                    }

                    try {
                        // hence we have to rehash the object list in order to properly access it
                        _passThrough.set(PASS_THROUGH);
                        _storage.rehashObjectList(index, eTableSize);
                    } finally {
                        // Cleared in finally, so a failed rehash does not leave this thread
                        // skipping rehash checks.
                        _passThrough.set(null);
                    }

                    // Since the object list has been rehashed, the entry above is wrong, which is why we will read the entry again
                    return readEntry(index);
                }
            }

            return entry;
        }

        /**
         * Does the same as its super only that it wraps the table size into the metadata for
         * later sanity checking (@see #readEntry(int)).
         *
         * @param index
         * @param position
         * @param md
         * @throws IndexOutOfBoundsException
         * @see IndexFile#updateEntry
         */
        public void updateEntry(int index, long position, long md) throws IndexOutOfBoundsException, IOException {
            // put tablesize and metadata in the same long. Tablesize first, since index size grows expotentially!
            long mdTableSize = (md & 0xFFFFFFFFL) | (((long)indexSize())<<32);
            // The upper 32 bits of md are dropped to make room for the table size that readEntry
            // compares against.
            super.updateEntry(index, position, mdTableSize);
        }
    }

    private class ObjectIterator implements Iterator<E> {
        /**
         * Taken at creation; any later add, update or remove on the storage makes every call on
         * this iterator throw.
         */
        protected final int _expectedModCount = _modCount;
        protected final Iterator _iterator = _storage.iterator();

        public boolean hasNext() {
            assertModCount();
            return _iterator.hasNext();
        }

        public E next() {
            assertModCount();
            return (E) _iterator.next();
        }

        public void remove() {
            assertModCount();
            _iterator.remove();
        }

        protected void assertModCount() {
            if (_expectedModCount != _modCount) throw new ConcurrentModificationException("Collection has been modified");
        }
    }


    // - Statistics methods -----------------------------------------------------------------------------------------

    public CollectionStatistics getStatistics() {
        return _statistics;
    }

    /**
     * Resets the statistics values.
     */
    public void resetStatistics() {
        _statistics.reset();
    }


    /**
     * Provides statistics for a collection. This implementation maintains counters to collect statistics between
     * two calls to {@link #reset} - {@link #getLatestAdded()}, {@link #getLatestRemoved()}, {@link #getLatestHit()} and
     * {@link #getLatestMiss()} hold probes!
     *
     */
    public static class Statistics implements CollectionStatistics {
        protected AtomicLong _addedEntries = new AtomicLong();
        protected AtomicLong _removedEntries = new AtomicLong();
        protected AtomicLong _hits = new AtomicLong();
        protected AtomicLong _misses = new AtomicLong();

        protected Object _added, _removed, _hit, _miss;

        // Always have a reference to this class outer class
        @SuppressWarnings({"unchecked", "FieldCanBeLocal", "UnusedDeclaration"})
        private transient HashObjectStorage _storage;

        public long getAddedEntries() {
            return _addedEntries.get();
        }

        public long getRemovedEntries() {
            return _removedEntries.get();
        }

        public long getHits() {
            return _hits.get();
        }

        public long getMisses() {
            return _misses.get();
        }

        public int getHitPercentage() {
            // 3 hits and 1 miss give 25 * 3 = 75. With no hits and no misses the float math gives
            // NaN, which Math.round turns into 0.
            return Math.round((100f / (getHits() + getMisses())) * getHits());
        }

        public String getLatestAdded() {
            return ObjectUtil.toStringOrNull(_added);
        }

        public String getLatestRemoved() {
            return ObjectUtil.toStringOrNull(_removed);
        }

        public String getLatestHit() {
            return ObjectUtil.toStringOrNull(_hit);
        }

        public String getLatestMiss() {
            return ObjectUtil.toStringOrNull(_miss);
        }

       public int getSize() {
            // -1 and the empty list below mean that no storage has been attached yet.
            return _storage != null ? _storage.size() : -1;
        }

        public int getIndexSize() throws IOException {
            return _storage != null ? _storage._storage.indexSize() : -1;
        }

        public long getIndexFileSize() throws IOException {
            return _storage != null ? _storage._storage.getIndexFileSize() : -1;
        }

        public List getDataFilesSize() throws IOException {
            return _storage != null ? Arrays.asList(ArrayUtil.box(_storage._storage.getDataFilesSize())) : Collections.EMPTY_LIST;
        }

        public long getTotalFileSize() throws IOException {
            long fileSize = getIndexFileSize();
            long[] dataFileSizes = _storage._storage.getDataFilesSize();
            for (int i=0; i < dataFileSizes.length; i++) fileSize+=dataFileSizes[i];
            return fileSize;
        }

        public int getActiveDataFile() {
            return _storage != null ? _storage._storage.getActiveDataFile() : -1;
        }

        public int getGCIndex() {
            return _storage != null ? _storage._storage.getGCIndex() : -1;
        }

        private void setStorageReference(HashObjectStorage storage) {
            // A Statistics shared between storages keeps reporting the first one.
            if (this._storage == null) this._storage = storage;
        }

        /**
         * Resets the counter values
         */
        protected void reset() {
            // Only the counters are cleared; the latest added, removed, hit and miss probes keep
            // their values.
            _addedEntries.set(0);
            _removedEntries.set(0);
            _hits.set(0);
            _misses.set(0);
        }
    }
}
