package com.dorvavia.statistics.message.impl;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.statistics.message.LogMsgProvider;
import com.dorvavia.statistics.message.LogMsgStore;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.util.ExtendedProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Stores messages in files. The stored messages are also passed on
 * to all attached consumers, in time order. Log files are rotated
 * according to the configured rotation frequency.
 *
 */
public class LogMsgFileStore implements LogMsgFileStoreMBean, LogMsgStoreInternal, LogMsgStore, LogMsgConsumer
{

	protected static final String CLASS = LogMsgFileStore.class.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);
	
	/**
	 * The max number of messages in the queue
	 */
	int maxQueueSize = 5000;
	
	/**
	 * The real number of messages in the queue. Used
	 * with maxQueueSize to decide whether to add a new message
	 * to the queue.
	 */
	int queueSize = 0;
	
	/**
	 * The number of messages dropped because of a full queue
	 */
	int droppedMessages = 0;
	
	/**
	 * The time of the last full queue warning
	 */
	long lastFullWarning;
	
	/**
	 * The total number of messages received, used for performance stats
	 */
	long messagesReceived;
	
	/**
	 * The total number of messages written to file and passed on to consumers
	 */
	long messagesProcessed;
		
	/**
	 * Should the messages be stored persistently
	 */
	boolean persistent = true;
	
	List<LogMsgConsumer> consumers = new ArrayList<LogMsgConsumer>();
		
	long messageDelay = 1000;	 
	
	/**
	 * The time of the most recent message
	 */
	long lastMessageTime = 0;
			
	/**
	 * The longest time in millisecons a file will be kept before removed
	 */
	long removalLimit = -1;
		
	/**
	 * The thread feeding the consumers
	 */
	Thread feedThread;
		
	/**
	 * The log file archive
	 */
	LogMsgFileArchive archive;
		
	/**
	 * The priority queue for processing messages
	 */
	PriorityQueue<LogMsg> logMessageQueue = 
		new PriorityQueue<LogMsg>(11, new LogMessageTimeComparator());
	
	/**
	 * How frequently the log files should be rotated. If it's set to, for example,
	 * week, new log files will be created every week.
	 */
	TimeResolution rotationFrequency;
	
	/**
	 * The time for the next automatic log rotation.
	 */
	long nextRotation;
	
	MessageFeeder feeder;
	
	Thread feederThread;
				
	/**
	 * Drains logMessageQueue on its own thread. It shares the queue monitor with enqueueMessage
	 * and stop, which notify it.
	 */
	class MessageFeeder implements Runnable
	{	
		/**
		 * Set this to false to terminate the message feed. The feeder
		 * thread will finish handling the current message and shut
		 * itself down.
		 */
		AtomicBoolean keepRunning = new AtomicBoolean(true);
		
		public void run() 
		{
			try {
				while(keepRunning.get())
				{							
					synchronized(logMessageQueue)
					{
						// Rechecked under the lock because stop() sets the flag and notifies while
						// holding this monitor. A stop just before wait() is therefore seen and
						// not missed.
						if(!keepRunning.get()) 
						{
							// Immediately stop running, even if messages are waiting in the queue
							return;
						}
						
						if(logMessageQueue.isEmpty())
						{
							try {
								// The monitor is released while waiting. The continue rechecks the
								// flag and emptiness after a notify, an interrupt or a spurious
								// wakeup.
								logMessageQueue.wait();
							} catch (InterruptedException e) {
								// Not a problem
							}
							continue;
						}
					}									
										
					logger.logp(Level.FINEST, CLASS, "run", "Have messages to feed");

					// Called outside the lock, so enqueueMessage can keep adding while consumers
					// are fed.
					feedMessagesToConsumers();
				}
			} catch(Throwable t) {
				logger.logp(Level.SEVERE, CLASS, "run", t.toString(), t);
			} finally {
				logger.logp(Level.INFO, CLASS, "run", "Shutting down");		
				// Any Throwable ends the feed and clears the flag, so isRunning() reports false
				// after a failure.
				keepRunning.set(false);
			}
		}
		
		public void stop()
		{
			// The flag is set and notify sent under the queue lock, so a waiting feeder wakes and
			// sees false.
			synchronized(logMessageQueue) {
				keepRunning.set(false);
				logMessageQueue.notify();
			}
		}
	}
	
	/**
	 * Order matters here. The previous last file's end time seeds lastMessageTime, so restarted
	 * storage never goes back in time. The new log file exists before the feeder thread starts, so
	 * its writer is a consumer before the first message is fed.
	 */
	public void start() 
	{	
		try {							
			logger.logp(Level.INFO, CLASS, "LogMessageFileStore", "File store started");
			
			// A relative directory is resolved against the application install root.
			if(!logDir.isAbsolute())
			{
				logDir = new File(ApplicationFactory.getApplication().getInstallRoot(), logDir.getPath());
			}
		
			logDir.mkdirs();
			
			logger.logp(Level.INFO, CLASS, "LogMessageFileStore", "Storing to directory ", new Object[] {logDir, new Long(logDir.listFiles().length)});

			logDir.mkdirs();
			
			archive = new LogMsgFileArchive(logDir);        
			archive.setRemoveLimit(removalLimit);			
			
			LogFile oldLog = archive.getLastFile();
			
			if(oldLog!=null)
			{
				if(!oldLog.isFinished())
				{
					// A file left unfinished by an earlier run is closed, so it is not reused as
					// the current file.
					oldLog.finish();
				}

				// Later messages older than this time are restamped to it by checkTime.
				lastMessageTime = oldLog.getEndTime();
				
				logger.logp(Level.FINER, CLASS, "LogMessageFileStore", "Old log file", new Object[] {oldLog, new Long(lastMessageTime)});
			}
			
			// Stopping an earlier feeder keeps two threads from draining the same queue.
			if(feeder!=null)
			{
				feeder.stop();
			}
			
			feeder = new MessageFeeder();	
						
			feederThread = new DorvaviaThread(feeder, "Statistics Message feeder");
			
			if(persistent)
			{
				makeNewLogFile();
			}
			
			acceptingMessages = true;
			
			feederThread.start();
		} catch (IOException e) {
			// start() declares no checked exceptions, so IO failures surface unchecked.
			throw new RuntimeException(e);
		}
	}
		
	/**
	 * 
	 * @param logDir The directory to write the log files to
	 */
	public LogMsgFileStore(
			File logDir, TimeResolution rotationResolution, long removalLimit, 
			int maxQueueSize, boolean persistent)
	{ 
		this.logDir = logDir;
		this.removalLimit = removalLimit;
		this.maxQueueSize = maxQueueSize;
		this.persistent = persistent;
		
		setRotationFrequency(rotationResolution);
		
		nextRotation = 
			rotationFrequency.getNextStartTime(System.currentTimeMillis());		
		
		if(!this.persistent)
		{
			logger.log(Level.CONFIG, "Not storing persistently");
		}				
	}
	
	/**
	 * Creates new log files
	 */
	protected void makeNewLogFile()
	{
		logger.entering(CLASS, "makeNewLogFile", new Object[] {currentFile});
		
		try
		{
			LogFile oldFile = currentFile;
			LogFileWriter oldWriter = writer;
							
			// The new writer becomes a consumer before the old one is removed, so no message falls
			// between the two files.
			try
			{
				currentFile = LogFile.makeNewLogFile(archive);
				writer = currentFile.getWriter();
				
				addConsumer(writer);								
			} catch (IOException e) {
				logger.logp(Level.SEVERE, CLASS, "makeNewLogFile", "Couldn't create new log file, will keep writing to current file", 
						new Object[]	{oldFile});
				
				// On failure the old file and writer are restored. Nulling the locals keeps the
				// old file from being finished below.
				currentFile = oldFile;
				writer = oldWriter;
				oldWriter = null;
				oldFile = null;
			}
			
			if(oldWriter!=null)
			{			
				try {
					removeConsumer(oldWriter);
					oldFile.finish();
				} catch ( IOException e ) {
					logger.logp(Level.SEVERE, CLASS, "makeNewLogFile", "Couldn't close old file properly",
							new Object[] {oldFile});
				}
			}
			
			logger.logp(Level.INFO, CLASS, "makeNewLogFile", "Log file rotated", new Object[] {oldFile, currentFile});
						
		} finally {
			logger.exiting(CLASS, "makeNewLogFile", currentFile);
		}		
	}

	public synchronized void stop()
	{
		// Order: refuse new messages, stop the feeder, drain what it left on this thread, then
		// finish the file. Finishing last lets drained messages reach the writer before it closes.
		acceptingMessages = false;		
		logger.logp(Level.FINE, CLASS, "stop", "Shutting down log message file store");
						
		if(feeder!=null)
		{
			feeder.stop();
			try {
				feederThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
			
		feedMessagesToConsumers();
						
		if(archive!=null)
		{
			archive.stop();
		}
						
		try {							
			if(writer!=null)
			{
				currentFile.finish();					    			
			} 
		} catch (IOException e) {
			logger.logp(Level.SEVERE, CLASS, "quit", "Couldn't clean up log file properly, data may be lost", new Object[] {e});
		}				
	}
	
	boolean acceptingMessages = true;
	
	long messageCounter;
	
	long lastPerformanceTime;
	
	/**
	 * Enqueues a message for storage. It will be stored once all previous
	 * messages in the queue are stored.
	 */
	public void message(LogMsg message)
	{
		enqueueMessage(message);
	}

	public boolean enqueueMessage(LogMsg message) {
		logger.entering(CLASS, "enqueueMessage", new Object[] { message });
		try {
			boolean result = false;
			
			if (acceptingMessages) {
				synchronized (logMessageQueue) {
					messagesReceived++;
					
					// Once full, each new message is dropped and counted. The warning appears at
					// most once per 60000 ms.
					if (queueSize > maxQueueSize) 
					{
						if (lastFullWarning < System.currentTimeMillis() - 60000) {
							lastFullWarning = System.currentTimeMillis();
							
							logger.logp(Level.WARNING, CLASS, "message", "Queue full, dropping messages");
						}
						
						droppedMessages++;
					} else {
						// The dropped count is reported and reset only when there is room again
						// and the last warning is over a minute old.
						if (droppedMessages > 0 && lastFullWarning < System.currentTimeMillis() - 60000) {
							logger.logp(Level.WARNING, CLASS, "message", droppedMessages + " messages were lost due to overfull queue");						
							droppedMessages = 0;
						}
						
						queueSize++;
						logMessageQueue.offer(message);
						result = true;
						
						// Wakes a feeder waiting on an empty queue.
						logMessageQueue.notify();
					}
				}
			}

			return result;
		} finally {
        	logger.exiting(CLASS, "enqueueMessage");
		}
	}
	
	public void store(LogMsg message)
	{
		message(message);
	}

	/**
	 * Empties the message queue, feeding the messages to all consumers.
	 */
	protected LogMsg feedMessagesToConsumers()
	{
     	LogMsg nextMessage = null;
     	
		while(!logMessageQueue.isEmpty())
	     {
	     	synchronized(logMessageQueue)
	     	{
	 			// queueSize is changed under the same lock as the queue so the two stay in step.
	 			nextMessage = logMessageQueue.poll();
	 			queueSize--;
	     	}
	     	
	     	// checkTime may rotate first, so a message past nextRotation is written to the new
	     	// file.
	     	if(checkTime(nextMessage))
	     	{
	     		feedConsumers(nextMessage);
	     	}
	     }
		
		messagesProcessed++;
				
		return nextMessage;
	}
	 
	protected void feedConsumers(LogMsg msg)
	{
		logger.logp(Level.FINEST, CLASS, "feedConsumers", "Feeding message to consumers", new Object[] {msg});
		
		// add/removeConsumer wait on this lock, so a writer swap never happens while a message is
		// half delivered.
		synchronized(consumers)
		{
			for(int consumerIndex = 0; consumerIndex < consumers.size(); consumerIndex++ )
			{
				LogMsgConsumer consumer = consumers.get(consumerIndex);
					
				logger.logp(Level.FINEST, CLASS, "feedConsumers", "Feeding message to consumer",
						new Object[] {msg, consumer});
					
				consumer.message(msg);
			}
						
			messageCounter++;
		}
		
		// The rate is printed at most once per second, only when FINE is enabled. Example: 2500
		// messages over 2000 ms prints 1250.0.
		if(logger.isLoggable(Level.FINE))
		{
			long timeNow = System.currentTimeMillis();
			long timediff = timeNow - lastPerformanceTime;
			
			if(timediff > 1000)
			{
				System.out.println((messageCounter / ((double)timediff/1000)) + " messages/second");
				messageCounter = 0;
				lastPerformanceTime = timeNow;
			}
		}
	}
	
	protected boolean checkTime(LogMsg message)
	{
		logger.entering(CLASS, "checkTime", new Object[] {message, new Long(lastMessageTime), 
													          new Long(nextRotation)});
		
		boolean result = true;
		
		try
		{				
			// Make sure that we always write higher times to the log file, even if 
			// an older message is written to us later. We don't really need to sort
			// them because we've already put them through a priority queue - later
			// timestamps must have come from a later time.
			long messageTime = message.getTime();
			
			// Example: lastMessageTime 1000, message time 900, so the message is stored with time
			// 1000.
			if(messageTime < lastMessageTime) {				
				message.setTime(lastMessageTime);
				messageTime = lastMessageTime;				
			} else {
				lastMessageTime= messageTime;
			}
			
			// Rotation happens only when a message time is strictly after nextRotation.
			if(persistent && message.getTime() > nextRotation)
			{
				rotateLogFile();
			}
		} finally {
			logger.exiting(CLASS, "checkTime", new Boolean(result));
		}
		
		return result;			
	}

	protected void rotateLogFile()	{
		makeNewLogFile();
	
		// Computed from the latest message, not the old nextRotation. After a gap of several
		// periods this means one rotation, not one per missed period.
		nextRotation =
			rotationFrequency.getNextStartTime(
					rotationFrequency.getStartTime(lastMessageTime));
		
		logger.logp(Level.FINE, CLASS, "rotateLogFile", "Rotating log file");
	}
		
	/**
	 * Returns all messages newer than the most recent message time.
	 */
	public synchronized LogMsgProvider getMessages()
	{
		logger.entering(CLASS, "getMessages");
		
		LogMsgProvider provider = null;
		
		try {
			// The +1 excludes the message at lastMessageTime, as selectMessages is inclusive.
			// Returns null on IOException.
			provider = selectMessages(lastMessageTime + 1, Long.MAX_VALUE);
		} catch(IOException e) {
			logger.logp(Level.WARNING, CLASS, "getMessages", "Got IO exception selection messages, returning a null provider",
					e);
		} finally {
			logger.exiting(CLASS, "getMessages", provider);
		}
		
		return provider;
	}	

	public void addConsumer( LogMsgConsumer consumer )
	{
		synchronized(consumers)
		{
			consumers.add(consumer);
		}
	}
	
	public void removeConsumer( LogMsgConsumer consumer )
	{
		synchronized(consumers)
		{
			consumers.remove(consumer);
		}		
	}
	
	/**
	 * A null from the archive means the time lies in the file still being written.
	 */
	LogFile getFileOrCurrentFile(LogFile file)
	{
		LogFile result = null;
		
		if(file==null)
		{
			result = currentFile;
		} else {
			result = file;
		}
		
		return result;
	}
	
	synchronized LogFile getFile(long time)
	{
		logger.entering(CLASS, "getFile", new Object[] {new Long(time)});
		
		LogFile result = null;
		
		try {
			result = archive.findSingleFile(time);
			
			result = getFileOrCurrentFile(result);
		} finally {
			logger.exiting(CLASS, "getFile", result);
		}
		
		return result;
	}
	
	/**
	 * Returns the next file, based on the time of the current one.
	 */
	synchronized LogFile nextFile(long time)
	{
		LogFile result = null;
		
		// Times past the latest message have no following file; null ends the walk.
		if(time > lastMessageTime)
		{
			return null;
		}
		
		LogFile archiveFile = archive.findNextFile(time);
		
		result = getFileOrCurrentFile(archiveFile);
				
		return result;
	}	
	
	/**
	 * Creates an iterator which iterates all messages stored with a time stamp
	 * between start and end, inclusively.
	 */
	public synchronized LogMsgProvider selectMessages(long start, long end) throws IOException
	{		
		logger.entering(CLASS, "selectMessages", new Object[] {new Long(start), new Long(end)});
				
		LogMsgProvider provider = null;
		
		try {
			logger.logp(Level.FINER, CLASS, "selectMessages", "Latest message time " + lastMessageTime);

			provider = new ArchiveFileMessageProvider(
					start, end, archive);  
		} finally {
			logger.exiting(CLASS, "selectMessages", provider);
		}
		
		return provider;
	}
	
	/**
	 * The longest time in millisecons a file will be kept before removed
	 */
	public void setRemovalAgeLimit(long limit)
	{
		removalLimit = limit;
	}
	
	public void setArchivalAgeLimit(long l)
	{
	    // ignored
	}
	
	public synchronized void setRotationFrequency(
			TimeResolution timeResolution)
	{
		rotationFrequency = timeResolution;
		
		// Before any message lastMessageTime is 0, so the current time is used.
		long nextRotationEarliest = 
			lastMessageTime > 0 ?
					lastMessageTime :
						System.currentTimeMillis();
						
		nextRotation =
			rotationFrequency.getNextStartTime(
					rotationFrequency.getStartTime(nextRotationEarliest));
				
		logger.logp(Level.FINE, CLASS, "setRotationFrequency", "Set rotation frequency",
				new Object[] {timeResolution, new Long(nextRotation), new Long(nextRotationEarliest)});
	}
	
	private LogFileWriter writer;
	private File logDir;
	private LogFile currentFile;
			
	ExtendedProperties config;

	public File getLogDir()
	{
		return logDir;
	}

	/**
	 * @return the next set time for rotating log files.
	 */
	public long getNextRotationTime()
	{
		return nextRotation;
	}
	
	public LogMsgFileArchive getArchive()
	{
		return archive;
	}
	
    public int getMaxQueueSize()
    {
        return maxQueueSize;
    }
    
    public void setMaxQueueSize(int size)
    {
        this.maxQueueSize = size;
    }
    
    public long getNumberOfMessagesReceived()
    {
        return messagesReceived;
    }
    
    public long getNumberOfMessagesProcessed()
    {
        return messagesProcessed;
    }
    
    public int getQueueSize()
    {
        return queueSize;
    }
    
    public long getNumberOfMessagesDropped()
    {
        return droppedMessages;
    }
    
    public boolean isRunning()
    {
    	// True only while the feeder loop runs and stop() has not been called.
    	return feeder.keepRunning.get() &&
    		acceptingMessages;
    }
}
