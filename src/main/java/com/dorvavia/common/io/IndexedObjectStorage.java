package com.dorvavia.common.io;

import com.dorvavia.common.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

/**
 * Stores a list of objects under each index entry, using
 * ObjectAwareStorage which also keeps the total number of
 * stored objects in the index file header.
 * 
 * IMPORTANT: Don't write anything but Objects!!!!
 * 
 * This implements a multi-file backend where an
 * indexed range (int32) of objects can be assigned.
 *   
 */
public class IndexedObjectStorage {
	private static final Logger LOG = LogUtil.getLog(IndexedObjectStorage.class);
    /** Indexed storage requires only to store the total number of elements */
    public static final int MIN_INDEX_HEADER_SIZE = 6;

    /** Storage for index->object list elements */
    protected final ObjectAwareStorage _storage;

    /**
     * Create a new indexed object storage instance.
     * Any old version of the object storage will be loaded during this process.
     *
     * @param dir File directory where files will be placed
     * @param fileprefix Name of file to be created
     * @param indexSize Size of index
     *
     * @throws IOException in case of any errors during read
     */
    public IndexedObjectStorage(File dir, String fileprefix, int indexSize) throws IOException {
    	// The index header gets 6 bytes: the base class's byte at offset 1 plus the 4-byte object
    	// count at offsets 2 to 5.
    	this(dir, fileprefix, new IndexFile(FileUtil.ensureExists(new File(dir, fileprefix + ".idx")), MIN_INDEX_HEADER_SIZE, indexSize));
    }
    protected IndexedObjectStorage(File dir, String fileprefix, IndexFile index) throws IOException {        
        // ObjectAwareStorage checks the header size itself and loads the stored object count.
        _storage = new ObjectAwareStorage(dir, fileprefix, index);
        
        LOG.config("Indexed object storage active " + dir + File.separator + fileprefix);
    }

    /**
     * Add object to list of objects associated with index.
     * If the list already contains the object, false is returned,
     * else the object is added and true is returned.
     *
     * @param index Index of interest
     * @param object Object to be added
     * @param gc  Indicate if gc can be performed at this time.
     *
     * @throws IndexOutOfBoundsException if specified index is out of the range
     * 0..(maxIdSize - 1)
     * @throws IOException if unable to write specified data.
     */
    public boolean add(int index, Object object, boolean gc) throws IndexOutOfBoundsException, IOException {
    	// Validate that object is Serializable in the expected way
    	StreamUtil.assertSerializable(object);
    	
    	// Read the list associated with the specified index
    	List objectList = readObjectList(index);
    	// contains uses equals, so a duplicate is detected by equality, not identity; in that case
    	// nothing is written and gc does not run.
    	if (!objectList.contains(object)) {
    		objectList.add(object);
    	} else {
    		// Array contains the object already
    		return false;
    	}
    	
    	// Re-write the list and increase the list counter
    	storeObjectList(index, objectList, 1, gc);
    	
    	return true;
    }
        
    /**
     * Update an object in the list of objects associated with index.
     * The object already exist in the array - true is returned,
     * if the object did not already exist - false is returned
     *
     * @param index Index of interest
     * @param object Object to be updated
     * @param gc  Indicate if gc can be performed at this time.
     *
     * @throws IndexOutOfBoundsException if specified index is out of the range
     * 0..(maxIdSize - 1)
     * @throws IOException if unable to write specified data.
     */
    public boolean update (int index, Object object, boolean gc) throws IndexOutOfBoundsException, IOException {
    	// Validate that object is Serializable in the expected way
    	StreamUtil.assertSerializable(object);
    	
    	// Read the list associated with the specified index
    	List objectList = readObjectList(index);
    	// Removing and then appending moves the object to the end of the list and replaces an
    	// equal stored instance with the given one. The count only grows when no equal object was
    	// present.
    	boolean updated = objectList.remove(object);
    	objectList.add(object);
    	
    	// Re-write list and increase counter only if the object was not already there
    	storeObjectList(index, objectList, updated ? 0 : 1, gc);

    	return updated;
    }
    
    /**
     * Remove an object from the list of objects associated with index.
     * The object already exist in the array - true is returned,
     * if the object did not already exist - false is returned
     *
     * @param index Index of interest
     * @param object Object to be removed
     * @param gc  Indicate if gc can be performed at this time.
     *
     * @throws IndexOutOfBoundsException if specified index is out of the range
     * 0..(maxIdSize - 1)
     * @throws IOException if unable to write specified data.
     */
    public boolean remove(int index, Object object, boolean gc) throws IndexOutOfBoundsException, IOException {
    	// Read the list associated with the specified index
    	List objectList = readObjectList(index);
    	
    	// Remove the specified object if contained in list
    	if (objectList.remove(object)) {
        	// Only reached when something was removed; an absent object causes no write and no gc
        	// run.
        	storeObjectList(index, objectList, -1, gc);

    		return true;
    	} else {
    		return false;    		
    	}
    }
    
