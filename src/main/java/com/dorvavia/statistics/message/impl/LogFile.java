package com.dorvavia.statistics.message.impl;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a log file to which messages are written in the
 * Bubble system. A logfile should only exist as one instance of this class
 * shared by the instances of the other classes in the messaging system.
 * <p>
 * At the moment files are never closed, but once finished the file is opened
 * and closed by readers but not kept open. The only open file is (possibly)
 * the one currently being written to, which is opened by the LogFileWriter
 * only.
 */
public class LogFile
{
    protected final static String CLASS = LogFile.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    /**
     * This byte array is used to identify LogMsg objects in the log file,
     * making it possible to skip across broken log messages to the next
     * one instead of rendering a log file useless due to a small disk
     * error.
     */
    public static byte[] objectHeader =
        { (byte) 0xf0, 0x0f, (byte) 0xba, (byte) 0xaf,
          (byte) 0xac, (byte) 0xdc, (byte) 0xcd, (byte) 0xda
        };

    File theFile;          // The file we're talking about
    long endTime = -1;     // Time of the last message in the file
    long startTime;        // Time of the first message, negative if empty
    private long lastMessageTime = -1; // Time of the last message written

    LogMsgFileArchive archive;

    boolean empty = true;     // No messages in the file yet
    boolean finished = false; // During active logging we don't write endTime

    LogFileWriter writer; // No other instance of this class may read or
                          // write to the associated file
    final Object messageNotifier = new Object();
                       // This is the object readers wait on to know when to read

    Set<LogFileReader> readers = new HashSet<LogFileReader>();
                       // Files will not be deleted while this is non-empty

    boolean deleted;
    final Object deleteNotifier = new Object();
    FileRemover remover;

    /**
     * This constructor initialises the instance from a log file.
     * @param thisFile  the underlying log file this instance represents.
     */
    public LogFile (File thisFile) throws IOException {
        logger.entering(CLASS, "LogFile", new Object [] { thisFile.getName() } );
        try {
            theFile = thisFile;
            readHeader();
        } finally {
            logger.exiting(CLASS, "LogFile");
        }
    }


    /**
     * Make a new LogFile object connected to a new log file obtained from
     * the archive. The returned instance has an associated writer, available
     * through getWriter(). When you move on to the next file make sure to
     * finish() this one properly.
     * @param archive The archive providing the new log file
     */
    public static LogFile makeNewLogFile (LogMsgFileArchive archive)
      throws IOException {
        File file = archive.getNewLogFile();
        // -1 for both times marks a new, empty, unfinished file; the header stores these until
        // finish().
        LogFile logFile = new LogFile(archive, file, -1, -1);
        return logFile;
    }

    /**
     * This constructor creates a new LogFile.
     * @param archive the archive this log file belongs to
     * @param file    the underlying file of this log file
     * @param start   the time of the first message sent from the log, in
     *                millis or -1 for unfinished log file
     * @param end     the time of the last message send from the log, in
     *                millis or -1 for unfinished log file
     */
    protected LogFile (LogMsgFileArchive archive, File file,
                       long start, long end)
      throws IOException
    {
        this.archive = archive;
        theFile      = file;
	// setEndTime also sets lastMessageTime. Both times must be set before writeHeader, which
	// stores them.
	setEndTime(end);
	setStartTime(start);
        // The file gets its header before the writer is created.
        writeHeader();
        
        // Set up a writer
        writer = new LogFileWriter(this);
    }

    /**
     * @return  the file this instance represents.
     */
    public File getFile() {
        return theFile;
    }

    /**
     * @return  the time this logfile starts at, in millis, or a negative
     *          value if it has no messages.
     */
    public long getStartTime() {
        return startTime;
    }

    protected void setStartTime( long newTime ) {
	startTime = newTime;

        // Update empty flag
        if (startTime < 0)
            empty = true;
        else empty = false;
    }
    
    /**
     * @return true if the underlying file is empty.
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * @return  the time this logfile ends at, in millis, or -1 if 
     *          not finished.
     */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime( long newTime ) {
        // Keeps lastMessageTime in step, so finish() reuses a time given here instead of scanning.
        endTime = newTime;
        lastMessageTime = endTime;
    }

