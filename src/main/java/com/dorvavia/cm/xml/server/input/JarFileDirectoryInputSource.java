/*
 * Polls a directory for jar files and hands them out one at a time as InputData carrying each
 * file's absolute path. When the consumer releases a jar, the file is deleted or kept under an
 * error name. getData scans a cached directory listing and skips files that are not .jar, already
 * end in the error suffix, are not regular files, or changed within the cooling time. It records
 * each handed-out file in filesInUse. JarInputData.releaseInput removes that record and, when the
 * file is kept, can rewrite the jar with an extra error entry. Both methods lock filesInUse, since
 * a release may happen on a different thread from the scan.
 */
package com.dorvavia.cm.xml.server.input;

import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An InputSource which reads one jar file at a time from the specified input
 * directory.
 * 
 */
@PublicApi
public class JarFileDirectoryInputSource extends DirectoryInputSource
{
	private final static String CLASS = JarFileDirectoryInputSource.class
			.getName();

	private final static Logger logger = Logger.getLogger(CLASS);

	/**
	 * Creates a new JarFileDirectoryInputSource instance, using the specified
	 * settings.
	 * 
	 * @param config
	 *            Copy of configuration settings.
	 */
	public JarFileDirectoryInputSource(ConfigRead config)
	{
		super(config.getFile("directory"));
		// Config values are in seconds. The field initializers below run before this constructor
		// body, so these assignments replace the defaults; for example, coolingTime 30 gives 30000
		// ms.
		appendErrorMessages = config.getBoolean("appendErrorMessages", false);
		sleepTime = config.getLong("sleepTime") * 1000;
		coolingTime = config.getLong("coolingTime") * 1000;
		filesInUse = new HashMap();
		logger.info("\nInput directory:" + directory + "\nSleep time:     "
				+ sleepTime + "\nCooling time:   " + coolingTime
				+ "\nAppend errors:  " + appendErrorMessages);
	}

	/**
	 * Minimum age in ms, measured from lastModified, before a jar is accepted, so files that are
	 * still being written are skipped.
	 */
	protected long coolingTime = 30000;

	/** time in msecs to wait after an (unsuccessful) read of input directory */
	protected long sleepTime = 5000;

	protected boolean appendErrorMessages;

	protected File dirList[];

	/**
	 * Maps absolute path to File for each jar handed out and not yet released; shared with
	 * releaseInput.
	 */
	protected Map filesInUse;

	/** index of the current entry in the current directory-listing */
	protected int dirIndex = 0;

	static final String INTERESTING_SUFFIX = ".jar";

	/**
	 * ".err.jar": kept files still end in ".jar", so getData checks this suffix first to avoid
	 * picking them up again.
	 */
	static final String ERROR_SUFFIX = ".err" + INTERESTING_SUFFIX;

	static final String ERROR_JAR_ENTRY_NAME = "error.txt";

	/**
	 * Returns the next jar file in the input directory that is old enough and
	 * not already in use. Files matching ERROR_SUFFIX are ignored.
	 */
	public InputData getData()
	{
		logger.entering(CLASS, "getData");

		InputData retVal = null;
		try {
			// The first pass scans without sleeping; after a pass that finds nothing, the next
			// pass sleeps sleepTime. An interrupt while sleeping is turned into ThreadDeath.
			boolean goToSleep = false;

			while (!Thread.currentThread().isInterrupted() && retVal == null) {
				if (goToSleep) { // should not be excecuted when starting...
					try {
						Thread.sleep(sleepTime);
						goToSleep = true;
					}
					catch (InterruptedException e1) {
						throw new ThreadDeath();
					}
				}
				else {
					goToSleep = true;
				}

				// The listing is kept between calls and reread only once fully consumed, so each
				// call resumes at dirIndex.
				if (dirList == null || dirIndex >= dirList.length) {
					dirList = listFiles();
					dirIndex = 0;
				}

				while (dirList != null && dirIndex < dirList.length) {
					File currEntry = dirList[dirIndex];
					dirIndex++;

					long now = System.currentTimeMillis();
					// The absolute path is both the key in filesInUse and the value given to
					// JarInputData, so releaseInput can find the entry.
					String entryName = currEntry.getAbsolutePath();

					logger.logp(Level.FINE, CLASS, "getData",
							"Checking file: " + entryName);

					if (entryName.endsWith(ERROR_SUFFIX)
							|| !entryName.endsWith(INTERESTING_SUFFIX)
							|| !currEntry.isFile()
							|| now - currEntry.lastModified() <= coolingTime) {
						continue;
					}
					synchronized (filesInUse) {
						// Skips a jar still held by an earlier, unreleased JarInputData.
						if (filesInUse.get(entryName) != null) {
							continue;
						}

						retVal = new JarInputData(entryName);

						filesInUse.put(entryName, currEntry);

						goToSleep = false;
						break;
					}

				}
			}
		}
		finally {
			logger.exiting(CLASS, "getData", retVal);
		}

		return retVal;
	}

