/*
 * Maintains a directory of log files kept in order by start time and answers time-range lookups
 * over them. The constructor creates the directory if needed and loads every file whose name
 * starts with "log.". addFile drops finished empty files and, when a removal limit is set, deletes
 * files that ended too long before the new file started. The find methods walk the sorted set to
 * choose files for a time range. waitForMessage polls until the newest file holds a message at or
 * after a given time, or until told to stop. All access to the file set is synchronized on this
 * instance.
 */
package com.dorvavia.statistics.message.impl;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogMsgFileArchive
{    
    protected static final String CLASS =
        LogMsgFileArchive.class.getName();
    protected static final Logger logger =
        Logger.getLogger(CLASS);

    public interface Callback
    {

        /**
         * Checked while waiting. If this method returns false,
         * waitForMessage will stop.
         */
        public boolean stillWaiting();
    }
    
    long removalLimit = -1L;
    
    File basedir;
    
    volatile boolean keepWaiting = true;

    public LogMsgFileArchive(File directory) throws IOException {
        logger.entering(CLASS, "LogMessageFileArchive", 
                        new Object [] { directory });

        try{
            basedir = directory;
            
            // Fails only if the directory is missing and cannot be created. An existing directory
            // is used as it is.
            if (!basedir.exists() && !basedir.mkdirs()) {
                throw new FileNotFoundException ("Couldn't find or create "+ basedir);
            }


            File[] list = directory.listFiles(new FileFilter () {
                    public boolean accept(File file)
                    {
                        return file.getName().startsWith("log.");
                    }
                });
    
            // listFiles returns null on an I/O error or if the path is not a directory, so loading
            // is skipped then.
            if(list != null) {
                for(int i = 0; i < list.length; i++) {
                    logger.logp(Level.FINE, CLASS, "LogMessageFileArchive", 
                                "Adding file to archive", 
                                new Object [] { list[i] });
                    // A file that cannot be opened is logged and skipped, so one bad file does not
                    // stop the archive from loading.
                    try {
                        addFile(new LogFile(list[i]));
                    }                
                    catch (IOException e) {
                        logger.logp(Level.WARNING, CLASS, 
                                    "LogMessageFileArchive", 
                                    "Couldn't open log file " + list[i], e);
                    }
                }
            }
        } finally {
            logger.exiting(CLASS, "LogMessageFileArchive");
        }
    }

    /*
     * Files sorted by increasing start time, then by file name.
     */
    private SortedSet<LogFile> files = 
        new TreeSet<LogFile>(new Comparator<LogFile>() {
                // Instance field initializers run before the constructor body, so this set exists
                // before the constructor calls addFile even though it is declared below it. Two
                // files with equal start time and equal name compare as 0, and the TreeSet keeps
                // only the first.
                public int compare(LogFile file1, LogFile file2) {
                    if(file1.getStartTime() < file2.getStartTime()) {
                        return -1;
                    }
                    if(file1.getStartTime() > file2.getStartTime()) {
                        return 1;
                    }
                    
                    return file1.getFile().getName().compareTo(file2.getFile().getName());
                }
            });

    public synchronized void addFile(LogFile file) {
        logger.entering(CLASS, "addFile", new Object [] { file });
        
        try{
            // The empty file is deleted from disk and never added to the set.
            if(file.isFinished() && file.isEmpty()) {
                // finished empty files are discarded
                file.getFile().delete();
            } else {
                files.add(file);
            }
            
            if(removalLimit > -1L) {
                // The cutoff is taken from the new file's start time. For example, a limit of
                // 3,600,000 and a start time of 10,000,000 remove files that ended before
                // 6,400,000.
                removeOldFiles(file.getStartTime() - removalLimit);
            }
        }
        finally{
            logger.exiting(CLASS, "addFile", new Integer(files.size()));
        }
    }

    protected synchronized void removeOldFiles(long removalLimit) {
        logger.entering(CLASS, "removeOldFiles", new Object [] { 
            new Long(removalLimit) });

        try{
            Iterator<LogFile> filesToRemove = findFilesOlderThan(removalLimit);
            
            while(filesToRemove.hasNext()) {
                LogFile file = filesToRemove.next();
                try {
                    logger.logp(Level.INFO, CLASS, "removeOldFiles",
                                "Removing too-old file", new Object [] { file});
                    delete(file);
                }
                catch(IOException e) {
                    logger.logp(Level.WARNING, CLASS, "removeOldFiles", 
                                "Couldn't remove old file", 
                                new Object [] { file, e });
                }
            }
        }
        finally{
            logger.exiting(CLASS, "removeOldFiles");
        }
    }

    public synchronized Iterator<LogFile> findFilesOlderThan(long timestamp) {
        Iterator<LogFile> fileIter = files.iterator();
        LinkedList<LogFile> list = new LinkedList<LogFile>();
        
        while(fileIter.hasNext()) {
            LogFile file = fileIter.next();
            
            // A file whose end time is not positive stops the scan, as does the first file that
            // ended at or after the timestamp. Files after it are not checked even if they ended
            // earlier.
            if ( (file.getEndTime() > 0) && (file.getEndTime() < timestamp)) {                
                list.add(file);
            }
            else {
                /* stop at the first file that doesn't match */

                break;
            }
        }
        // Returns an iterator over a separate list rather than the set itself, so removeOldFiles
        // can delete from the set while iterating.
        return list.iterator();
    }
    
    
    
    /**
     * Finds the log files ranging from the given starting time, up to the
     * latest recorded message.
     * 
     * @param timestamp Starting time of wanted log messages.
     * @return Log files
     */
    public synchronized Iterator<LogFile> findFiles(long timestamp) {
        return findFiles(timestamp, Long.MAX_VALUE);
    }
    
    public synchronized Iterator<LogFile> findFiles(long start, long end) {
        logger.entering(CLASS, "findFiles", 
                        new Object [] { 
                            new Long(start), new Long(end) });
        
        Iterator<LogFile> result = Collections.<LogFile>emptySet().iterator();
        
        try{
            Iterator<LogFile> fileIter = files.iterator();
            //find first file which has some messages newer than timestamp
            LogFile file = null;
            
            while(fileIter.hasNext()) { 
                file = fileIter.next();
                logger.logp(Level.FINEST, CLASS, "findFiles", 
                            "Checking file", new Object [] { file });
                // The first file whose last message is at or after start is always included, even
                // if it begins after end.
                if(file.getLastMessageTime() >= start) {
                    logger.logp(Level.FINEST, CLASS, "findFiles", 
                                "File matches");
                    break;
                }
                file = null;
            }
            
            if(file != null) {
                List<LogFile> matches = new LinkedList<LogFile>();
                matches.add(file);
                while(fileIter.hasNext()) {
                    file = fileIter.next();
                    // Stops at the first later file that begins after end. For example, with
                    // start=50 and end=100, the files included run from the first one whose last
                    // message time is at least 50 up to the last one starting at or before 100.
                    if(file.getStartTime() > end) {
                        break;
                    }
                    matches.add(file);
                }
                result = matches.iterator();
            }
            return result;
        }
        finally{
            logger.exiting(CLASS, "findFiles", 
                           result);
        }
    }
    
    public synchronized void delete(LogFile file) throws IOException 
    {
        if(!files.contains(file)) {
            throw new FileNotFoundException("The log file " + file + 
                    " is unknown");
        }
        // The file is removed from the set only after its own delete succeeds, so a failure leaves
        // it tracked.
        file.delete();
        files.remove(file);
    }
    
    public synchronized LogFile findSingleFile(long timestamp) {
        logger.entering(CLASS, "findSingleFile", 
                new Object [] { new Long(timestamp) });
        
        LogFile result = null;

        try{
            Iterator<LogFile> file = findFiles(timestamp);
            
            if(file.hasNext()) {
                result = file.next();
            }
        }
        finally{
            logger.exiting(CLASS, "findSingleFile", 
                    result);
        }

        return result;
    }

    /**
     * Finds the file holding the timestamp, then searches again from one millisecond after its
     * end. Each of the two lookups takes the lock separately.
     */
    public LogFile findNextFile(long timestamp)
    {
        LogFile file = findSingleFile(timestamp);
        if(file == null) {
            return null;
        }
        
        timestamp = file.getEndTime() + 1;
        file = findSingleFile(timestamp);
        return file;
    }
    
    public synchronized LogFile getLastFile() {
        LogFile last = null;
        
        if(files.size() > 0) {
            // The last file in the set is the one with the latest start time, with ties broken by
            // name.
            last = files.last();
        }
                
        return last;
    }
    
    public synchronized File getNewLogFile() throws IOException {
        long currentTime = System.currentTimeMillis();
        
        File file = new File(basedir, "log." + currentTime);
        
        // createNewFile is atomic and returns false if the name exists, so the millisecond suffix
        // goes up until an unused name is created. The new empty file is not added to the set
        // here.
        while(!file.createNewFile()) {            
            file = new File(basedir, "log." + ++currentTime);
        }
        return file;
    }
    
    
    public synchronized int size() {
        return files.size();
    }
    
    public synchronized void waitForMessage(long time, Callback callback)
        throws InterruptedException {
        logger.entering(CLASS, "waitForMessage", 
                        new Object [] { new Long(time) });
        
        try{
            // wait releases the monitor while waiting, and the one-second timeout makes the loop
            // recheck its conditions at least once a second. The loop ends when the time has been
            // seen, stop has been called, or the callback returns false.
            while(! seen(time) && keepWaiting && callback.stillWaiting()) {
                wait(1000);
            }
            
            // Only stop causes the exception. A callback that ends the wait returns normally even
            // if the time was never seen.
            if (!keepWaiting) {
                logger.logp(Level.FINE, CLASS, "waitForMessage", 
                            "Told to stop waiting, interrupting caller");
                throw new InterruptedException("Wait for message was interrupted");
            }
            
        }
        finally{
            logger.exiting(CLASS, "waitForMessage");
        }
    }
    
    public synchronized boolean seen(long time) {
        boolean result = false;
        LogFile file = getLastFile();
        
        // Only the file with the latest start time is checked, not the whole set.
        if((file != null) && (file.getLastMessageTime() >= time)) {
            result = true;
        }
        return result;
    }
    
    public void setRemoveLimit(long limit)
    {
        // The default of -1 turns removal off. A new limit takes effect on the next addFile.
        removalLimit = limit;
    }
    
    public void stop() {
        // keepWaiting is volatile and never set back to true, so after this every waiting and
        // later waitForMessage call throws InterruptedException.
        keepWaiting = false;
    }
}
