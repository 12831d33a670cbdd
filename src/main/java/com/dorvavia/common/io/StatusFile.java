package com.dorvavia.common.io;

import com.dorvavia.common.lang.ExceptionUtil;
import com.dorvavia.common.logging.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A file used to store status of large disk operations. Status files are
 * associated with a data file and usually stores checkpoints during sensitive
 * operations so that, if the system crashes, one can use this file to
 * reestablish the state if the associated data file.
 * 
 * <p>
 * A status file in most cases consist of only the header data (usually 1-5
 * bytes, the first byte always used for the status). It is possible however
 * to have more optional data in the file, should the need be.
 * 
 * <p>
 * Reading and writing int and long values into a status file is a handy
 * feature both to store status data (missing record counts, iterator counts,
 * safepoints etc). This can however cause a problem because those read/write
 * operations never causes a force single instructions, it will be executed
 * ansynchronously, hence, for safety reasons, it is sometimes recommended to
 * use methods that forces a sync with disk.
 *
 */
public class StatusFile {
    static private final Logger LOG = LogUtil.getLog();

    /**
     * No operation ongoing
     */
    public static final byte STATUS_OK = 0x00;

    /**
     * Header is being cleaned
     */
    public static final byte STATUS_HEADER_CLEAN_INPROGRESS = 0x01;

    /**
     * Writing in the index, and it is inconsistent
     */
    public static final byte STATUS_INDEX_WRITE_INPROGRESS = 0x10;

    /**
     * Index is being copied
     */
    public static final byte STATUS_INDEX_COPY_INPROGRESS = 0x11;

    /**
     * Index is being rebuilt
     */
    public static final byte STATUS_INDEX_REBUILD_INPROGRESS = 0x12;

    /**
     * Objectlist is being rebuilt
     */
    public static final byte STATUS_OBJECTLIST_REHASH_INPROGRESS = 0x30;

    /**
     * The header has to hold at least the status byte
     */
    public static final int MIN_HEADER_SIZE = 1;

    // Members
    final File _diskFile;

    /**
     * Bytes mapped at the start of the file. This is always at least MIN_HEADER_SIZE, so position
     * 0 (the status byte) always exists.
     */
    private final int _headerSize;

    private final RandomAccessFile _file;

    private final FileLock _fileLock;
    
    /**
     * Null once close has run. statusBuffer() and assertFileOpen rely on that to reject access to
     * a closed file.
     */
    private MappedByteBuffer _statusBuffer;

    /**
     * Creates a new mapped status file with a header of MIN_HEADER_SIZE bytes.
     * If the file does not exist, it is created.
     * <p>
     * The file is opened for reading and writing and locked.
     * 
     * @param file
     *            The file to open.
     * 
     * @throws IOException
     */
    public StatusFile(File file) throws IOException {
        this(file, MIN_HEADER_SIZE);
    }

    /**
     * Creates a new mapped status file, that stores header data in the given
     * file. If the file does not exist, it is created.
     * <p>
     * The file is opened for reading and writing and locked.
     * 
     * @param file
     *            The file to open.
     * @param headerSize
     *            Number of bytes in the header, including the status byte.
     * 
     * @throws IOException
     */
    public StatusFile(File file, int headerSize) throws IOException {
        // Position 0 holds the status, so a header below one byte could not store it. The check
        // runs before anything is opened, so nothing needs undoing.
        if (headerSize < MIN_HEADER_SIZE) {
            throw new IllegalArgumentException("Header size can't be "
                    + "less than MIN_HEADER_SIZE");
        }

        _diskFile = file;
        _file = new RandomAccessFile(_diskFile, "rw");

        try {
            // The header is mapped only after the lock is obtained. If mapping fails, the lock is
            // released and then the file is closed. If locking itself fails, only the file is
            // closed. The exception is rethrown in both cases.
            _fileLock = FileUtil.tryLock(_diskFile, _file.getChannel());

            try {
                _headerSize = headerSize;

                // The buffer is assigned before clearHeader runs, because every header access goes
                // through statusBuffer() and would otherwise fail as closed.
                _statusBuffer = map(0, _headerSize);

                // If this is a new file, we clean up the header
                if (_file.length() < _headerSize) {
                    clearHeader();
                }
            }
            catch (IOException e) {
                FileUtil.releaseLock(_diskFile, _fileLock);

                throw(e);
            }
        }
        catch (IOException e) {
            FileUtil.close(_file);

            throw(e);
        }
    }

    /**
     * Sets the status byte and returns the previous status. The write is not
     * synced with disk, call sync for that.
     * 
     * @throws IOException
     */
    public byte setStatus(byte status) throws IOException {
        // The header always has at least one byte, so access at position 0 cannot go out of
        // bounds. The catch only turns an unexpected one into an unchecked error.
        try {
            byte oldStatus = getStatus();

            headerWrite(0, status);

            return oldStatus;
        }
        catch (IndexOutOfBoundsException shouldNeverHappen) {
            throw new RuntimeException("Too small header", shouldNeverHappen);
        }
    }

