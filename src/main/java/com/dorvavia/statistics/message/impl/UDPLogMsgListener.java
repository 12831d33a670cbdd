/*
 * Receives UDP datagrams on a configured port on its own thread, turns each one into a LogMsg by
 * Java deserialization and hands it to the consumer given to setConsumer. start binds the socket,
 * raises the running flag and starts the thread that executes run. That thread blocks on this
 * object's monitor until a consumer arrives, then loops on a blocking receive. stop lowers the
 * flag, closes the socket to break the receive and interrupts the thread. The packet and its
 * buffer are reused for every datagram and are touched only by the receiving thread.
 */
package com.dorvavia.statistics.message.impl;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.statistics.message.LogMsgListener;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic UDP based listener loop that receives UDP packets using DatagramSocket.receive,
 * which can be canceled using DatagramSocket.close.
 */
public class UDPLogMsgListener implements Runnable, LogMsgListener, UDPLogMsgListenerMBean
{
	protected final static String CLASS = UDPLogMsgListener.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);

	protected DatagramSocket socket;
	private int port;
	protected DatagramPacket packet;
	protected byte[] buffer;
	protected AtomicBoolean running;
	/**
	 * Stays false until setConsumer, which also notifies the thread waiting in run; packets are
	 * processed only once it is true.
	 */
	protected boolean active = false;
	LogMsgConsumer consumer;
	Thread myThread;
	public UDPLogMsgListener (int port)
	{
		this.port = port;
	    // 65536 bytes holds the largest UDP payload, so the buffer never cuts a datagram short.
	    buffer = new byte[65536];
		packet = new DatagramPacket (buffer, buffer.length);
		running = new AtomicBoolean(false);
	}
	public int getPort () { return port; }
	@Override
	public synchronized void setConsumer (LogMsgConsumer c)
	{
		consumer = c;
		active = true;
		notify();
	}
	@Override
	public void run ()
	{
		try
		{
			logger.logp(Level.INFO,"UDPLogMsgListener","run","Starting up");

			while (running.get ())
			{
				synchronized (this)
				{
					// A loop rather than a single wait, so a wake-up that finds no consumer set
					// goes back to waiting.
					while (!active)
					{
						logger.logp(Level.INFO,"UDPLogMsgListener","run","Waiting for consumer");
						try
						{
							wait ();
						}
						catch (InterruptedException e)
						{ }
						logger.logp(Level.INFO,"UDPLogMsgListener","run","Waking",new Object[] {active ? "active" : "inactive",running.get() ? "running" : "stopping"});
					}
				}
				// receive shrinks the packet's length to the last datagram's size, so it is reset
				// to the full buffer each time; otherwise a later, longer datagram would be
				// truncated.
				packet.setLength(buffer.length);
				try
				{
					if (logger.isLoggable(Level.FINEST))logger.logp(Level.FINEST,CLASS,"run","Waiting for message");
					socket.receive (packet);
					int length = packet.getLength ();
					if (logger.isLoggable(Level.FINEST))logger.logp(Level.FINEST,CLASS,"run","Received message", new Object[] { new Integer (length)});
				}
				catch (SocketException e)
				{
					// Closing the socket in stop makes the blocked receive throw. With running
					// already false this is the normal shutdown path, and the while test then ends
					// the loop; during normal running the failure is logged and the next packet is
					// awaited.
					synchronized (this)
					{
						if (running.get())
						{
							logger.logp(Level.WARNING,CLASS,"run","Error receiving packet",new Object[] { e });
						}
						else
						{
							// ignore exceptions if we are shutting down
							continue;
						}
						continue;
					}
				}
				catch (Exception e)
				{
					logger.logp(Level.WARNING,CLASS,"run","Error receiving packet",new Object[] { e });
					continue;
				}
	
				// stop may land while a datagram is being received, so the flag is checked again;
				// that packet is then dropped and the loop ends.
				synchronized (this)
				{
					if (!running.get())
					{    // This listener is shutting down
						break;
					}
				}
				if (active)
				{
					// getData returns the whole buffer; the object stream reads one object from
					// its start and ignores leftover bytes from earlier, longer datagrams.
					ByteArrayInputStream bytes = new ByteArrayInputStream (packet.getData ());
					try
					{
						// LogMsgInputStream refuses classes outside the java.lang, java.util and
						// com.dorvavia packages; that refusal, a failed cast or an exception from
						// the consumer is logged, and only this packet is dropped.
						ObjectInputStream input = new LogMsgBase.LogMsgInputStream (bytes);
						LogMsg msg = (LogMsg) input.readObject ();
						consumer.message (msg);
					}
					catch (Exception e)
					{
						logger.logp(Level.WARNING,CLASS,"run","Unreadable log message",e);
					}
				}
			}
		
			
		}
		catch (Throwable t)
		{
			logger.logp(Level.SEVERE,"UDPLogMsgListener","run",t.toString(),t);
		}
		finally
		{
			logger.logp(Level.INFO,"UDPLogMsgListener","run","Shutting down");
			// Clears the flag however run ends, so isRunning reports false after an unexpected
			// error too.
			running.set(false);
		}
	}
	@Override
	public synchronized void stop () {
		// Does nothing unless the listener is running, so a second call has no effect.
		synchronized (this)
		{
			if (running.get())
			{
				running.set(false);
				socket.close ();
				if (myThread != null)
				{
					myThread.interrupt ();
				}
			}
		}
	}
	@Override
	public synchronized void start () throws IOException
	{
		// If the port cannot be bound, the SocketException (an IOException) leaves running
		// unchanged and no thread starts.
		socket = new DatagramSocket (port);
		logger.logp(Level.CONFIG,CLASS,"UDPLogMessageListener",
					"Started UDP log message listener",
					new Object[] {socket.getLocalAddress(), new Integer(socket.getLocalPort()) } );
		// Set before the thread starts, so the first loop test in run sees true.
		running.set(true);
		myThread = new DorvaviaThread (this,"Statistics UDPLogMessageListener");
		myThread.start ();
		 logger.logp(Level.FINER,CLASS,"UDPLogMessageListener","Thread started");
	}
	@Override
	public boolean isRunning() {
		// Short-circuit evaluation keeps myThread, which is null before start, from being read
		// while running is false.
		return running.get() && myThread.isAlive();
	}
}
