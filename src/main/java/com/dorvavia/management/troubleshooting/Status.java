package com.dorvavia.management.troubleshooting;

/**
 * The status of a check determines what to show the user. An OK status means that something's working.
 * An ALERT status indicates something the admin should react to. The NOT_AVAILABLE status means
 * that no data could be collected for the check.
 */
public enum Status {
	/**
	 * NOT_AVAILABLE means no data was collected, which is not the same as a problem.
	 */
	OK, ALERT, NOT_AVAILABLE;
}