    /**
     * Reads and returns the status byte of this file
     * 
     * @return byte
     */
    public byte getStatus() throws IOException {
        try {
            return headerRead(0);
        }
        catch (IndexOutOfBoundsException shouldNeverHappen) {
            throw new RuntimeException("Too small header", shouldNeverHappen);
        }
    }

    /**
     * Returns the size of the header (including the status byte), i.e the number
     * of bytes written in the begining of the file
     */
    public long getHeaderSize() {
        return _headerSize;
    }

    /**
     * Returns the actual file size, which is the header size plus any space
     * that might be used optionally in the file
     */
    public long getFileSize() throws IOException {
        return _file.length();
    }

    /**
     * Re-synchronizes the mapped memory with the file system.
     */
    public void sync() throws IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(logHeader() + "Syncing with file system");
        }

        // force pushes the mapped header to the storage device. The individual header writes never
        // do this themselves.
        statusBuffer().force();

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(logHeader() + "Filesystem synced");
        }
    }

    /**
     * Releases all locks and closes the status file.
     */
    public void close() throws IOException {
        // A null buffer means the file is already closed, so a second close does nothing. The
        // header is synced before the lock is released, so whoever takes the lock next reads the
        // final state. The buffer is cleared last, which marks the instance closed.
        if (_statusBuffer != null) {
            sync();

            FileUtil.releaseLock(_diskFile, _fileLock);

            _file.close();
            _statusBuffer = null;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        long heaaderSize = getHeaderSize();

        buffer.append("-- HEADER (" + heaaderSize + ") --------\n");

        try {
            long status = getStatus();

            buffer.append("Status: 0x" + Long.toString(status, 16) + "\n");

            buffer.append("Data");

            // Dumps every header byte in hex, the status byte included.
            for (int i = 0; i < heaaderSize; i++) {
                byte header = headerRead(i);
                buffer.append("\t0x" + Integer.toString(header, 16));
            }
        }
        catch (IOException ioe) {
            buffer.append(ExceptionUtil.getStackTrace(ioe));
        }

        return buffer.append("\n").toString();
    }

    // ---------------------------------------------------------
    // Openration regading writing/reading on header
    // ---------------------------------------------------------
    /**
     * Write the data to the file-mapped header at specified position.
     * 
     * NOTE, that if the writing is sensitive you should call sync before
     * continuing on, so that data is actually synchronized with disk.
     * 
     * @param position
     *            int
     * @param data
     *            byte
     * @throws IOException
     *             if the channel file is closed etc.
     * @throws IndexOutOfBoundsException
     *             if the position is illegal (i.e not present)
     */
    public void headerWrite(int position, byte data)
            throws IndexOutOfBoundsException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(logHeader() + "Writing header pos=" + position + " data="
                    + data);
        }

        // Absolute put, so the buffer's position is left unchanged. position must be in [0, header
        // size).
        statusBuffer().put(position, data);
    }

    /**
     * Write the data to the file-mapped header at specified position.
     * 
     * NOTE, that if the writing is sensitive you should call sync before
     * continuing on, so that data is actually synchronized with disk.
     * 
     * @param position
     *            int
     * @param data
     *            int
     * @throws IOException
     *             if the channel file is closed etc.
     * @throws IndexOutOfBoundsException
     *             if the position is illegal (i.e not present)
     */
    public void headerWriteInt(int position, int data)
            throws IndexOutOfBoundsException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(logHeader() + "Writing header pos=" + position + " data="
                    + data);
        }

        // Writes four bytes in the buffer's byte order (big-endian unless changed). position must
        // leave room for them, e.g. a 5-byte header takes an int only at position 1.
        statusBuffer().putInt(position, data);
    }

    /**
     * Write the data to the file-mapped header at specified position.
     * 
     * NOTE, that if the writing is sensitive you should call sync before
     * continuing on, so that data is actually synchronized with disk.
     * 
     * @param position
     *            int
     * @param data
     *            long
     * @throws IOException
     *             if the channel file is closed etc.
     * @throws IndexOutOfBoundsException
     *             if the position is illegal (i.e not present)
     */
    public void headerWriteLong(int position, long data)
            throws IndexOutOfBoundsException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(logHeader() + "Writing header pos=" + position + " data="
                    + data);
        }

        // Needs eight bytes from position, e.g. a 9-byte header holds the status plus one long at
        // position 1.
        statusBuffer().putLong(position, data);
    }

    /**
     * Blanks out all data in the header, returns the status to STATUS_OK and
     * syncs with disk.
     * 
     * @throws IOException
     */
    public void clearHeader() throws IOException {
        LOG.config("Cleaning header: " + _diskFile + " (" + _headerSize + "b)");

        // The status is marked first, so a crash during the loop leaves
        // STATUS_HEADER_CLEAN_INPROGRESS over a half-cleared header, not STATUS_OK. The loop skips
        // byte 0, which is set to STATUS_OK only after all the others are zero.
        headerWrite(0, STATUS_HEADER_CLEAN_INPROGRESS);

        for (int i = 1; i < _headerSize; i++) {
            headerWrite(i, (byte) 0);
        }

        headerWrite(0, STATUS_OK);

        // Until this sync, the cleared header may exist only in memory.
        sync();
    }

    /**
     * Reads one data from the file-mapped header
     * 
     * @param position
     *            int
     * @return byte
     * @throws IOException
     *             if the channel file is closed etc.
     * @throws IndexOutOfBoundsException
     *             if the position is illegal (i.e not present)
     */
    public byte headerRead(int position) throws IndexOutOfBoundsException,
            IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(logHeader() + "Reading header pos=" + position);
        }

        return statusBuffer().get(position);
    }

    /**
     * Reads one data from the file-mapped header
     * 
     * @param position
     *            int
     * @return int
     * @throws IOException
     *             if the channel file is closed etc.
     * @throws IndexOutOfBoundsException
     *             if the position is illegal (i.e not present)
     */
    public int headerReadInt(int position) throws IndexOutOfBoundsException,
            IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(logHeader() + "Reading header pos=" + position);
        }

        // Reads four bytes in the buffer's byte order, matching headerWriteInt. An int written at
        // position p must be read back at p.
        return statusBuffer().getInt(position);
    }

    /**
     * Reads one data from the file-mapped header
     * 
     * @param position
     *            int
     * @return long
     * @throws IOException
     *             if the channel file is closed etc.
     * @throws IndexOutOfBoundsException
     *             if the position is illegal (i.e not present)
     */
    public long headerReadLong(int position) throws IndexOutOfBoundsException,
            IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(logHeader() + "Reading header pos=" + position);
        }

        return statusBuffer().getLong(position);
    }

    /**
     * Returns the current length of the status file which is the status file
     * header plus the allocated disk space.
     * 
     * @return long
     * @throws IOException
     */
    public long fileLength() throws IOException {
        return _file.length();
    }

    // ---------------------------------------------------------
    // Protected
    // ---------------------------------------------------------
    protected MappedByteBuffer map(long start, long size) throws IOException {
        // A single mapping is indexed by int, so sizes above Integer.MAX_VALUE cannot be mapped.
        // Negative sizes are also rejected here with an IOException.
        if ((size < 0L) || (size > Integer.MAX_VALUE)) {
            throw new IOException(
                    "Trying to map buffer of non allowed size (" + size + ").");
        }

        // The file is only grown, never truncated, so any data past the mapped region is kept.
        if (_file.length() < (start + size)) {
            _file.setLength(start + size);
        }

        try {
            return _file.getChannel().map(FileChannel.MapMode.READ_WRITE,
                    start, size);
        }
        catch (IOException sometimesTheGCisSloooooow) {
            // A mapping is released only when its buffer is garbage collected. A failed map may
            // therefore succeed after a collection frees old mappings. A second failure is
            // propagated.
            System.gc();
            System.runFinalization();

            return _file.getChannel().map(FileChannel.MapMode.READ_WRITE,
                    start, size);
        }
    }

    /**
     * Throws IOException if the file is closed.
     */
    protected void assertFileOpen() throws IOException {
        if (_statusBuffer == null) {
            throw new IOException("File " + _diskFile + " has been closed.");
        }
    }

    protected String logHeader() {
        // The identity hash tells apart several instances opened on the same path in the log.
        return _diskFile + "(" + hashCode() + ")" + "\t|\t";
    }

    // ---------------------------------------------------------
    // Private
    // ---------------------------------------------------------
    private MappedByteBuffer statusBuffer() throws IOException {
        // Every header read and write goes through here, so use after close gives an IOException
        // rather than a NullPointerException.
        assertFileOpen();

        return _statusBuffer;
    }

    /**
     * Command line interface
     */
    public static void main(String[] args) throws Exception {
        String usage = "Usage: StatusFile <filename> <headersize>";

        if (args.length < 2) {
            System.err.println(usage);

            return;
        }

        try {
            File file = new File(args[0]);

            // The constructor would create a missing file, so existence is checked first to keep
            // the command from creating new files.
            if (!file.exists()) {
                System.err.println(usage);

                throw new FileNotFoundException(file.toString());
            }

            System.out.println(new StatusFile(file, Integer.parseInt(args[1]))
                    .toString());
        } catch (NumberFormatException nfe) {
            System.err.println(usage);
        }
    }
}