    /**
     * Get the time the log file starts at from the file name. 
     */
    public static long getFileStartTime( File file ) throws IOException {
        String name = file.getName();
        // Takes the text between the first '.' and the next '-': "log.1000-2000" gives 1000. With
        // no '.', the whole name is searched; with no '-', substring throws
        // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String temp = name.substring(name.indexOf(".") + 1);
        String timestamp = temp.substring(0, temp.indexOf("-"));

        return Long.parseLong(timestamp);
    }
        
    /**
     * @return an unambiguous string representation of this instance.
     */
    public String toString() {
        return
          "[LogFile " +
          theFile.getAbsolutePath() +
          ": startTime " + getStartTime() +
          ", endTime " + getEndTime() +
          ", finished? " + isFinished() +
          "]";
    }


    /**
     * Get a reader starting from the start of this file.
     */
    public synchronized LogFileReader getReader() throws IOException {
        // After delete() no reader is handed out here, so removal waits only for readers already
        // registered.
        if (!deleted) {
            LogFileReader reader;
            // Registration takes the readers lock, which FileRemover holds from seeing no readers
            // until the file is deleted.
            synchronized (readers) {
                reader = new LogFileReader(this);
                registerReader(reader);
            }
            return reader;
        } else throw new IOException("The log file " + theFile + " has been " +
                                     "removed");
    }

    void registerReader(LogFileReader reader) {
        synchronized (readers) {
            readers.add(reader);
        }
    }

    public void readerFinished( LogFileReader reader ) {
        logger.entering(CLASS, "readerFinished");
        try {
            synchronized (readers) {
                readers.remove(reader);
                // Wakes FileRemover, which waits on this set until it is empty.
                readers.notifyAll();
            }
        } finally {
            logger.exiting(CLASS, "readerFinished", readers);
        }
    }

    /**
     * Get the writer associated with this file. It is important that only one
     * log message writer is opened during the lifetime of the file.
     */
    public synchronized LogFileWriter getWriter() throws IOException {
        // Any positive endTime, set by finish() or passed to the constructor, means the file is
        // closed for writing.
        if ( endTime > 0 )
            throw new IOException("File is closed and finished");

        return writer;
    }

    
    /**
     * @return true if this file will not be written to any more.
     */
    public boolean isFinished() {
        return finished;
    }


    /**
     * @return the number of bytes in the file header.
     */
    public int getHeaderLength() {
        return headerLength;
    }
    

    /**
     * Finish this log file. Neither reading nor writing may be done
     * on this instance afterwards.
     */
    public synchronized void finish() throws IOException {
        logger.entering(CLASS, "finish");
	try {
	    boolean finishWriter = false;

	    synchronized (messageNotifier) {
		// Checked and set under messageNotifier, this flag makes finish() act only once; later
		// calls just return.
		if (!finished) {
		    finishWriter = true;

		    finished = true;
                    
                    // lastMessageTime is positive only once a message was written or a time was
                    // set; otherwise the last time is recovered by scanning backward from the end
                    // of the file.
                    if (lastMessageTime > 0) {
                        setEndTime(lastMessageTime);
                    } else {
                        setEndTime(readLastMessageTime());
                    }

                    if (startTime < 0 ) {
                        setStartTime(readFirstMessageTime());
                    }
                    
                    
		    logger.logp(
                        Level.FINE,
			CLASS, "finish", "Finishing log file",
			new Object [] { this } );
		    // Rewritten only after both times are settled, so the file carries its final start and
		    // end times.
		    writeHeader();
                    // Notify any readers
                    messageNotifier.notifyAll();
                }
            }

	    // The writer is finished only by the first call, and only after messageNotifier is
	    // released.
	    if ( finishWriter ) {
                // Finish any open writer
                writer.finish();
            }
	}
	finally {
	    logger.exiting(CLASS, "finish");
	}
    }

    /**
     * Flush the underlying file.
     * @throws IOException if the file could not be flushed.
     */
    public void flush() throws IOException {
        // Instances built from an existing file have no writer.
        if (writer != null) {
            writer.flush();
        }
    }

    /**
     * The header is 24 bytes: two 4-byte ints (this length and magicVersionNumber) and two 8-byte
     * longs (startTime, endTime). readHeader replaces this value with the one stored in the file,
     * and every reader seeks past exactly that many bytes.
     */
    private int headerLength=24; // Number of bytes in header
    /**
     * readHeader rejects any file whose second int differs from this.
     */
    public final static int magicVersionNumber=0x1267; // unique number

