/*
 * Tests Hostname with a bare name, a dotted name and an IPv4 literal. The getters and toString
 * must return the input, only the dotted name may lose its domain, and the CRC32 scrambled values
 * must differ from their inputs and from each other.
 */
package com.dorvavia.application;

import com.dorvavia.test.common.TestBase;

public class HostnameTest extends TestBase {
	public static final String HOSTNAME_1 = "localhost";
	public static final String HOSTNAME_2 = "front1.example";
	/**
	 * Its last label, 75, starts with a digit, so cutDomain returns it whole.
	 */
	public static final String HOSTNAME_3 = "172.31.252.75";

	Hostname hostname1;
	Hostname hostname2;
	Hostname hostname3;

	public HostnameTest(String name) {
		super(name);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();

		hostname1 = new Hostname(HOSTNAME_1);
		hostname2 = new Hostname(HOSTNAME_2);
		hostname3 = new Hostname(HOSTNAME_3);
	}

	public void testGetHostname() {
		assertEquals("Wrong host name", HOSTNAME_1, hostname1.getHostname());
		assertEquals("Wrong host name", HOSTNAME_2, hostname2.getHostname());
		assertEquals("Wrong host name", HOSTNAME_3, hostname3.getHostname());
	}

	public void testGetDomainlessHostname() {
		// localhost has no dot and comes back unchanged.
		assertEquals("Wrong domainless host name", HOSTNAME_1, hostname1.getDomainlessHostname());
		// In front1.example the last label, example, starts with a letter, so everything from the
		// first dot on is dropped.
		assertEquals("Wrong domainless host name", "front1", hostname2.getDomainlessHostname());
		assertEquals("Wrong domainless host name", HOSTNAME_3, hostname3.getDomainlessHostname());
	}

	public void testGetScrambled() {
		assertFalse("Bad scrambled name", hostname1.getScrambled().equals(HOSTNAME_1));
		assertFalse("Bad scrambled name", hostname2.getScrambled().equals(HOSTNAME_2));
		assertFalse("Bad scrambled name", hostname3.getScrambled().equals(HOSTNAME_3));

		Hostname[] hostnames = { hostname1, hostname2, hostname3 };

		// Checks every ordered pair, including each object with itself, so all three checksums
		// must be pairwise distinct.
		for (int i = 0; i < hostnames.length; i++) {

			for (int j = 0; j < hostnames.length; j++) {

				Hostname hi = hostnames[i];
				Hostname hj = hostnames[j];

				if (i == j) {
					// same object -> same scrambled hostname
					assertEquals("Bad scrambled name", hi.getScrambled(), hj.getScrambled());
				} else {
					// different objects -> different scrambled hostnames
					assertFalse("Bad scrambled name", hi.getScrambled().equals(hj.getScrambled()));
				}
			}
		}
	}

	public void testNull() {
		try {
			// The cast picks the String constructor, whose null check throws
			// IllegalArgumentException; a bare null would also match the Hostname copy
			// constructor.
			new Hostname((String) null);
			fail("Expected exception");
		} catch (IllegalArgumentException e) {
		}
	}

	public void testToString() {
		assertEquals("Wrong host name", HOSTNAME_1, hostname1.toString());
		assertEquals("Wrong host name", HOSTNAME_2, hostname2.toString());
		assertEquals("Wrong host name", HOSTNAME_3, hostname3.toString());
	}
}
