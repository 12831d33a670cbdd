package com.dorvavia.statistics.server.impl;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.message.MessageServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A server socket that handles the requests for collecting statistics from the thin client.
 */
public class ThinClientServerSocket implements Runnable, ThinClientServerSocketMBean {
	/** The class name. */
	protected static final String CLASS = ThinClientServerSocket.class.getName();
	/** The logger. */
	protected static final Logger logger = Logger.getLogger(CLASS);	
	/** The host name. */
	String host;
	/** The port to listen to. */
	int port;
	/** The Manager where to pick up new statistics. */
	Manager manager;
	/** The message server passed on to the request handling. */
	MessageServer messageServer;
	/** The actual socket. */
	ServerSocket socket;
	/** The actual server thread. */
	Thread serverThread;
	/** The object handling parsing of the input and formatting of the 
	 * output. */
	ThinClientServerImpl thinAdapter;
	/** True while running. */
	AtomicBoolean running;
	
	public ThinClientServerSocket(String host, int port, Manager manager, MessageServer messageServer) throws IOException {
		this.host = host;
		this.port = port;
		this.manager = manager;
		this.messageServer = messageServer;
		// Binding happens here, so a port already in use fails construction with an IOException
		// before any listening thread exists.
		socket = openSocket();
		thinAdapter = 
			(ThinClientServerImpl)ThinClientServerImpl.getThinClientServer();		
		running = new AtomicBoolean();
		// The constructor starts listening at once; callers need not call start().
		start();
	}

	/** Opens a server socket on the configured port, bound to the configured host if one is set. */
	private ServerSocket openSocket() throws IOException {
		InetAddress address = (host == null || host.length() == 0) ? null : InetAddress.getByName(host);
		return new ServerSocket(port, 0, address);
	}

	/** 
	 * Starts a new thread listening for connections, unless already running.
	 */
	public synchronized void start() {
		if (running.get()) {
			return;
		}
		if (socket == null) {
			try {
				socket = openSocket();
			} catch (IOException e) {
				logger.logp(Level.SEVERE, CLASS, "start", "Could not open socket " + e, e);
				return;
			}
		}
		// The flag is set before the thread starts so the accept loop in run() sees it as true on
		// its first check.
		running.set(true);
		serverThread = new DorvaviaThread(this, "Thin Client Server");
		serverThread.start();
	}

	/** 
	 * Stops the server socket and the listening thread, if running.
	 */
	public synchronized void stop() {
		if (!running.get()) {
			return;
		}
		// The flag is cleared before the socket is closed, so the accept() that fails on the
		// closed socket ends the loop instead of being retried.
		running.set(false);
		if (socket != null) {
			try { 
				socket.close();
			} catch (IOException e) { 
				logger.logp(Level.SEVERE, CLASS, "stop", "Could not close socket " + e, e); 
			}
			socket = null;
		}
	}
	
	/**
	 * Returns true if and only if running, the server thread is alive,
	 * the socket is open and a manager is set.
	 */
	public boolean isRunning() {
		return running.get() && serverThread.isAlive() && 
				!socket.isClosed() && manager != null;
	}

	public void run() {
		try {
			logger.logp(Level.INFO, CLASS, "run", "Listening for connections");			
			while (running.get()) {
				final Socket input;
				synchronized (socket) {
					try {
						input = socket.accept();
						logger.logp(Level.FINE, CLASS, "run", "Got connection", 
								new Object[] { input.getRemoteSocketAddress() });
					} catch (IOException e) {
						// Accept failures are skipped; the loop condition is then checked again,
						// which is how a stop() during accept() ends the thread.
						continue;
					}
				}
				// Each connection gets its own thread, so a slow client does not hold up further
				// accepts.
				Thread t = new DorvaviaThread(new Runnable() {
					public void run() {
						handleRequest(input);
					}
				}, "ThinClient request handler");
				t.start();								
			}
		} catch (Throwable e) {
			// Any other throwable ends the loop, so the socket is closed here.
			try { socket.close(); } catch (IOException e2) { }
			logger.logp(Level.SEVERE, CLASS, "run", e.toString(), e);
		} finally {
			logger.logp(Level.INFO, CLASS, "run", "Shutting down");
			// After the thread ends, isRunning() reports false and start() is no longer refused.
			running.set(false);
		}
	}

	/**
	 * Handles one request.
	 */
	public void handleRequest(Socket input) {
		DataInputStream in = null;
		DataOutputStream out = null;
		try {
			in = new DataInputStream(input.getInputStream());
			out = new DataOutputStream(input.getOutputStream());
			thinAdapter.service(in, out, manager, messageServer);
		} catch (IOException e) {
			logger.logp(Level.WARNING, CLASS, "handleRequest", "I/O error while handling request", e);
		} finally {
			// Input, output and socket are each closed in their own try, so a failure closing one
			// still lets the others close.
			if (in != null) {
				try { in.close(); } catch (IOException e) {
					logger.logp(Level.WARNING, CLASS, "handleRequest", "I/O error while closing input", e); 
				}
			}
			if (out != null) {
				try { out.close(); } catch (IOException e) {
					logger.logp(Level.WARNING, CLASS, "handleRequest", "I/O error while closing output", e); 
				}
			}
			if (input != null) {
				try { input.close(); } catch (IOException e) {
					logger.logp(Level.WARNING, CLASS, "handleRequest", "I/O error while closing socket", e); 
				}
			}
		}
	}

}