    /**
     * Collect information on log file and write to head of RandomAccessFile.
     *
     * NOTE: This method is called from the constructor and must therefore not,
     *       under any circumstances, call any non-constructor methods on this
     *       instance, or you'll get unexpected results.
     */
    protected void writeHeader() throws IOException {
        // Mode "rw" creates the file if absent and writes from offset 0, replacing only the header
        // bytes; messages stored after them are left in place.
        RandomAccessFile out = new RandomAccessFile(theFile, "rw");

        try {
            FileDescriptor fd = out.getFD();

            out.writeInt(headerLength); // Header length
            out.writeInt(magicVersionNumber);
            out.writeLong(startTime);
            out.writeLong(endTime);
            // Forces the header to storage before the file is closed.
            fd.sync();
        }
        finally {
            out.close();
        }
    }

    /**
     * Verify and read information in file header.
     */
    protected void readHeader() throws IOException {
        FileInputStream fis = new FileInputStream(theFile);
        DataInputStream in = null;

        try {
            in = new DataInputStream(fis);
            // Must be set before readFirstMessageTime or readLastMessageTime below, since each new
            // LogFileReader seeks to getHeaderLength().
            headerLength = in.readInt();

            int version = in.readInt();

            if (version != magicVersionNumber) {
                throw new IOException("Log file version not compatible: " +
                                      version);
            }

            boolean rewrite = false;
            long fileStart = in.readLong();
            // -1 is what makeNewLogFile stores until finish(); the times are then recovered by
            // scanning the messages.
            if (fileStart == -1) {
                fileStart = readFirstMessageTime();
                rewrite = true;
            }
            long fileEnd = in.readLong();
            if (fileEnd == -1) {
                fileEnd = readLastMessageTime();
                rewrite = true;
            }

	    setStartTime( fileStart );
	    setEndTime( fileEnd );
            // The header is only rewritten when a first message was found; an empty file keeps its
            // -1 times and is scanned again on the next open.
            if (rewrite && startTime > 0) {
                writeHeader();
            }
	    // Every instance built from an existing file counts as finished, so finish() does nothing
	    // for it and never touches the writer, which stays null here.
	    finished = true;
        } finally {
            if (in != null) {
                in.close();
            }
            fis.close();
        }
    }

    /**
     * @return the time of the first message in the file,
     *         in milliseconds.
     */
    public long readFirstMessageTime()
        throws IOException {
        // Stays -1 when the file holds no message or ends before one can be read.
        long time = -1;

        try {
            LogFileReader reader = new LogFileReader(this);
            try {
                LogMsg message = reader.getFirstMessage();
                if (message != null) {
                    time = message.getTime();
                }
            } finally {
                reader.stop();
            }

        } catch (EOFException e) {
            time = -1;
        }
        return time;
    }

    /**
     * @return the time of the last message written to the file,
     *         in milliseconds or -1 if there are no messages in
     *         the file.
     */
    public long readLastMessageTime()
        throws IOException {

        // This local shadows the field of the same name; the field is only changed in the empty
        // case below.
        long lastMessageTime = this.endTime;
        // A stored endTime is returned as is; only -1 triggers the backward scan. Inside
        // readHeader the field still holds its default -1.
        if (this.endTime == -1)  {
            LogFileReader reader = new LogFileReader(this);
            try {
                LogMsg message = reader.getLastMessage();
                if (message != null) {
                    lastMessageTime = message.getTime();
                } else {
                    // With no message found the instance is reset to empty, and the caller gets
                    // -1.
                    this.empty = true;
                    this.startTime = -1;
                    this.endTime = -1;
                }
            } finally {
                reader.stop();
            }
        }
        return lastMessageTime;
    }

    /**
     * Called by the writer after a message is written.
     */
    public void messageWritten(LogMsg message) {
        logger.entering(CLASS, "messageWritten", new Object[] { message });
        try {
	    // Update start time on the first message
            if ( startTime < 0 ) {
                logger.logp(Level.FINE, CLASS, "messageWritten",
                    "First log message", new Object [] {
                        new Long(message.getTime()) });
                // Runs only for the first message, since startTime is no longer negative
                // afterwards (for a non-negative message time); the archive learns of the file
                // only once it holds a message.
                setStartTime(message.getTime());
	    
                // Notify our archive
                archive.addFile(this);
            }

            lastMessageTime = message.getTime();
            
            // Notify waiting readers
            synchronized (messageNotifier) {
                // Wakes readers blocked in waitForMessage.
                messageNotifier.notifyAll();
            }
        } finally {
            logger.exiting(CLASS, "messageWritten");
        }
    }

