package com.dorvavia.statistics.message.impl;

import com.dorvavia.statistics.message.LogMsgProvider;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class reads messages off a LogFile. It assumes the underlying file is
 * already set up so no reading needs to be done from the underlying LogFile
 * object, just from the file associated with that object.
 */
public class LogFileReader implements LogMsgProvider
{
    protected final static String CLASS = LogFileReader.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    LogFile logFile;
    File file;
    RandomAccessFile input;
    boolean finished;


    /**
     * Construct a new logfile reader. Will not be notified on new writes
     * if file is not already finished.
     */
    LogFileReader( LogFile logFile )
        throws FileNotFoundException, StreamCorruptedException, IOException {
        this.logFile = logFile;
        file = logFile.getFile();

        logger.entering(
            CLASS, "LogFileReader",
            new Object [] { file, new Long(file.length()) });

        try {
            // Reading starts right after the header, getHeaderLength() bytes in.
            input = makeInput();
        }
        finally {
            logger.exiting(CLASS, "LogFileReader", this);
        }
    }

    protected RandomAccessFile makeInput()
        throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(file, "r");

        // Seek to the pos where the header ends:
        raf.seek(logFile.getHeaderLength());

        return raf;
    }

    /**
     * This method reads the next message from the file. If all messages currently
     * available have been read, it returns null.
     * <p>
     * @return   the next LogMsg instance read from the file.
     */
    public synchronized LogMsg getMsg() {
        // null means nothing can be read now, not that the file has ended; moreMessages() tells
        // the two apart.
        LogMsg msg = null;

        try {
            msg = readMessage();
        }
        catch(EOFException e) {
            msg = null;
        }
        catch(IOException e) {
            logger.logp(
                Level.WARNING, CLASS, "readMessage",
                "Couldn't read from file",
                new Object [] { file, e });
            msg = null;
        }

        return msg;
    }

    /**
     * Shared by all reads; grows to the largest body seen, at most 2 MiB, and never shrinks.
     */
    byte[] buffer = new byte[4096];

    /**
     * Read stuff off input until the beginning of an object, specifically
     * until the objectHeader bytes have been consumed.
     */
    protected void forwardToHeader(DataInput input)
        throws IOException
    {
        // Counts consecutive bytes matching objectHeader; a mismatch restarts at the first byte.
        // Returns with the pointer just after the 8th byte; end of file throws EOFException.
        int posInHeader = 0;

        while (true) {
            byte read = input.readByte();
            if (read == LogFile.objectHeader[posInHeader]) {
                posInHeader++;
                if (posInHeader > 7) {
                    return;
                }
            } else {
                posInHeader = 0;
            }
        }
    }

    protected LogMsg justReadObject(RandomAccessFile input)
        throws ClassNotFoundException, IOException
    {
        // Just after an object header. On any failure the pointer returns here, so the next scan
        // resumes right after this broken record's header.
        long startPosition = input.getFilePointer();
        LogMsg message = null;

        try {
            int totalLength = -1;
            int classNameLength = -1;
            try {
                totalLength = input.readInt();
                classNameLength = input.readInt();
            } catch (IOException e) {
                throw e;
            }

            // totalLength counts the 4-byte name length field, the name and the body: a total of
            // 40 with a 20-byte name gives 16 body bytes.
            int objectLength = totalLength - classNameLength - 4;
            message = readClassAndInstantiate(input, classNameLength);
            readMessage(message, input, objectLength);
        } catch (IOException e) {
            message = null;
            throw e;
        } finally {
            if (message == null) {
                input.seek(startPosition);
            }
        }

        return message;
    }

    protected void readMessage(LogMsg message,
                               RandomAccessFile input,
                               int objectLength)
        throws IOException
    {
        // 2 MiB is 2,097,152 bytes; larger or negative sizes are treated as a damaged record.
        if (objectLength > 1024*1024*2 || objectLength < 0) {
            logger.logp(Level.WARNING, CLASS, "justReadObject",
                        "Object size invalid, skipping to next object",
                        new Object [] { new Integer(objectLength) });
            throw new IOException("Invalid object size " + objectLength);
        }
	if (objectLength > buffer.length) {
	    buffer = new byte[objectLength];
	}
        try {
            input.readFully(buffer, 0, objectLength);
        } catch (IOException e) {
            throw e;
        }

        // message.read sees only objectLength bytes, so reading past them hits end of stream
        // instead of the next record.
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0,
                                                             objectLength);
        DataInputStream objectInput = new DataInputStream(bais);
        message.read(objectInput);
    }

    protected LogMsg readClassAndInstantiate(RandomAccessFile input,
                                             int classNameLength)
        throws IOException, ClassNotFoundException
    {
        if (classNameLength < 0 ||
            classNameLength > 1024*1024*2) {
            logger.logp(Level.WARNING, CLASS, "justReadObject",
                        "Class name size invalid, skipping to next object",
                        new Object [] { new Integer(classNameLength) });
            throw new IOException("Invalid object size " + classNameLength);
        }

        byte[] classNameBytes = new byte[classNameLength];
        input.readFully(classNameBytes, 0, classNameLength);

        // The name is stored as UTF-8; the class needs an accessible public nullary constructor.
        // Instantiation errors become IOException so readObject scans on to the next header.
        String className = new String(classNameBytes, "UTF-8");

	Class<?> messageClass = null;
	try {
	    messageClass = Class.forName(className);

	    LogMsg message = (LogMsg) messageClass.newInstance();
	    return message;
	} catch (IllegalAccessException e) {
	    try {
		// Does the class have a public nullary constructor at all?
		// If so the error is that the class was not accessible to us.
		messageClass.getConstructor();
	    } catch (NoSuchMethodException e2) {
		logger.logp(Level.WARNING, CLASS, "readClassAndInstantiate",
			    "Class " + className + 
			    " has no nullary (zero-argument) constructor");
		throw new IOException(e2.getMessage());
	    }
	    throw new IOException(e.getMessage());
	} catch (InstantiationException e) {
	    throw new IOException(e.getMessage());
	}
    }

    protected LogMsg readObject(RandomAccessFile input) 
        throws IOException
    {
        LogMsg msg = null;
        while (msg == null) {
            // End of file from the header scan is not caught here and leaves the loop as
            // EOFException; any decoding failure is logged and scanning goes on.
            forwardToHeader(input);
            try {
                msg = justReadObject(input);
            }
            catch(ClassNotFoundException e) {
                logger.logp(
                    Level.WARNING, CLASS, "readObject",
                    "Couldn't reread message from file "+
                    "because the class definition could not be found",
                    new Object [] { file, e });
                msg = null;
            }
            catch(IOException e) {
                logger.logp(
                    Level.FINER, CLASS, "readObject",
                    "There was a problem rereading a log message from the log file",
                    e);
                msg = null;
            }
        }

        return msg;
    }

    /**
     * Return the stored next message if there is one, otherwise read the
     * next message from the file. Returns null once the end of file marker
     * has been reached.
     */
    protected synchronized LogMsg readMessage()
        throws EOFException, IOException
    {
        // A message buffered by available() or forwardToTime() is returned before anything new is
        // read.
        LogMsg msg = nextMessage;
        nextMessage = null;
        while (msg == null && !finished) {
            LogMsg next = readObject(input);
            // The terminator ends this reader: finished is set and the input closed, which
            // unregisters it from the log file. Later calls return null without reading.
            if (next instanceof LogFileTerminator) {
                logger.logp(Level.FINE, CLASS, "readMessage",
                            "Reached end of file");
                finished = true;
                closeInput();
            }
            else {
                msg = next;
            }
        }

        return msg;
    }


    LogMsg nextMessage;

    /**
     * Read all messages up to at least time. Note the latter "at least".
     * Any messages not yet read at the method call are read and stored,
     * even if their time is greater than the given time to forward to.
     * The reason for this is that the semantics of available()
     * does not hold otherwise.
     */
    protected synchronized void forwardToTime(long time)
        throws IOException
    {
        logger.entering(CLASS, "forwardToTime", new Object[] { new Long(time) });
        try {
            LogMsg next = nextMessage;
            // Example: messages at 90, 95 and 105 with time 100 leave the one at 105 stored for
            // the next read.
            if (nextMessage == null ||
                nextMessage.getTime() < time) {
                nextMessage = null;
                next = readMessage();
                while (next != null && next.getTime() < time) {
                    next = readMessage();
                }
            }

            nextMessage = next;
        } finally {
            logger.exiting(CLASS, "forwardToTime");
        }
    }

    public void stop() {
        finished = true;
        synchronized (this) {
            // Closing also calls readerFinished, so a pending deletion can go ahead; a second
            // stop() does nothing since input is then null.
            if (input != null) closeInput();
        }
    }

    protected void closeInput() {
        try {
            input.close();
            if (logFile != null) logFile.readerFinished(this);
        }
        catch(IOException e) {
            logger.logp(Level.WARNING, CLASS, "closeInput",
                        "Couldn't close input stream", new Object[] { e });
        }

        input = null;
    }


    /**
     * Return 1 if at least one log message can be read off
     * the file. This means either that a message was read previously and
     * not returned yet from a call to readMessage or that the file wasn't
     * at eof before a message was read, even if at eof now.
     */
    public synchronized int available() {
        logger.entering(CLASS, "available");
        int available = 0;
        try {
            // Returns only 0 or 1; a message read ahead here is kept in nextMessage so the next
            // readMessage returns it.
            if (nextMessage != null) available = 1;
            else {
                try {
                    nextMessage = readMessage();
                    if (nextMessage != null) {
                        available = 1;
                    }
                }
                catch(IOException e) {
                    available = 0;
                }
            }
        } finally {
            logger.exiting(CLASS, "available", new Integer(available));
        }

        return available;
    }

    public boolean moreMessages() {
        logger.entering(CLASS, "moreMessages");
        logger.exiting(CLASS, "moreMessages",
                       new Object [] { new Boolean(!finished) });
        // False only after the terminator was read or stop() was called.
        return !finished;
    }

    /**
     * Read the first message from the log file if there is one and
     * return it.
     */
    public LogMsg getFirstMessage()
        throws IOException
    {
        // Uses a separate reader from the log file, so this reader's position is untouched; throws
        // IOException once the log file is deleted.
        LogFileReader reader = logFile.getReader();

        try {
            LogMsg first = null;
            Object read = reader.readMessage();
            if (read instanceof LogMsg) {
                first = (LogMsg) read;
            }
            return first;
        }
        finally {
            reader.stop();
        }
    }

    /**
     * Read the last message of the file. This is a little fun.
     * Read backwards, and attempt to match the object header.
     * Lets hope that somebody doesn't have a timestamp and an int
     * mask in his log files.
     */
    public LogMsg getLastMessage()
        throws IOException
    {
        logger.entering(CLASS, "getLastMessage");
        LogMsg last = null;
        RandomAccessFile in = null;
        try {
            File file = logFile.getFile();
            in = new RandomAccessFile(file, "r");
            // Scans backward from the end, matching objectHeader from its last byte down; the
            // first read, at the file length, returns -1.
            long filepos = file.length();
            int headerIndex = LogFile.objectHeader.length - 1;
            byte[] header = LogFile.objectHeader;

            // Position 0 is never read; null is returned when no readable message is found.
            while (filepos > 0) {
                in.seek(filepos);
                byte b = (byte) in.read();
                if (b != header[headerIndex]) {
                    headerIndex = LogFile.objectHeader.length -1;
                } else {
                    headerIndex--;
                    // Index 0 is reached after bytes 7 down to 1 match, with filepos on byte 1;
                    // adding 7 lands just after the header, e.g. header at 100..107, filepos 101,
                    // seek to 108.
                    if (headerIndex == 0) {
                        try {
                            // Position right after the matched header
                            in.seek( filepos + LogFile.objectHeader.length - 1);
                            Object object = justReadObject(in);
                            if (object instanceof LogMsg &&
                                !(object instanceof LogFileTerminator)) {
                                last = (LogMsg) object;
                                return last;
                            }
                        } catch (ClassNotFoundException e) {
                        } catch (IOException e) {
                        }
                        // A broken record is skipped and matching restarts from the last header
                        // byte.
                        headerIndex = LogFile.objectHeader.length - 1;
                    }
                }
                filepos--;
            }
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch(IOException e) {
                    logger.logp(Level.WARNING, CLASS, "getLastMessage",
                                "Couldn't close input");
                }
            }
            logger.exiting(CLASS, "getLastMessage", last);
        }
        return last;
    }

    public synchronized LogMsg waitForMessage() {
        LogMsg msg = null;
        logger.entering(CLASS, "waitForMessage");
        try {
            // This method is synchronized *both* on logFile.messageNotifier
            // and the reader itself. The reason for this is that getMsg is
            // synchronized on the reader only on access to the underlying
            // file only, and we must ensure that getMsg is the only one
            // changing the read pos of the underlying reader.
            synchronized (logFile.messageNotifier) {
                msg = getMsg();
                if (msg == null) {
                    try {
                        // Waits in 1-second slices so the finished flags are rechecked even
                        // without a notify; returns null when the reader or the log file is
                        // finished, or on interrupt.
                        while (msg == null && !finished
                               && !logFile.isFinished()) {
                            logFile.messageNotifier.wait(1000);
                            msg = getMsg();
                        }
                    }
                    catch( InterruptedException e ) { }
                }
            }
        }
        finally {
            logger.exiting(CLASS, "waitForMessage", msg);
        }

        return msg;
    }
}