	public class JarInputData extends InputData
	{
		public JarInputData(String fileToDelete)
		{
			super(fileToDelete);
		}

		public void releaseInput(boolean keep, String error)
		{
			logger.entering(CLASS, "releaseInput");

			try {
				String fileName = getString();

				if (fileName == null) {
					return;
				}

				synchronized (filesInUse) {
					// remove returns null for an unknown name; the exception that getAbsolutePath
					// then throws is caught by the outer handler and only logged.
					File file = (File) filesInUse.remove(fileName);

					String originalFile = file.getAbsolutePath();

					if (keep) {
						String keepFilename = file.getName() + ERROR_SUFFIX;

						// Replaces the ".jar" ending, so "order.jar" becomes "order.err.jar"
						// rather than "order.jar.err.jar".
						if (file.getName().endsWith(INTERESTING_SUFFIX)) {
							keepFilename = file.getName().substring(
									0,
									file.getName().length()
											- INTERESTING_SUFFIX.length())
									+ ERROR_SUFFIX;

						}

						File keepFile = new File(directory, keepFilename);

						logger.logp(Level.INFO, CLASS, "releaseInput",
								"Renaming input file " + file + " to "
										+ keepFile + " instead of removing it");

						if (appendErrorMessages && error != null
								&& error.trim().length() > 0) {

							JarFile jarFile = null;
							JarOutputStream jos = null;
							try {
								// The jar is rewritten into keepFile entry by entry instead of
								// being modified in place; the original is deleted afterwards.
								jarFile = new JarFile(file);

								// Write jar entries
								FileOutputStream fos = new FileOutputStream(
										keepFile);
								BufferedOutputStream bos = new BufferedOutputStream(
										fos);
								jos = new JarOutputStream(bos);

								Enumeration jarEntries = jarFile.entries();
								while (jarEntries.hasMoreElements()) {
									JarEntry je = (JarEntry) jarEntries.nextElement();
									InputStream is = jarFile.getInputStream(je);

									JarEntry copy = new JarEntry(je);
									// The entry is recompressed, so its compressed size can
									// differ. Setting -1 leaves the size unset, so JarOutputStream
									// computes it instead of rejecting a mismatch.
									copy.setCompressedSize(-1);
									jos.putNextEntry(copy);

									byte[] b = new byte[128];
									int res;
									while ((res = is.read(b)) != -1) {
										jos.write(b, 0, res);
									}

									jos.closeEntry();
								}

								// Write error entry unless the jar already has one
								JarEntry errorEntry = (JarEntry) jarFile
										.getEntry(ERROR_JAR_ENTRY_NAME);
								if (errorEntry != null) {
									logger.logp(
											Level.WARNING,
											CLASS,
											"releaseInput",
											"Jar file " + jarFile.getName()
													+ " already contains entry "
													+ ERROR_JAR_ENTRY_NAME);
								}
								else {
									errorEntry = new JarEntry(
											ERROR_JAR_ENTRY_NAME);
									jos.putNextEntry(errorEntry);
									// getBytes() encodes the message with the platform default
									// charset.
									jos.write(error.getBytes());
									jos.closeEntry();
								}

								jos.close();
								bos.close();
								fos.close();
								jarFile.close();

								file.delete();
							}
							catch (IOException ioe) {
								logger.logp(Level.WARNING, CLASS,
										"releaseInput",
										"Can not append error message to jar "
												+ fileName + ", renaming", ioe);

								// A partly written keepFile is closed and deleted before falling
								// back to a plain rename of the original.
								if (jos != null) {
									try {
										jos.close();
									}
									catch (IOException ce) {
									}
									keepFile.delete();
								}
								if (jarFile != null) {
									try {
										jarFile.close();
									}
									catch (IOException ce) {
									}
								}

								boolean renamed = file.renameTo(keepFile);
								// If the rename failed and an error file already exists, the input
								// is deleted so it is not left behind for rescanning.
								if (!renamed && keepFile.exists()) {
									File removeFile = new File(originalFile);
									removeFile.delete();
								}
								else if (!renamed) {
									logger.logp(Level.WARNING, CLASS,
											"releaseInputSource",
											"Failed to rename " + originalFile
													+ " to " + keepFile);
								}
							}
						}
						else {
							boolean renamed = file.renameTo(keepFile);
							if (!renamed && keepFile.exists()) {
								File removeFile = new File(originalFile);
								removeFile.delete();
							}
							else if (!renamed) {
								logger.logp(Level.WARNING, CLASS,
										"releaseInputSource", "Failed to rename "
												+ originalFile + " to "
												+ keepFile);
							}
						}
					}

					else {
						file.delete();
					}
				}
			}
			catch (Exception e) {
				logger.logp(Level.WARNING, CLASS, "releaseInput", "Exception",
						e);
				return;
			}
			finally {
				logger.exiting(CLASS, "releaseInput");
			}
		}
	}
}