    /**
     * Copy (and verify) all LogMsgs in a file
     * @param from The file to read from
     * @param to The file to copy the messages to
     * @return The time of the last message successfully read and written,
     *         or -1
     */
    public long copyMessages( File from, File to ) {
        logger.entering(CLASS, "copyMessages");
        logger.logp(Level.FINE, CLASS, "copyMessages",
                "Copying file of length " + from.length());
        LogMsg read = null;
        long lastTime = -1;
        LogFileReader in = null;
        LogFileWriter out = null;

        try {
            in = new LogFileReader(new LogFile(from));
            out = new LogFile(archive, to, -1, -1).getWriter();

            while ((read = in.getMsg()) != null) {
                try {
                    out.writeMessage(read);
                } catch (IOException e) {
                    logger.logp(Level.WARNING, CLASS, "copyMessages",
                        "Rewriting log file failed",
                        new Object[] { e });
                    // Stops at the first failed write and returns the time of the last message
                    // written, e.g. the second message's time when the third write fails.
                    return lastTime;
                }
                lastTime = read.getTime();
            }
        } catch (IOException e) {
            logger.logp(Level.WARNING, CLASS, "copyMessages",
                        "Couldn't read all of file",
                        new Object[] { from, e });
            return lastTime;
        } finally {
            // Both are stopped on every path, including the early returns.
            logger.exiting(CLASS, "copyMessages", new Long(lastTime));
            if (out!=null) out.stop();
            if (in!=null) in.stop();
        }
        return lastTime;
    }

    /**
     * Positive only after a message was written or a positive time was given to setEndTime.
     */
    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public synchronized void delete() {
        // Set first so getReader refuses new readers; the file is removed on its own thread once
        // current readers finish.
        deleted = true;
        remover = FileRemover.remove(this);
    }

    boolean waitForRemoval(long timeout) {
        if (remover != null) {
            synchronized (remover) {
                // Waits at most once, for timeout ms; an interrupt ends the wait early. Returns
                // true when no removal was requested.
                if (!remover.isFinished()) {
                    try {
                        remover.wait(timeout);
                    } catch (InterruptedException e) {
                    }
                }
            }
            return remover.isFinished();
        } else {
            return true;
        }
    }

    /**
     * Deletes the file on its own thread after every registered reader has called readerFinished;
     * waiters are woken through deleteNotifier and the remover's own monitor.
     */
    private static class FileRemover implements Runnable {
        LogFile logFile;
        boolean finished;

        public FileRemover(LogFile file) {
            this.logFile = file;
        }

        public boolean isFinished() {
            return finished;
        }

        public static FileRemover remove(LogFile file) {
            FileRemover remover = new FileRemover(file); 
            new DorvaviaThread(remover, "Statistics file deleter").start();
            return remover;
        }

        public void run() {
            // The readers lock is held from the moment the set is found empty until the file is
            // gone; wait() releases it meanwhile so readers can still unregister.
            synchronized (this.logFile.readers) {
                while (!this.logFile.readers.isEmpty()) {
                    try {
                        logger.logp(
                            Level.FINER,
                            CLASS, "run", "Waiting for readers to finish" );
                        this.logFile.readers.wait();
                        logger.logp(
                            Level.FINER,
                            CLASS, "run", "Checking for readers" );
                    } catch (InterruptedException e) {
                    }
                }

                try {
                    // Failure to finish is only logged; the file is deleted anyway.
                    this.logFile.finish();
                } catch (IOException e) {
                    logger.logp(
                        Level.WARNING,
                        CLASS, "run",
                        "Couldn't close log file " +
                        this.logFile.theFile + " properly before deleting");
                }
                this.logFile.theFile.delete();
                synchronized (this.logFile.deleteNotifier) {
                    this.logFile.deleteNotifier.notifyAll();
                }
            }
            // Set and notified under this remover's monitor, so a waitForRemoval waiting on this
            // remover is woken.
            synchronized (this) {
                finished = true;
                notify();
            }
        }
    }

}
