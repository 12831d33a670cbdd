/*
 * Supplies RMI with plain sockets, but binds a server socket requested on port 0 to the fixed port
 * given to the constructor; client socket creation is traced with logger entering/exiting calls.
 */
package com.dorvavia.rmi;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.logging.Logger;

/**
 * An RMI socket factory whose server sockets listen on a fixed port when
 * no specific port is requested.
 */
@PublicApi
public class FixedPortRMISocketFactory extends RMISocketFactory {
	private static final String CLASS = FixedPortRMISocketFactory.class
			.getName();

	private static final Logger logger = Logger
			.getLogger(CLASS);

	protected int fixedPort;

	public FixedPortRMISocketFactory(int fixedPort) {
		this.fixedPort = fixedPort;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		logger.entering(CLASS, "createSocket", new Object[] { host,
				new Integer(port) });
		Socket socket = null;
		try {
			socket = new Socket(host, port);
			return socket;
		} finally {
			logger.exiting(CLASS, "createSocket", socket);
		}
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		// With fixedPort 5000, a request for port 0 listens on 5000, while a request for 7000
		// listens on 7000.
		return new ServerSocket(port == 0 ? fixedPort : port);
	}

	@Override
	public int hashCode() {
		return 4711;
	}

	/**
	 * Only the runtime class is compared, so factories of one class are equal whatever their
	 * fixedPort, which matches the constant hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && getClass() == o.getClass();
	}
}
