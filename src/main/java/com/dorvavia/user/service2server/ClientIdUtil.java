/*
 * Derives a client id and a secret from this host's network addresses. The secret joins every
 * address of every interface in enumeration order with no separator. The id is either given, taken
 * from the local host address, or the first address on the chosen interface that starts with the
 * prefix.
 */
package com.dorvavia.user.service2server;

import com.dorvavia.common.logging.LogUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.logging.Logger;

public final class ClientIdUtil {

	private static final Logger logger = LogUtil.getLog();

	private String _clientId;
	private String _clientSecret;

	public ClientIdUtil(String clientId, String nifName,
			String nifAddressPrefix, boolean includeNIfAddressPrefixInId)
			throws SocketException, UnknownHostException {
		// With no id, interface name or prefix given, the id is the text after the last dot of the
		// local host address, or all of it if there is no dot; the loop then only builds the
		// secret.
		if (clientId == null && nifName == null && nifAddressPrefix == null) {
			String id = InetAddress.getLocalHost().getHostAddress();
			clientId = id.substring(id.lastIndexOf('.') + 1);
		}

		// An empty prefix matches every address, as in the other ClientIdUtil.
		if (nifAddressPrefix == null)
			nifAddressPrefix = "";

		StringBuffer clientSecret = new StringBuffer();

		// collect all local addresses as secret; derive client id from the first matching address
		for (Enumeration nifs = NetworkInterface.getNetworkInterfaces(); nifs
				.hasMoreElements();) {
			NetworkInterface nif = (NetworkInterface) nifs.nextElement();

			// No interface is searched once an id is known, and a given name limits the search to
			// that interface.
			boolean idNif = clientId == null
					&& (nifName == null || nifName.equals(nif.getName()));

			for (Enumeration addresses = nif.getInetAddresses(); addresses
					.hasMoreElements();) {
				InetAddress address = (InetAddress) addresses.nextElement();

				String hostAddress = address.getHostAddress();

				clientSecret.append(hostAddress);

				if (idNif && clientId == null
						&& hostAddress.startsWith(nifAddressPrefix)) {
					clientId = hostAddress;
					// The prefix is cut off unless asked to keep it, so a four-character prefix
					// leaves the address from its fifth character on.
					if (!includeNIfAddressPrefixInId)
						clientId = hostAddress.substring(nifAddressPrefix
								.length());

				}
			}
		}

		// No address matched the name and prefix, so there is no id to return.
		if (clientId == null) {
			throw new UnknownHostException("Couldn't derive client id");
		}

		_clientId = clientId;
		_clientSecret = clientSecret.toString();
	}

	public String getClientId() {
		return _clientId;
	}

	public String getClientSecret() {
		return _clientSecret;
	}
}
