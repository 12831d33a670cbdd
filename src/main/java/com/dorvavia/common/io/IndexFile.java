package com.dorvavia.common.io;

import com.dorvavia.common.lang.ExceptionUtil;
import com.dorvavia.common.logging.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This class represents an index file.</p>
 * <p>An index file can be initiated and opened using one of the constructors.</p>
 * <pre>
 *   Example:
 *         File f = new File("myIndex.idx");
 *         IndexFile idx = new IndexFile(f, headerSize, indexSize);
 * </pre>
 *
 * <p>When the index has been initiated (ie its file header and file size is
 * initiated and it is valid) you can start reading and writing to it. The file
 * size is not allowed to change during normal operation as concurrent file
 * mappings are used.</p>
 */
public class IndexFile extends StatusFile {

    private final static Logger LOG = LogUtil.getLog();

    /** The maximum size of the index. */
    public static final int MAX_INDEX_SIZE = (1 << 27) - 1; //134 217 727

    /** The maximum file position allowed. */
    public static final long MAX_INDEX_FILE_SIZE = (long) Integer.MAX_VALUE;

    /**
     * The mapped index region of the file.
     */
    protected MappedByteBuffer _indexBuffer;


    /**
     * Creates (or opens) an index file with the supplied file header size
     * and maximum index size, allocating room for the index and optionally
     * clearing it.
     *
     * @param file the disk file
     * @param indexSize the number of entries in the index
     */
    public IndexFile(File file, int indexSize) throws IOException {
        // Uses a header of 1 byte.
        this(file, 1, indexSize);
    }

    /**
     * Creates (or opens) an index file with the supplied file header size
     * and maximum index size, allocating room for the index and optionally
     * clearing it.
     *
     * @param file the disk file
     * @param headerSize the size in bytes of the header
     * @param indexSize the number of entries in the index
     */
    public IndexFile(File file, int headerSize, int indexSize) throws IOException {

        super(file, headerSize);

        // A file holding only its header is treated as new, and its entries are filled with -1
        // once mapped.
        boolean clearIndex = fileLength() == getHeaderSize();
        //Try to map the buffer immediately, forcing an IOException
        _indexBuffer = map(getHeaderSize(), unsafeIndexOf(indexSize));

        // clearIndex walks indexSize() entries of 16 bytes each; an indexSize of 1000 asks for
        // 16000 bytes after the header.
        if(clearIndex)
            clearIndex();
        // The index is remapped over everything after the header, so an existing file larger than
        // the requested size keeps all its entries.
        remapIndexBuffer();
    }


    /**
     * Updates an index entry.
     *
     * @param index the index position
     * @param position the file position
     * @param metadata arbritary metadata
     */
    public void updateEntry(int index, long position, long metadata)
            throws IndexOutOfBoundsException, IOException {

        if(LOG.isLoggable(Level.FINE))
            LOG.fine(logHeader() + "Update entry index=" + index+" pos=0x" +
                    Long.toString(position, 16)+" metadata="+
                    Long.toString(metadata, 16));

        // operation in progress
        byte oldStatus = setStatus((byte) 16);

        // The previous status is restored only after both longs are written; if indexOf throws,
        // status 16 stays set.
        ByteBuffer indexBuffer = indexBuffer();
        // Entry layout: an 8-byte position, then 8-byte metadata, 16 bytes in all.
        indexBuffer.position(indexOf(index));
        indexBuffer.putLong(position);
        indexBuffer.putLong(metadata);

        setStatus(oldStatus);

        if(LOG.isLoggable(Level.FINE))
            LOG.fine(logHeader() + "Entry updated index="+index);
    }


    /**
     * Deletes an index entry.
     *
     * @param index the index position
     */
    public void deleteEntry(int index) throws IndexOutOfBoundsException, IOException {

        if(LOG.isLoggable(Level.FINE))
            LOG.fine(logHeader() + "Delete entry index=" + index);
        // operation in progress
        byte oldStatus = setStatus((byte) 16);

        ByteBuffer indexBuffer = indexBuffer();
        indexBuffer.position(indexOf(index));
        // Only the position is overwritten; -1 marks the entry empty and the old metadata stays in
        // the file.
        indexBuffer.putLong((long) -1);

        setStatus(oldStatus);

        if(LOG.isLoggable(Level.FINE))
            LOG.fine(logHeader() + "Entry deleted index="+index);
    }


    /**
     * Reads a single index entry.
     *
     * @param index the index position
     * @return the entry at the supplied index
     */
    public Entry readEntry(int index)
            throws IndexOutOfBoundsException, IOException {
        Entry entry;

        if(LOG.isLoggable(Level.FINE))
            LOG.fine(logHeader() + "Read entry " + index);

        ByteBuffer indexBuffer = indexBuffer();
        indexBuffer.position(indexOf(index));

        long position = indexBuffer.getLong();
        // Any negative position reads as no entry and returns null; metadata is read only for live
        // entries.
        entry = position >= 0 ? new Entry(position, indexBuffer.getLong()) : null;

        if(LOG.isLoggable(Level.FINE))
            LOG.fine(logHeader() + "Entry read " + entry);

        return entry;
    }


    /**
     * @return the max number of valid entries (index size/Entry.SIZEOF_ENTRY)
     */
    public int indexSize() throws IOException {
        MappedByteBuffer indexBuffer = indexBuffer();
        // A null buffer counts as zero entries. A 16000-byte index region gives 1000 entries.
        return indexBuffer != null ? indexBuffer.capacity()/Entry.SIZEOF_ENTRY : 0;
    }


