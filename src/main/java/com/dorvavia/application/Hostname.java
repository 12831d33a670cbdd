package com.dorvavia.application;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.zip.CRC32;

@PublicApi
public class Hostname {
	private final String hostname;
	private final String scrambled;
	private final String domainlessHostname;

	public Hostname(String hostname) throws IllegalArgumentException {
		ConfigUtil.checkNotNullParam(hostname, "hostname");

		this.hostname = hostname;
		// Both derived values are computed once here. The fields are final, so they always match
		// hostname.
		this.scrambled = scramble(hostname);
		this.domainlessHostname = cutDomain(hostname);
	}

	/**
	 * A copy contructor.
	 */
	Hostname(Hostname hostname) throws NullPointerException {
		// A null argument throws NullPointerException here, not the IllegalArgumentException of
		// the public constructor.
		this(hostname.hostname);
	}
	
	/**
	 * @return The host name given at construction.
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * @return The host name with the domain part removed.
	 */
	public String getDomainlessHostname() {
		return domainlessHostname;
	}

	/**
	 * @return A CRC32 scrambled variant of a host name. That is a hash of the host name.
	 */
	public String getScrambled() {
		return scrambled;
	}

	@Override
	public String toString() {
		return hostname;
	}

	/**
	 * Returns the given host name with with the domain part removed if the host name is a full
	 * domain name (IP addresses are returned unchanged)
	 */
	private String cutDomain(String fullHostname) {
		int dot = fullHostname.indexOf(".");

		if (dot >= 0) {
			int lastDot = fullHostname.lastIndexOf(".");
			String lastLabel = fullHostname.substring(lastDot + 1);

			if (lastLabel.length() > 0 && !Character.isDigit(lastLabel.charAt(0))) {
				return fullHostname.substring(0, dot);
			} else {
				// Last label starts with a digit, probably an IP address of some kind
				return fullHostname;
			}
		} else {
			return fullHostname;
		}
	}

	/**
	 * Calculates a CRC32 checksum of the given string.
	 *
	 * @param s
	 *            The string to scramble.
	 * @return The scrambled string.
	 */
	private String scramble(String s) {
		CRC32 q = new CRC32();

		// getBytes uses the platform default charset, so non-ASCII names may scramble differently
		// on other platforms.
		q.update(s.getBytes());

		// CRC32 is an unsigned 32-bit value, so the text is a decimal from 0 to 4294967295.
		return String.valueOf(q.getValue());
	}
}
