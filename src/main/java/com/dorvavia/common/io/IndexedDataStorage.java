package com.dorvavia.common.io;

import com.dorvavia.common.logging.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IMPORTANT: Don't write anything but Objects!!!!<br><br>
 *
 * This implements a multi-file backend where an
 * indexed range (int32) of entries can be assigned to persist
 * an Object.
 *
 * Each write appends a new data slot to the active data file and
 * points the index entry at it; writing null deletes the index entry.
 *
 * IndexFileHeader:<br>
 * byte activeDataFile (at DATAFILE_OFFSET);<br>
 * <br>
 * dataFileSlot:<br>
 * int           slotIndex;<br>
 * int           fileId;<br>
 * int           length;<br>
 * byte[length]  objectBuffer;<br>
 */

public class IndexedDataStorage
{
    private static final Logger LOG = LogUtil.getLog(IndexedDataStorage.class);

    /**
     * Each gc call examines at most this many index slots, so a full pass over an index of 1000
     * slots needs at least 500 gc calls before the data files switch.
     */
    private static final int MAX_FRAGMENT_SEEK = 2;


    /** Offset value of active data file index in index file header */
    protected static final int DATAFILE_OFFSET = 1;

    /** Minimal size needed for the internal index file header */
    protected static final int MIN_INDEX_HEADER_SIZE = 2;

    /** Index file */
    protected final IndexFile _index;

    /** Data files */
    protected final DataFile[] _datafiles;

    /** Fragment iterator for garbage collection */
    protected FragmentIterator _fragments;

    /** Active data file where new objects are written */
    protected byte _datafile;

    /**
     * Creates a new data storage files assuming keyed index<br>
     * This will create one index and two data files.<br>
     * The file prefix is used for filenames in order to store various
     * files in the same directory under different names.
     *
     * @param dir         Directory where files should be placed
     * @param fileprefix  Name of datafile(s)-
     * @param indexSize   Number of entries that can be stored.
     *
     * @throws IOException If unable to create or load indes or data files.
     */
    public IndexedDataStorage(File dir, String fileprefix, int indexSize) throws IOException {
        // The index file is named prefix + ".idx" and gets the two-byte header this class needs;
        // the active data file id is the byte at offset 1.
        this(dir, fileprefix, new IndexFile(FileUtil.ensureExists(new File(dir, fileprefix + ".idx")), MIN_INDEX_HEADER_SIZE, indexSize));
    }

    protected IndexedDataStorage(File dir, String fileprefix, IndexFile index) throws IOException {
        // Subclasses may pass an index with a larger header, but never one too small to hold the
        // byte stored at DATAFILE_OFFSET.
        if (index.getHeaderSize() < MIN_INDEX_HEADER_SIZE) {
            throw new IllegalArgumentException("Index header size is too small " + index.getHeaderSize() + " < " + MIN_INDEX_HEADER_SIZE);
        }
        _index = index;

        // Initialize with content from header
        _datafile = _index.headerRead(DATAFILE_OFFSET);

        // Create the data files
        _datafiles = new DataFile[2];
        // Two data files named prefix + id + ".dat", for example "store0.dat" and "store1.dat";
        // the id is also the array position and is written into every slot of that file.
        for (int d=0; d<_datafiles.length; d++) {
            File dataFile = new File(dir, fileprefix + d + ".dat");
            _datafiles[d] = new FailSafeDataFile(FileUtil.ensureExists(dataFile), d);
        }
        
        // Always create a garbage collection iterator
        _fragments = new FragmentIterator(nextDataFile(_datafile));
    }


    /**
     * Write data under index slot specified.
     *
     * @param index It's up to the creator of this instance to keep track
     *              of what is stored under the various index values.<br>
     *              - An IndexOutOfBoundsException will be throw if the index
     *              is &lt; 0 or &gt; the size as set on creation.<br>
     * @param data  The data that should be stored under that index.
     *              - This must be Serializable.
     *              - If data is null the index entry is deleted.
     * @param gc    Flag indicating if a defragmentation step is done on this write.
     *
     * @throws IndexOutOfBoundsException if specified index is out of the range
     * 0..(maxIdSize - 1)
     * @throws IOException if unable to write specified data.
     */
    public void write(int index, Object data, boolean gc)
            throws IndexOutOfBoundsException, IOException {

        // The slot is appended before the index entry is updated, so the index never points at
        // bytes not yet written. A replaced or deleted value's old slot stays in its file until
        // that file is truncated.
        if (data != null) {
            // Validate that the data is serializable in the expected way
            StreamUtil.assertSerializable(data);

            // Create entry to serialize
            Entry entry = new Entry(index, _datafile, data);

            // Store Entry and get position of serialized data in file
            long position = _datafiles[_datafile].storeEntry(entry);

            // Store new index metadata data so the data can be found later on
            _index.updateEntry(index, position, _datafile);
        }
        else {
            // Delete index entry
            _index.deleteEntry(index);
        }

        // gc runs after this write completes; its own rewrites pass false, so they never trigger
        // further gc.
        if (gc) {
            gc();
        }
    }