    /**
     * Check for object equality in index list
     *
     * @param index Index of all interest
     * @param object Object to compare with list of objects
     * @return Found object else null
     *
     * @throws IndexOutOfBoundsException if specified index is out of the range
     * 0..(maxIdSize - 1)
     * @throws IOException if unable to read data.
     */
    public Object get(int index, Object object) throws IndexOutOfBoundsException, IOException {
    	// Read the list associated with the specified index
    	List objectList = readObjectList(index);
    	
    	// Check if list contains index (or null if not found) 
    	int objectIndex = objectList.indexOf(object);
    	
    	// Returns the stored instance, which may be a different object that only equals the
    	// argument.
    	return objectIndex >= 0 ? objectList.get(objectIndex) : null;
    }

    /**
     * Get all objects stored under the index specified.
     *
     * @param index Index of interest
     * @return Array of found objects, empty if none
     *
     * @throws IndexOutOfBoundsException if specified index is out of the range
     * 0..(maxIdSize - 1)
     * @throws IOException if unable to read data.
     */
    public Object[] get(int index) throws IndexOutOfBoundsException, IOException {
    	// Read the list associated with the specified index
		return readObjectList(index).toArray();
    }
    
    /**
     * Check for object equality in index list
     *
     * @param index Index of interest
     * @param object Object to compare with list of objects.
     * @return Returns true if object exist else false.
     *
     * @throws IndexOutOfBoundsException if specified index is < 0 
     * @throws IOException
     */
    public boolean contains(int index, Object object) throws IndexOutOfBoundsException, IOException {
        return readObjectList(index).contains(object);
    }

    /**
     * Iterate all objects
     * 
     * @return Iterator over all stored objects
     */
    public Iterator iterator() {
        // Construction already reads the lists of up to two non-empty index slots.
        return new ObjectIterator();
    }
    
    
    ///////////////////////////////////////////////////
    //
    //  Information get/set
    // 
    ////////////////

    /**
     * Get the total number of stored elements
     */
    public int size() {
    	// The cached count from the index header; no file access.
    	return _storage.getNumberOfStoredObjects();
    }
    
    /**
     * Get the number of possible stored objects
     *
     * @throws IOException in case of errors during read
     */
    public int indexSize() throws IOException {
        return _storage.size();
    }

    /**
     * Sync all (data files) with disk
     *
     * @throws IOException in case of fatal sync error.
     */
    public void sync() throws IOException {
        _storage.sync();
    }

    /**
     * Close all data storage handels etc.
     * 
     * @throws IOException
     */
    public void close() throws IOException {
    	_storage.close();
    }

    public long getIndexFileSize() throws IOException {
    	return _storage.getIndexFileSize();
    }

    public long[] getDataFilesSize() throws IOException {
    	return _storage.getDataFilesSize();
    }

    public int getActiveDataFile() {
    	return _storage.getActiveDataFile();
    }

    public int getGCIndex() {
    	return _storage.getGCIndex();
    }

    public boolean rebuildIndex() throws IOException {
        return _storage.rebuildIndex();
    }
    
    /**
     * Get storage satus
     *
     * @throws IOException in case of errors during read
     */
    public int getStatus() throws IOException {
    	return _storage.getStatus();
    }
    

    
    
    ///////////////////////////////////////////////////
    //
    //  Protected
    // 
    ////////////////
    
    protected List readObjectList(int index) throws IndexOutOfBoundsException, IOException {
    	// Every call deserializes a new list, so changes to it persist only through
    	// storeObjectList.
    	List objects = (List)_storage.read(index);

    	if (objects == null) {
    		// Nothing stored under this index - just return a usable empty list
    		objects = new LinkedList();
    	}
    	
    	return objects;
    }	
    
    protected void storeObjectList(int index, List objects, int sizeDiff, boolean gc) throws IOException {
    	// An emptied list is written as null, which deletes the index entry; stored lists are
    	// therefore never empty, which ObjectIterator.hasNext relies on.
    	_storage.write(index, objects.size() > 0 ? objects : null, gc);
    	
    	// The count is written to the header after the list, in a separate update, and only when
    	// it changed; a count of 10 with sizeDiff 1 becomes 11.
    	if (sizeDiff != 0) {
        	_storage.setNumberOfStoredObjects(size() + sizeDiff);    		
    	}
    }

    
    ///////////////////////////////////////////////////
    //
    //  Protected inner
    // 
    ////////////////
    
    /**
     * Utility iteration that iterates all element stored in the 
     * various indexes.<br>
     * The list elements will be returned
     */
    private class ObjectIterator implements Iterator {
    	/**
    	 * The next index slot findNextObjectList will read.
    	 */
    	protected int _index = 0;

    	protected ListHolder _nextObjectList;
    	protected ListHolder _currentObjectList;
    	
    	protected ObjectIterator() {
    		// Find two arrays (if possible)
    		_currentObjectList = findNextObjectList();
    		// Keeping one list ahead lets hasNext answer without reading the storage.
    		_nextObjectList = findNextObjectList();
    	}
    	
