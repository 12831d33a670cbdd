package com.dorvavia.management.troubleshooting.cmclient.cache;

import com.dorvavia.management.troubleshooting.Status;

import java.io.File;
import java.io.IOException;

/**
 * Encapsulates the location of a persistent cache. The status is NOT_AVAILABLE if no location is presented
 * as a parameter. The status will be ALERT if the location of the persistent cache points to something in
 * the WEB-INF directory. Otherwise the status is OK.
 */
public class PersistentCacheLocation {
	private final String _name;
	private final File _directory;

	public PersistentCacheLocation(String name, File directory) {
		_name = name;
		_directory = directory;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Null when no directory was found, which matches the NOT_AVAILABLE status.
	 */
	public String getPath() {
		return _directory != null ? _directory.getPath() : null;
	}

	/**
	 * A plain substring test on the path. Any path containing "WEB-INF" anywhere is ALERT.
	 */
	public Status getStatus() throws IOException {
		if (_directory == null) {
			return Status.NOT_AVAILABLE;
		} else if (getPath().contains("WEB-INF")) {
			return Status.ALERT;
		} else {
			return Status.OK;
		}
	}
}