    /**
     * <p>Copies a span of index entries from one location to another.</p>
     *
     * @param srcIndex the source position
     * @param dstIndex the destination position
     * @param count the number of elements to move
     */
    public void copy(int srcIndex, int dstIndex, int count)
            throws IOException {

        if(LOG.isLoggable(Level.FINE))
            LOG.fine(logHeader() + "Copy index src=" + srcIndex +" dst=" +dstIndex + " count=" + count);

        //Index change, sync file immediately
        sync();

        // Only srcIndex is bounds-checked; the destination may lie past the current index, limited
        // by map() to MAX_INDEX_FILE_SIZE. With a 1-byte header, srcIndex 2 gives srcPos 1 + 32 =
        // 33.
        int size = count*Entry.SIZEOF_ENTRY;
        long srcPos = getHeaderSize() + indexOf(srcIndex);
        long dstPos = getHeaderSize() + unsafeIndexOf(dstIndex);

        ((MappedByteBuffer) map(dstPos, size).put(map(srcPos, size))).force();

        // Rebuilt from the current file length so indexSize() reflects the file after the copy.
        remapIndexBuffer();
    }


    /**
     * <p>Clears (fills with -1) the entire index.</p>
     */
    public void clearIndex() throws IOException {

        // initialization and operation in progress
        byte oldStatus = setStatus((byte) 18);

        //NOTE: This is crazy slow!
        long indexSize = indexSize();

        LOG.config(logHeader() + "Rebuilding index: " + _diskFile + " (" + getFileSize()/1024 + "kb)");

        // Each deleteEntry bounds-checks and sets and restores status 16 inside the outer status
        // 18.
        for(int i = 0; i < indexSize; i++) deleteEntry(i);

        setStatus(oldStatus);
    }


    /**
     * @see com.dorvavia.common.io.StatusFile#sync()
     */
    public void sync() throws IOException {
        super.sync();

        MappedByteBuffer indexBuffer = indexBuffer();
        if(null != indexBuffer)
            indexBuffer.force();
    }


    /**
     * Closes the file and drops the index buffer.
     * @throws IOException
     */
    public void close() throws IOException {
        super.close();
        // Dropping the reference lets the mapping be reclaimed; later access goes through
        // indexBuffer(), which checks the file is open first.
        _indexBuffer = null;
    }


    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        try {
            long indexSize = indexSize();
            buffer.append("-- INDEX (" + indexSize + ") --------\n");
            for(int i = 0; i < indexSize; i++) buffer.append(readEntry(i) + "\n");
        } catch(IOException ioe) {
            buffer.append(ExceptionUtil.getStackTrace(ioe));
        }
        return buffer.append("\n").toString();
    }



    /**
     * Maps a region of the file into a new MappedByteBuffer.
     *
     * @see StatusFile#map
     *
     * @throws IOException In case the resulting index file will
     *         be larger then <code>MAX_INDEX_FILE_SIZE</code>
     */
    protected MappedByteBuffer map(long start, long size)
            throws IOException {

        // Counts only the index region: start 1 and size 16000 with a 1-byte header give 16000,
        // compared with Integer.MAX_VALUE.
        long resultingFileSize = start + size - getHeaderSize();
        if(resultingFileSize > MAX_INDEX_FILE_SIZE)
           throw new IOException("Requested index file size is too big (" +
                   resultingFileSize + "). Max index file size is " + MAX_INDEX_FILE_SIZE);

        return super.map(start, size);
    }


    /**
     * Calculates the offset of an index entry within the index.
     *
     * @return the byte offset of the index entry
     */
    protected int indexOf(int index)
            throws IndexOutOfBoundsException, IOException {
        if(index < 0 || index >= indexSize()) {
            throw new IndexOutOfBoundsException("Index out of bounds " + index);
        } else {
            return unsafeIndexOf(index);
        }
    }


    /**
     * Calculates the offset of an index entry within the index.  This method
     * doesn't check that the index is within bounds.
     *
     * @return the byte offset of the index entry
     */
    protected int unsafeIndexOf(int index) {
        // Fits in an int up to MAX_INDEX_SIZE: (2^27 - 1) * 16 = 2147483632.
        return index * Entry.SIZEOF_ENTRY;
    }


    protected void remapIndexBuffer() throws IOException {
        long indexSize = fileLength() - getHeaderSize();
        _indexBuffer = null; //Allow GC to buffer cleaner
        // The int cast limits the region to Integer.MAX_VALUE bytes, the same bound map()
        // enforces.
        _indexBuffer = map(getHeaderSize(), (int) indexSize);
    }


    private MappedByteBuffer indexBuffer() throws IOException {
        assertFileOpen();
        return _indexBuffer;
    }


    /**
     * An index file entry data object.
     */
    public static class Entry {

        /** The size of a single entry */
        public final static int SIZEOF_ENTRY = 16;

        /** The required position into another file */
        public final long position;

        /** Caller defined metadata */
        public final long metadata;

        public Entry(long position, long metadata) {
            this.position = position;
            this.metadata = metadata;
        }

        public String toString() {
            // The 0x0 prefix precedes the hex digits verbatim, so 255 prints as 0x0ff and -1 as
            // 0x0-1.
            return "POSITION: 0x0" + Long.toString(position, 16) +
                " METADATA: 0x0" + Long.toString(metadata, 16);
        }
    }

    public static void main(String[] args) throws Exception {
        String usage = "Usage: IndexFile <filename> <headersize>";
        if (args.length < 2) {
            System.err.println(usage);
            return;
        }

        try {
            File file = new File(args[0]);
            if (!file.exists()) {
                System.err.println(usage);
                throw new FileNotFoundException(file.toString());
            }
            // An index size of 0 requests no extra entries, so the existing entries are printed.
            System.out.println((new IndexFile(file, Integer.parseInt(args[1]), 0)).toString());
        } catch (NumberFormatException nfe) {
            System.err.println(usage);
        }
    }
}