		/**
		 * This works since stored lists are never empty
		 */
		@Override
		public boolean hasNext() {
			// A non-null next list always holds at least one element because empty lists are never
			// stored.
			return _nextObjectList != null || (_currentObjectList != null && _currentObjectList.hasNext());
		}

		/**
		 * @see Iterator#next()
		 */
		@Override
		public Object next()
		{
			// When the current list is exhausted, the look-ahead becomes current and the following
			// non-empty list is read.
			if (_currentObjectList == null || !_currentObjectList.hasNext()) {
				// The current list is exhausted, move on to the next one
				_currentObjectList = _nextObjectList;
				// Find the next while returning the object
				_nextObjectList = findNextObjectList();
				
				if (_currentObjectList == null) {
					throw new NoSuchElementException("End of iteration");
				}
			}
			
			return _currentObjectList.next();
		}

		/**
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			if (_currentObjectList == null) {
				throw new IllegalStateException("No current object");
			}
			
			try {
				// Removal goes through IndexedObjectStorage.remove with gc enabled and rewrites
				// the stored list; the holder keeps iterating its own copy, so the next element is
				// unaffected.
				_currentObjectList.remove();
			} catch (IOException ioe) {
				throw new RuntimeIOException("Remove failed", ioe);
			}
		}

		/**
		 * Find the next non-empty object list from _index on
		 */
		public ListHolder findNextObjectList()
		{
			try {
				int size = _storage.size();
				// The storage size is read once per search.
				while (_index < size) {
					// Read list stored at _index
					List list = readObjectList(_index);

					// _index++ in the return records this slot and moves past it in one step.
					if (list.size() > 0) {
						// Found an array of elements
						return new ListHolder(_index++, list);
					}
					
					// No elements stored under this index
					_index++;
				}
				
				// End of objects
				return null;
			} catch (IOException ioe) {
				// Iterator methods cannot throw IOException, so read failures surface unchecked.
				throw new RuntimeIOException("Read failed ", ioe);
			}
		}
    	
		private class ListHolder {
			protected final int _index;
			protected final List _objectList;
			protected int _objectIndex;
			
			public ListHolder(int index, List objectList) {
				_index = index;
				_objectList = objectList;
				_objectIndex = 0;
			}
			public boolean hasNext() {
				return _objectIndex < _objectList.size();
			}
			public Object next()
			{
				return _objectList.get(_objectIndex++);
			}
			public void remove() throws IOException
			{
				// _objectIndex 0 means next has not been called on this list yet. Removing the
				// same element twice makes the outer remove return false, which is reported the
				// same way.
				if (_objectIndex == 0 || !IndexedObjectStorage.this.remove(_index, _objectList.get(_objectIndex-1), true)) {
					throw new IllegalStateException("No current object");
				}
			}
		}
    }


    
    /**
     * Indexed data storage that also keeps the count of stored
     * objects in the index file header.
     */
    protected static class ObjectAwareStorage extends IndexedDataStorage {
        /** Offset value of stored object count in index file header */
        protected static final int SIZE_OFFSET = 2;
        
        /** Minimal size needed for the internal index file header */
        protected static final int MIN_INDEX_HEADER_SIZE = 6;

        /** Keep the size of this indexed data storage. */
        protected int _size;

        /**
         * The object count is an int at header offset 2, right after the active data file byte at
         * offset 1.
         */
        public ObjectAwareStorage(File dir, String fileprefix, IndexFile index) throws IOException {
        	// The base constructor runs first and only checks for 2 header bytes; the 6-byte check
        	// follows.
        	super(dir, fileprefix, index);

            if (_index.getHeaderSize() < MIN_INDEX_HEADER_SIZE) {
                throw new IllegalArgumentException("Index header size is too small " + _index.getHeaderSize() + " < " + MIN_INDEX_HEADER_SIZE);
            }
            
			// Initialize with content from header
	        _size = _index.headerReadInt(SIZE_OFFSET);
        }
        
        
        @Override
        public boolean rebuildIndex() throws IOException {
            // The base class always returns false here, so the count is always reread from the
            // freshly cleared header.
            if (!super.rebuildIndex()) {
                // The size must be reread after the super clean method
                // has cleared the header
                _size = _index.headerReadInt(SIZE_OFFSET);
                return false;
            }
            
            return true;
        }
        
        
        ///////////////////////////////////////////////////
        //
        //  Information get/set
        //
        ////////////////

        /**
         * Internal size get/set scheme when needed to
         * keep track of added/removed objects.
         */
        protected int getNumberOfStoredObjects() {
        	return _size;
        }

        /**
         * Internal size set method which writes the size counter
         * to the header of the index file.
         */
        protected void setNumberOfStoredObjects(int size) throws IOException {
            // Set special index status while the header is updated
            byte oldStatus = _index.setStatus((byte) 16);
            
            // Update object count in index header
        	_index.headerWriteInt(SIZE_OFFSET, size);
        	
            // Restore old status
            _index.setStatus(oldStatus);

        	// The cached count changes only after the header write returned without an exception.
        	_size = size;
        }
    }
}