    /**
     * Read data identified under the index specified.
     *
     * @param index Index slot that should be read from
     *
     * @return Data stored under the index specified.
     * - Null will be returned if not yet defined,
     *
     * @throws IndexOutOfBoundsException if specified index is out of the range
     * 0..(maxIdSize - 1).
     * @throws IOException If unable to read specified data since
     * the index is corrupt.
     */
    public Object read(int index) throws IndexOutOfBoundsException, IOException {
        // Read index entry for this index
        IndexFile.Entry entry = _index.readEntry(index);

        // Read data if index was valid
        return entry!=null ? _datafiles[ (int)entry.metadata ].readEntry(entry.position).data : null;
    }

    /**
     * Get the number of possible store objects
     *
     * @throws IOException in case of errors during read
     */
    public int size() throws IOException {
        // This is the index capacity, not the number of occupied slots.
        return _index.indexSize();
    }

    /**
     * Sync all active files to ensure they all are persisted safely on disk
     *
     * @throws IOException  In case of sync errors
     */
    public void sync() throws IOException {
        _index.sync();

        // Sync all data files
        for (int d=0; d<_datafiles.length; d++) {
            _datafiles[d].sync();
        }
    }

    /**
     * Close all storages
     */
    public void close() throws IOException {
        // Failures are collected so that every file gets a close attempt; all of them are reported
        // together in one IOException.
        List exceptions = new ArrayList();

        // Close index
        try { _index.close(); } catch (IOException ioe) { exceptions.add(ioe); }

        // Close all data files
        for (int d=0; d<_datafiles.length; d++) {
            try { _datafiles[d].close(); } catch (IOException ioe) { exceptions.add(ioe); }
        }

        if (exceptions.size() > 0) {
            throw new IOException("Exception while closing " + exceptions);
        }
    }

    public long getIndexFileSize() throws IOException {
        return _index.getFileSize();
    }

    public long[] getDataFilesSize() throws IOException {
        long[] filesSize = new long[_datafiles.length];
        for (int f=0; f<_datafiles.length; f++) {
            filesSize[f] = _datafiles[f].length();
        }
        return filesSize;
    }


    public int getActiveDataFile() {
        return _datafile;
    }

    /**
     * The next index slot the fragment iterator will examine; it restarts at 0 after every data
     * file switch.
     */
    public int getGCIndex() {
        return _fragments._i;
    }
    
    /**
     * Rebuilds the index of this data storage, but does
     * not run a full GC.
     * 
     * This method will return false because there are no
     * special object like counters to rebuild in this
     * class. Subclasses may override.
     * 
     * @return False
     */
    public boolean rebuildIndex() throws IOException {
        // The index is cleared first so no entry points into a truncated file. The two switches
        // then truncate both data files and leave _datafile at the value it had before, now
        // written to the header. Stored data is discarded, not recovered.
        LOG.config("Rebuilding index from storage");
        
        // 1) Clear index header
        _index.clearHeader();
        
        // 2) Clear index contents
        _index.clearIndex();
        
        // 3) Switch to first data file
        switchAndTruncateDataFile();
        
        // 4) Clean second file, either this is 'first file'
        // or 'second file'
        switchAndTruncateDataFile();
        
        // 5) The index has been cleared
        return false;
    }

    /**
     * Get storage satus
     *
     * @throws IOException in case of errors during read
     */
    public int getStatus() throws IOException {
        return _index.getStatus();
    }
    
    /**
     * Runs garbage collection for active data file and switches active 
     * files if needed.
     * 
     * The gc process is synchronous
     * 
     * @return False if the data files were switched, else true
     */
    protected boolean gc() throws IOException {
        // 1) Look for the next fragment
        Entry fragment = _fragments.next();
        
        // A null fragment before the end of the index only means the slots examined this call held
        // nothing in the inactive file; true is returned and the scan resumes on the next call.
        // Fragment data is never null because null writes delete instead of storing, so the
        // rewrite always appends to the active file and repoints the index there.
        if (fragment != null) {
            // 2) Found a fragment that is left in the inactive file
            //    Rewrite both index and data
            write(fragment.index, fragment.data, false);
            
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Defragmenting " + fragment);
            }
        } else if (_fragments.endOfIndex()) {
            // 3) Reached end of slots, switch and truncate
            switchAndTruncateDataFile();

            // Only after a full pass is every live entry out of the inactive file, which is what
            // allows truncating it once it becomes active.
            return false;
        }

