package com.dorvavia.common.collections;

import com.dorvavia.common.io.RuntimeIOException;
import com.dorvavia.common.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Set that stores objects in a persistent storage.
 */
public class HashSetPersistent<E> extends AbstractSet<E> implements StatisticsSet<E> {
    private static final Logger LOG = LogUtil.getLog(HashSetPersistent.class);

    /** max size of index table */
    public static final int MAX_TABLE_SIZE = HashObjectStorage.MAX_TABLE_SIZE;

    /** min size of index table */
    public static final int MIN_TABLE_SIZE = HashObjectStorage.MIN_TABLE_SIZE;

    /** min (initial) size of index table */
    public static final int DEFAULT_MIN_TABLE_SIZE = HashObjectStorage.DEFAULT_MIN_TABLE_SIZE;

    public static final int DEFAULT_MAX_TABLE_SIZE = HashObjectStorage.DEFAULT_MAX_TABLE_SIZE;

    /** default value for unspecified loadFactor argument */
    public static final float DEFAULT_LOAD_FACTOR = HashObjectStorage.DEFAULT_LOAD_FACTOR;

    /**
     * All persistence, index growth and statistics live in this delegate; this class only adapts
     * it to the Set contract.
     */
    protected final HashObjectStorage<E> _storage;

    /**
     * Creates a HashSetPersistent using DEFAULT_MIN_TABLE_SIZE and DEFAULT_MAX_TABLE_SIZE for minIndexSize
     * and maxIndexSize.
     *
     * @param dir the directory where files are stored. Must exist, be writable and not contain any files
     *            starting/ending with the filename prefix.
     * @param file the name of the file.
     * @throws IOException
     */
    public HashSetPersistent(File dir, String file) throws IOException {
        // MAX_TABLE_SIZE and DEFAULT_MAX_TABLE_SIZE have the same value.
        this(dir, file, DEFAULT_MIN_TABLE_SIZE, MAX_TABLE_SIZE, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Creates a HashSetPersistent using the specified size parameters.
     *
     * @param dir the directory where files are stored. Must exist, be writable and not contain any files
     *            starting/ending with the filename prefix.
     * @param file the name of the file.
     * @param minTableSize the minimal size of index. This number must be a power of two and not smaller than
     *                     <code>MIN_TABLE_SIZE</code>
     * @param maxTableSize the maximum size of index. Must not be larger than <code>MAX_TABLE_SIZE</code>
     * @param loadFactor how scarce the index is allowed to be
     * @throws IOException
     */
    public HashSetPersistent(File dir, String file, int minTableSize, int maxTableSize, float loadFactor) throws IOException {
        this(dir, file, minTableSize, maxTableSize, loadFactor, new Statistics());
    }

    /**
     * Creates a HashSetPersistent using the specified size parameters.
     *
     * @param dir the directory where files are stored. Must exist, be writable and not contain any files
     *            starting/ending with the filename prefix.
     * @param file the name of the file.
     * @param minTableSize the minimal size of index. This number must be a power of two and not smaller than
     *                     <code>MIN_TABLE_SIZE</code>
     * @param maxTableSize the maximum size of index. Must not be larger than <code>MAX_TABLE_SIZE</code>
     * @param loadFactor how scarce the index is allowed to be
     * @param statistics the statistics storage that will hold the added, removed, hits and misses results
     * @throws IOException
     */
    public HashSetPersistent(File dir, String file, int minTableSize, int maxTableSize, float loadFactor, Statistics statistics) throws IOException {
        // Argument checks happen in HashObjectStorage: load factor > 0, and min a power of two
        // with min < max <= MAX_TABLE_SIZE, otherwise IllegalArgumentException.
        _storage = new HashObjectStorage<E>(dir, file, minTableSize, maxTableSize, loadFactor, statistics);
    }

    /**
     * Adds an object tho the collection if it is not already present.
     *
     * @param object the object to add
     * @return true if this set did not already contain the specified element
     */
    public boolean add(E object) throws RuntimeIOException {
        try {
            // Set methods cannot throw IOException, so it is logged at WARNING and rethrown
            // unchecked; callers that log again produce a second record.
            return _storage.add(object);
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed "+object, ioe);
            throw new RuntimeIOException("Failed "+object, ioe);
        }
    }

    /**
     * Removes an object from the collection.
     *
     * @param object the object to remove
     * @return true if the object was removed
     */
    public boolean remove(Object object) throws RuntimeIOException {
        try {
            // Removal never shrinks the index table or the files.
            return _storage.remove(object);
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed "+object, ioe);
            throw new RuntimeIOException("Failed "+object, ioe);
        }
    }

    /**
     * Returns true if this collection contains an instance that is
     * equals to the specified key.
     *
     * @param key the key to check for
     * @return true if the key/object exists
     */
    public boolean contains(Object key) throws RuntimeIOException {
        try {
            return _storage.contains(key);
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed "+key, ioe);
            throw new RuntimeIOException("Failed "+key, ioe);
        }
    }

    /**
     * Returns an iterator that iterates over the elements in this set.
     *
     * @return an iterator
     */
    public Iterator<E> iterator() {
        // Fail-fast: any add, update or remove made through this set after the call makes the
        // iterator throw ConcurrentModificationException.
        return _storage.iterator();
    }

    /**
     * Returns the number of elements currently in this collection.
     *
     * @return the number of elements in this collection
     */
    public int size() {
        return _storage.size();
    }

    /**
     * Retrieves the stored element that is equal to the key.
     *
     * @param key the key
     * @return the stored element or <code>null</code> if it doesn't exist
     */
    public E get(E key) throws RuntimeIOException {
        try {
            // Records a hit or a miss; null means no equal element is stored.
            return _storage.get(key);
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed "+key, ioe);
            throw new RuntimeIOException("Failed "+key, ioe);
        }
    }

    //wrapped for use by some subclasses
    E getWithoutStats(E key) throws RuntimeIOException {
        try {
            // Same lookup as get, but the hit and miss counters and probes are left untouched.
            return _storage.getWithoutStats(key);
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed "+key, ioe);
            throw new RuntimeIOException("Failed "+key, ioe);
        }
    }

    //wrapped for use by some subclasses
    boolean containsWithoutStats(E key) throws RuntimeIOException {
        try {
            return _storage.containsWithoutStats(key);
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed "+key, ioe);
            throw new RuntimeIOException("Failed "+key, ioe);
        }
    }

    /**
     * Updates this collection with the new value.
     * The value will be added if doesn't already exit.
     *
     * @param object the object to update this collection with
     * @return the result of the storage update
     */
    public boolean update(E object) throws RuntimeIOException {
        try {
            // Unlike add, this always counts as an added entry and invalidates open iterators,
            // even when nothing changed.
            return _storage.update(object);
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Failed "+object, ioe);
            throw new RuntimeIOException("Failed "+object, ioe);
        }
    }

    /**
     * Syncs all changes to disk.
     *
     * @throws IOException
     */
    public void sync() throws IOException {
        // sync, close, rebuild and getStatus pass IOException through instead of wrapping it.
        _storage.sync();
    }

    /**
     * Properly closes the collection and all of its dependants
     *
     * @throws IOException
     */
    public void close() throws IOException {
        _storage.close();
    }

    /**
     * Tries to rebuild the storage if needing rebuilding.
     *
     * @throws IOException
     * @return true if the store was rebuilt, false if it is up to date
     */
    public boolean rebuild() throws IOException {
        return _storage.rebuild();
    }

    /**
     * Returns the status of the underlying storage.
     *
     * @return the current status
     * @throws IOException
     */
    public int getStatus() throws IOException {
        return _storage.getStatus();
    }


    // - Statistics methods -----------------------------------------------------------------------------------------

    public CollectionStatistics getStatistics() {
        return _storage.getStatistics();
    }

    public void resetStatistics() {
        _storage.resetStatistics();
    }


    /**
     * Adds nothing; it lets callers name the statistics type through this class.
     */
    public static class Statistics extends HashObjectStorage.Statistics {}
}
