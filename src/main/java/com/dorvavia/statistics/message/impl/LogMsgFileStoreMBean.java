package com.dorvavia.statistics.message.impl;

/**
 * 
 * MBean Interface for LogMessageFileStore
 * 
 *
 */
public interface LogMsgFileStoreMBean 
{	

	/**
	 * @return Total number of messages received
	 */
	long getNumberOfMessagesReceived();
	
	/**
	 * @return Total number of messages processed
	 */
	long getNumberOfMessagesProcessed();
	
	/**
	 * @return Max number of messages allowed in the queue
	 */
	int getMaxQueueSize();
	
	/**
	 * Set the max number of messages allowed in the queue
	 */
	void setMaxQueueSize(int size);
	
	/**
	 * @return The current number of messages in the queue
	 */
	int getQueueSize();
	
	/**
	 * Returns the number of messages that has been dropped due to the queue being full.
	 */
	public long getNumberOfMessagesDropped();
	
    /**
     * Reports whether the store still feeds and accepts messages.
     */
    public boolean isRunning();

    /**
     * LogMsgFileStore implements these without checked exceptions.
     */
    void start() throws Exception;
    
    void stop() throws Exception;
}
