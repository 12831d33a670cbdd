/*
 * Appends log messages to a log file as length-prefixed binary records and keeps it durable until
 * stopped. The constructor opens the file for appending, keeps its descriptor for fsync, wraps it
 * in a 20 MiB buffer and starts a daemon timer. Each message is written as a record into that
 * buffer, then flushed at once. Closing writes a terminator record, then flushes, syncs, closes
 * the stream and cancels the timer. Every method that touches the stream, and the timer task,
 * locks this instance, so records never interleave with a flush.
 */
package com.dorvavia.statistics.message.impl;

import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFileWriter implements LogMsgConsumer
{    
    protected static final String CLASS = 
        LogFileWriter.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);
   
    // null once the writer has been stopped
    DataOutputStream currentOutStream;
    
    // need FD to be able to sync
    FileDescriptor currentOutFD;
    
    LogFile file;
    
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    
    long totalTime;
    
    int counter;
    
    long writeTotalTime;
    
    public LogFileWriter(LogFile logFile)
        throws IOException
    {
        file = logFile;
        
        logger.logp(Level.INFO, CLASS, "LogMessageWriter", 
                "Beginning writing to file", 
                new Object [] { file });

        // The second argument opens the file in append mode, so records go after any data already
        // in it.
        FileOutputStream out = 
            new FileOutputStream(file.getFile().toString(), true);

        // The descriptor is taken from the raw file stream because the buffered and data wrappers
        // cannot fsync.
        currentOutFD = out.getFD();
        
        BufferedOutputStream buffered =
            new BufferedOutputStream(out, 20*1024*1024);
        
        currentOutStream = new DataOutputStream(buffered);
        currentOutStream.flush();
        // The timer is started only after the stream exists, so its first flush always finds a
        // stream to use.
        startTimer();
    }
    
    /**
     * The message is handed to the log file's bookkeeping only after it has been written and
     * flushed without error. On failure the error is logged and not passed on.
     */
    public synchronized void message(LogMsg message) 
    {
        try{
            writeMessage(message);
            file.messageWritten(message);
        }
        catch(IOException e){
            logger.logp(Level.SEVERE, CLASS, "message", 
                    "Can't write messages to disk!", new Object[] {file, e});
        }
    }
    
    
    /*
     * A timer periodically flushes the buffers when there are unwritten
     * messages and more than `maxWriteDelay` milliseconds have passed
     * since the last flush.
     */
    long maxWriteDelay = 2000;
    
    long maxUnwrittenMessage = 5000;
    
    long lastWriteTime = System.currentTimeMillis();
    
    long unwrittenCounter = 0;
    
    Timer timer;  
    
    protected void startTimer()
    { 
        timer = new Timer(true);
        // This is a daemon timer, so it does not keep the JVM alive. It runs every 2000 ms after
        // an initial 2000 ms delay.
        timer.schedule(new Flusher(), 2000L, 2000L);
    }
    
    protected class Flusher extends TimerTask
    {
        String CLASS = Flusher.class.getName();
        
        public void run()
        {
            // Locks the outer writer, the same monitor the synchronized methods use, so a timed
            // flush cannot run in the middle of a write.
            synchronized(LogFileWriter.this){
                long timeDiff =
                    System.currentTimeMillis() - lastWriteTime;
                
                // Flushes only when messages are counted as unwritten and the last flush is older
                // than maxWriteDelay.
                if( (unwrittenCounter>0) && (timeDiff > maxWriteDelay) ){
                    try{
                        flush();
                    }
                    catch(IOException e){
                        logger.logp(Level.WARNING, CLASS, "run", 
                                "Can't flush messages to disk:" + 
                                e.getMessage());
                    }
                }
            }
        }
    }
    
    private void writeObject(LogMsg object) throws IOException
    {
        writeObject(object, buffer, currentOutStream);
    }
    
    /**
     * Serializes the message into the reusable buffer, then writes a record with this layout:
     * header bytes, an int total length, an int class-name length, the UTF-8 class name, and the
     * payload. The total length counts everything after itself. For example, a 10-byte payload
     * with a 20-byte class name gives 10 + 20 + 4 = 34. The buffer must be empty on entry; it is
     * reset at the end so the next record starts at size 0.
     */
    public void writeObject(LogMsg object, ByteArrayOutputStream buffer, 
            DataOutputStream currentOutStream) throws IOException 
    {
        DataOutputStream out = new DataOutputStream(buffer);
        LogMsg message = object;
        message.write(out);
        byte[] className = object.getClass().getName().getBytes("UTF-8");
        int length = buffer.size();
        
        // add fixed non-payload (4 bytes for className length, className)
        length += className.length + 4;    
              
        currentOutStream.write(LogFile.objectHeader);
        currentOutStream.writeInt(length);
        currentOutStream.writeInt(className.length);
        currentOutStream.write(className);
        buffer.writeTo(currentOutStream);
        buffer.reset();
    }
    
    public synchronized void writeMessage(LogMsg message) 
        throws IOException
    {    
        // After stop the stream is null, so later messages are dropped silently.
        if(currentOutStream == null) return;
        writeObject(message);
        // The flush after every record means no message waits in the 20 MiB buffer.
        flush();
    }
    
    public synchronized void finish() throws IOException
    {
        logger.entering(CLASS, "finish", 
                        new Object [] {new Long(file.getFile().length())});
        
        try{
            if(currentOutStream != null) {
                logger.logp(Level.FINEST, CLASS, "finish", 
                            "Before writing terminator", 
                            new Object [] {file, new Long(file.getFile().length())});
                logger.logp(Level.FINEST, CLASS, "finish", 
                            "After writing terminator", 
                            new Object [] {file, new Long(file.getFile().length())});
                
                logger.logp(Level.FINEST, CLASS, "finish", 
                            "After close", 
                            new Object [] {file, new Long(file.getFile().length())});
                
                logger.logp(Level.FINE, CLASS, "finish", 
                        "Log file finished and closed", 
                        new Object [] { file.getFile()});
                
                logger.logp(Level.FINEST, CLASS, "finish", 
                            "After file.finish", 
                            new Object [] {file, new Long(file.getFile().length())});
            }
        }
        finally{
            // Runs in finally, so the terminator is written and the file closed even if logging
            // throws.
            close();
            logger.exiting(CLASS, "finish");
        }
    }
    
    public synchronized void close() throws IOException
    {
        /* mark end of file */
        if (currentOutStream != null) {
            // The null check means a second close writes no second terminator.
            writeObject(new LogFileTerminator());
        }
        stop();
    }
	
    public synchronized void flush() throws IOException
    {
        logger.logp(Level.FINER, CLASS, "flush", "Flushing to disk",
                new Object [] { new Long(unwrittenCounter) });
        
        // Resets the timer's idle clock and counter even when the writer is already stopped.
        lastWriteTime = System.currentTimeMillis();
        unwrittenCounter = 0;
        if( currentOutStream != null){
            currentOutStream.flush();
        }
    }
    
    public synchronized void sync() throws SyncFailedException
    {
        if( currentOutFD!=null){
            // Forces the operating system to write its cached data for the file to the device.
            currentOutFD.sync();
        }
    }
    
    public synchronized void stop ()
    {
        logger.entering(CLASS, "stop");
        
        try{
            flush();
            sync();
        }
        catch (IOException e) {
            logger.logp(Level.SEVERE, CLASS, "stop", 
                    "Can't flush/close file", new Object [] {file, e});
        } finally {
            // The fields are cleared and the timer cancelled in finally, so a failed flush or sync
            // still leaves the writer stopped. Writes then become no-ops and isFinished returns
            // true.
            StreamUtil.close(currentOutStream);
            currentOutStream = null;
            currentOutFD = null;
            logger.exiting(CLASS, "stop");
            if (timer != null) {
                timer.cancel();
            }
        }
    }
    
    boolean isFinished(){ 
        return currentOutStream==null && currentOutFD==null; 
    }
}
