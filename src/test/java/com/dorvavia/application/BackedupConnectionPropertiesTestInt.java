/*
 * Integration tests for BackedupConnectionProperties.retrieveAndBackup using a backup directory
 * under the test's temporary directory. One test expects failure when the URL cannot be read and
 * no backup exists; the other, skipped because its name lacks the test prefix, fetches a remote
 * file and prints it.
 */
package com.dorvavia.application;

import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.net.URL;
import java.util.Properties;

public class BackedupConnectionPropertiesTestInt extends TestBase {

	private String absoluteBackupDirName;

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// the backup directory path must be absolute.
		File dir = getTempDir();

		absoluteBackupDirName = dir.getAbsolutePath() + "/testpropbackupdir";
	}

	public void testFailUrlAndFailCache() throws Exception {
		try {
			// The broadcast address serves no HTTP and the backup directory holds no earlier copy,
			// so any exception counts as a pass.
			BackedupConnectionProperties.retrieveAndBackup(new URL("http://255.255.255.255"), absoluteBackupDirName);

			fail("Should not be able to retrieve anything");
		} catch (Exception e) {
		}
	}

	/**
	 * Disabled, requires a reachable HTTP server.
	 * */
	public void xestHttp() throws Exception {
		URL u = new URL("http://config-host.example/repository/trunk/config/properties/copyd-logging.properties");

		Properties p = BackedupConnectionProperties.retrieveAndBackup(u, absoluteBackupDirName);

		System.out.println("Props: " + p);
	}
}
