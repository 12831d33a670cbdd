/*
 * Replays messages from another provider at a paced rate, so the gaps between their timestamps
 * pass in real time, scaled by timeFactor. The constructor reads the first message ahead of time.
 * Each getMsg call reads the following message, moves the target send time on by the scaled gap,
 * and waits until that time before it returns the held message. stop can cut such a wait short.
 */
package com.dorvavia.statistics.message.impl;

import com.dorvavia.statistics.message.LogMsgProvider;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.util.logging.Logger;

/**
 * A simple message provider that simulates the time stamps on a real message provider.
 */
public class LogMsgTimeWarp implements LogMsgProvider 
{

	protected static final String CLASS = LogMsgTimeWarp.class.getName();

	protected static Logger logger = Logger.getLogger(CLASS);

	LogMsgProvider provider;
	
	int counter = 0;

	double timeFactor;
	
	LogMsg nextMessage;	
	
	long lastMessageTime;
	
	long timeOffset;
	
	long lastSendTime;
	
	long lastCheckpointTime;
	
	int count = 0;
	
	long nextSendTime;
	
	public LogMsgTimeWarp(LogMsgProvider provider)
	{
		this.provider = provider;
		
		// Holds one message back so that getMsg can measure the gap from it to the next one.
		nextMessage = provider.getMsg();
		lastMessageTime = nextMessage.getTime();
		timeOffset = System.currentTimeMillis() - lastMessageTime;
		lastSendTime = System.currentTimeMillis();
		lastCheckpointTime = System.currentTimeMillis();
		
		count = 0;
		nextSendTime = System.currentTimeMillis();
	}
	
	public void setFactor(double factor)
	{
		timeFactor = factor;
	}
	
	public LogMsg getMsg()
	{	
		long currentTime = System.currentTimeMillis();
		
		LogMsg msg = nextMessage;
		
		nextMessage = provider.getMsg();
		
		if (nextMessage == null) 
		{
		    System.out.println("Done");
		    return null;
		}
		
		// A long divided by a double, truncated back to long by the compound assignment;
		// timestamps 10000 and 12000 with a factor of 2 move nextSendTime forward by 1000 ms.
		nextSendTime += 
			(nextMessage.getTime() - lastMessageTime) / timeFactor;
		
		lastMessageTime = nextMessage.getTime();
				
		if (nextSendTime - currentTime > 0) 
		{
			try 
			{
			    synchronized (this)
			    {
			        wait(nextSendTime - currentTime);
			    }
			} catch (InterruptedException e) {				
				// No problem
			} 
		}
		
		counter++;
		
		if (counter % 1000 == 0) 
		{
		    System.err.println(counter);
		}
			
		return msg;
	}
	
	public boolean moreMessages()
	{
		return true;
	}
	
	public void stop()
	{
		provider.stop();
		// Wakes a getMsg call waiting on this object, so it returns without serving the rest of
		// its delay.
		synchronized(this)
		{
		    notify();
		}
	}
}