        return true;
    }
    


    /**
     * Switch files and truncate the new active one.
     */
    protected void switchAndTruncateDataFile() throws IOException {
    	// The file switched to is the one the finished gc pass emptied of live entries, so
    	// truncating it drops only superseded slots. The header write is bracketed by a temporary
    	// index status that is restored afterwards.
    	byte newDataFile = nextDataFile(_datafile);
    	
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Switching to file " + _datafiles[newDataFile]);
        }
        
        // Set special index status since these operations must be performed together
        byte oldStatus = _index.setStatus((byte) 16);
        
        // Switch current data file and update index header
        _index.headerWrite(DATAFILE_OFFSET, newDataFile);
        
        // Restore old status
        _index.setStatus(oldStatus);
    	
    	// Switch data files
    	_datafile = newDataFile;
        
        // Truncate the file to remove old data and remove fragment cache        
    	_datafiles[_datafile].truncate();
        // A fresh iterator starts at slot 0 over the file that was active until now, so its live
        // entries are moved before the next switch truncates it.
        _fragments = new FragmentIterator(nextDataFile(_datafile));
    }


	protected byte nextDataFile(byte datafile) {
		// With two files this alternates 0, 1, 0.
		return (byte)((datafile + 1) % _datafiles.length);
	}
    
    
    ////////////////////////////////////////////
    //
    //  Private inner
    // 
    ////////////////
    
    
    /**
     * Data entry consisting of indexkey, datafile and Serializable object
     */
    public static class Entry {
        /**
         * index is the slot number; file is the id of the data file the slot was written to.
         */
        final int index;
        final int file;
        final Object data;
        
        public Entry(int index, int file, Object data) {
            this.index = index;
            this.file = file;
            this.data = data;
        }
        
		@Override
		public int hashCode() {
            // data.hashCode() is called, so an Entry with null data cannot be hashed or compared;
            // write only builds entries for non-null data.
            int result = 0x1267;
            result = 37 * result + index;
            result = 37 * result + file;
            result = 37 * result + data.hashCode();
            return result;
        }
		
		@Override
		public boolean equals(Object o) {
            if (o instanceof Entry) {
                Entry oe = (Entry)o;
                // file is not compared directly; it only takes part through the hash codes.
                return oe.hashCode() == hashCode() && oe.index == index && oe.data.equals(data);
            }
            return false;
        }
        
        @Override
        public String toString() {
            // Index 255 prints as "Idx: 0x0ff".
            return "Idx: 0x0" + Integer.toString(index, 16) + " Data: " + data;
        }
    }
    
    /**
     * Iterator utility class for finding fragmented data in
     * the file not marked as active. Each call examines at most
     * MAX_FRAGMENT_SEEK index slots.
     */
    private class FragmentIterator {
        /**
         * _i is the next index slot to examine; it only moves forward and never passes size().
         */
        protected int _i;
        protected final int _fragmentedFile;
        
        public FragmentIterator(int fragmentedFile) {
            _fragmentedFile = fragmentedFile;
        }
        
        public Entry next() throws IOException {
            // Clamped to size() so the scan stops exactly at the end, which endOfIndex relies on.
            // With size 5 and _i at 4, only slot 4 is examined.
            int maxSeek = Math.min(size(), _i + MAX_FRAGMENT_SEEK);

            while (_i < maxSeek) {
                // Read index entry for this index
                IndexFile.Entry e = _index.readEntry(_i);

                // Read data if index was valid
                if (e!=null && e.metadata == _fragmentedFile) {
                    // Found a valid index in that file
                    return _datafiles[ (int)e.metadata ].readEntry(e.position);
                }
                
                // Try next entry if current is either empty or data is located in the active file
                _i++;
            }
            
            return null;
        }
        
        public boolean endOfIndex() throws IOException {
            // Exact equality works because next never lets _i exceed size().
            return _i == size();
        }
    }

    /**
     * Wrapper class for data file which retries once on failing
     * serialization/deserialization.<br>
     * If the retry fails too, the first IOException will be thrown.
     */
    private class FailSafeDataFile extends DataFile {
        
        public FailSafeDataFile(File dataFile, int fileId) throws IOException {
            super(dataFile, fileId);
        }

        /**
         * Write data entry to end of file
         */
        @Override
        public synchronized long storeEntry(Entry entry) throws IOException {
            // One retry on any IOException. A failed first attempt may leave partial bytes at the
            // end of the file; the retry appends after them at the new file length, and only the
            // returned position is put in the index.
            try {
                return super.storeEntry(entry);
            } catch (IOException ioe) {
                long position = -1;
                Entry readEntry = null;
                
                try {
                    position = super.storeEntry(entry);
                } catch (IOException ioe2) {
                    LOG.log(Level.WARNING, "Retry failed! Tried to store: " + entry + " read entry: " + readEntry + " position: " + position + " from data file: " + _fileId + " with size: " + _file.length(), ioe2);
                    // The first failure is rethrown; the second is only logged.
                    throw ioe;
                }
                
                return position;
            }
        }

        /**
         * Read data entry at specified position
         */
        @Override
        public synchronized Entry readEntry(long position) throws IOException {
            // The read is retried once at the same position; on a second failure the first
            // exception is rethrown.
            try {
                return super.readEntry(position);
            } catch (IOException ioe) {
                try {
                    return super.readEntry(position);
                } catch (IOException ioe2) {
                    LOG.log(Level.WARNING, "Retry failed! Tried to read from pos: " + position + " from data file: " + _fileId + " with size: " + _file.length(), ioe2);
                    throw ioe;
                }
            }
        }       
    }


    /**
     * Inner class for reading and writing data to "disk" in an sequential manner.
     * A RandomAccessFile is used internally but serialization and
     * de-serialization of data are always done with an in-memory stream.
     */
    private class DataFile {
        private final File _diskFile;

        private final FileLock _fileLock;

        protected final RandomAccessFile _file;
        protected final int _fileId;

        public DataFile(File dataFile, int fileId) throws IOException {
            // Create data file
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Creating data file:" + dataFile);
            }
            
            _diskFile = dataFile;
            _file = new RandomAccessFile(_diskFile, "rw");

            try {
                // The lock is held for the lifetime of this object and released in close.
                _fileLock = FileUtil.tryLock(_diskFile, _file.getChannel());

                _fileId = fileId;
            } catch (IOException ioe) {
                // If locking fails, the file handle is closed before rethrowing so it is not left
                // open.
                FileUtil.close(_file);

                throw ioe;
            }
        }

        /**
         * Persists object to disk, synchronized for the entire
         * storage process.
         *
         * @return The position in the file where the object was written.
         */
        public synchronized long storeEntry(Entry entry) throws IOException {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Storing data entry " + entry);
            }

            // First serialization is done to a in-memory buffer
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Serializing into memory first means a serialization failure throws before anything
            // reaches the file.
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            // Only the data object itself is serialized
            oos.writeObject(entry.data);
            oos.flush();

            // Extract binary serialization data
            byte[] objectdata = baos.toByteArray();

            // Reset the buffer to prepar for the next serialization
            baos.reset();

            // Header and data are written to the memory buffer first
            // so the slot is appended to the file in a single write
            DataOutputStream dos = new DataOutputStream(baos);
            // The slot header is three ints, 12 bytes, so a 100-byte serialized object yields a
            // 112-byte slot. entry.file is the id readEntry checks against this file's own id.
            dos.writeInt(entry.index);
            dos.writeInt(entry.file);
            dos.writeInt(objectdata.length);
            dos.write(objectdata);
            dos.close();

            // Write to the end of the file
            long position = _file.length();
            // Slots are only ever appended; the file length before the write becomes the slot
            // position kept in the index.
            _file.seek(position);
            _file.write(baos.toByteArray());

            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Data entry stored at position: 0x0" + Long.toString(position, 16));
            }

            return position;
        }

        public synchronized Entry readEntry(long position) throws IOException {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Reading data entry at position: 0x0" + Long.toString(position, 16));
            }

            // Seek to position
            _file.seek(position);

            // Read header into memory
            byte[] buffer = new byte[12];
            // The header has a fixed size of 12 bytes: index, file id and data length.
            _file.readFully(buffer);
            DataInput in = new DataInputStream(new ByteArrayInputStream(buffer));

            int index = in.readInt();
            int fileId = in.readInt();
            int dataSize = in.readInt();

            // A mismatched id means the position is not a slot start in this file or belongs to
            // the other data file; the read is rejected before dataSize is used.
            if (fileId != _fileId) {
                throw new IOException("Unable to read data slot (" + Long.toString(position, 16) + ")");
            }

            byte[] data = new byte[dataSize];
            _file.readFully(data);

            // Store in in-memory object input stream
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // Each slot was written with its own ObjectOutputStream and carries its own stream
            // header, so each needs a fresh input stream.
            ObjectInputStream ois = new ObjectInputStream(bais);
            try {
                // Deserialize to object
                Entry entry = new Entry(index, fileId, ois.readObject());

                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Data entry read " + entry);
                }

                // Return read data object
                return entry;
            } catch (ClassNotFoundException cnfe) {
                // Read object was not found
                throw new IOException("Unable to read data slot (" + Long.toString(position) + ")" + cnfe);
            } finally {
                StreamUtil.close(ois);
            }
        }

        public synchronized long length() throws IOException {
            return _file.length();
        }

        public synchronized void truncate() throws IOException {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Truncating data file");
            }

            // This drops every slot in the file; no index entry may still point into it.
            _file.setLength(0);
        }

        public synchronized void sync() throws IOException {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Syncing data file");
            }

            // Forces the file contents to the storage device, not just to the operating system.
            _file.getFD().sync();
        }

        public synchronized void close() throws IOException {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Closing data file");
            }

            // The lock is released before the file is closed, since closing the file also closes
            // the channel the lock belongs to.
            FileUtil.releaseLock(_diskFile, _fileLock);

            _file.close();
        }
    }


    
    //////////////////////////////////
    // 
    //  Tool
    // 
    /////////

    /**
     * Simple utility to print the entries of a data file
     */
    public static void main(String[] args) {
        try {
            File diskFile = null;
            RandomAccessFile dataFile = null;
            FileLock fileLock = null;
            boolean verbose = false;

            // Usage is an optional "-v" followed by the data file path.
            if (args.length <= 0) {
                System.out.println("IndexedDataStore [-v] DATFILE");
                return;
            }

            int fileArg = 0;

            // With two or more arguments the file is always taken from args[1]; the first one only
            // enables verbose output if it is exactly "-v".
            if (args.length > 1) {
                verbose = args[0].equals("-v");

                fileArg = 1;
            }

            diskFile = new File(args[fileArg]);

            FileUtil.assertExists(diskFile);

            dataFile = new RandomAccessFile(diskFile, "rw");

            try {
                fileLock = FileUtil.tryLock(diskFile, dataFile.getChannel());
            } catch (IOException ioe) {
                FileUtil.close(dataFile);

                throw ioe;
            }

            // Slots are read back to back from offset 0; reading past the last one throws
            // EOFException, which is the normal end of this loop.
            while (true) {
                try {
                    int index = dataFile.readInt();
                    int fileId = dataFile.readInt();
                    int dataSize = dataFile.readInt();

                    byte[] data = new byte[dataSize];
                    dataFile.readFully(data);

                    // Store in in-memory object input stream
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    try {
                        // Deserialize to object
                        Entry entry = new Entry(index, fileId, ois.readObject());

                        if (LOG.isLoggable(Level.FINER)) {
                            LOG.finer("Data entry read " + entry);
                        }

                        if (verbose) {
                            printEntry(entry, dataSize);
                        } else if (entry.data instanceof List) {
                            List l = (List) entry.data;
                            Iterator i = l.iterator();
                            while (i.hasNext()) {
                                Object o = i.next();
                                if (o instanceof Map.Entry) {
                                    Map.Entry e = (Map.Entry) o;
                                    printEntry(e.getKey(), dataSize);
                                }
                            }
                        }

                    } catch (ClassNotFoundException cnfe) {
                        // Read object was not found
                        throw new IOException("Unable to read data slot (" + Long.toString(dataFile.getFilePointer()) + ")" + cnfe);
                    } finally {
                        StreamUtil.close(ois);
                    }
                } catch (EOFException e) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void printEntry(Object e, int dataSize) {
        System.out.println("Entry: " + e + " (" + asBytes(dataSize) + ")");
    }

    private static String asBytes(int size) {
        int i = 0;
        long div = 1;
        // Divide by 1024 while the value still exceeds 8192 in the current unit. 10000 bytes gives
        // "9K", 8192 stays "8192B", and the largest int, 2147483647, ends as "2047M".
        while (i < UNITS.length && size/div > 8192) {
            div *= 1024;
            i++;
        }
        return size / div + UNITS[i];
    }

    private static String[] UNITS = { "B", "K", "M", "G", "T", "P", "E", "Z" };
}
