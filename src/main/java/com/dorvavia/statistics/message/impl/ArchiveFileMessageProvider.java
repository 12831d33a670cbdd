package com.dorvavia.statistics.message.impl;

import com.dorvavia.statistics.message.LogMsgProvider;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Log message provider based on the LogMsgFile format, reading from a 
 * LogMsgFileArchive. 
 */
public class ArchiveFileMessageProvider implements LogMsgProvider {
	protected static final String CLASS = ArchiveFileMessageProvider.class
			.getName();

	protected final static Logger logger = Logger.getLogger(CLASS);

	/** The source file archive. */
	LogMsgFileArchive archive;

	/** The reader for the current file. */
	LogFileReader reader;

	/** The current file. */
	LogFile currentFile;

	/** Start time. */
	long start;

	/** End time. */
	long end;

	/** Done? */
	boolean done;

	/**
	 * Sets up a provider stream for a time period.
	 * 
	 * @param start
	 *            Time of the first message of the period, included.
	 * @param end
	 *            Time of the last message of the period, included.
	 * @param archive
	 *            a folder with
	 *            {@link com.dorvavia.statistics.message.impl.LogMsgFile}.
	 */
	public ArchiveFileMessageProvider(long start, long end,
			LogMsgFileArchive archive) throws IOException {
		// Store things

		logger.entering(CLASS, "ArchiveFileMessageProvider", new Object[] {
				new Long(start), new Long(end), archive });

		try {
			this.archive = archive;
			this.start = start;
			// -1 at either end selects an open bound.
			if (start == -1)
				this.start = Long.MIN_VALUE;
			this.end = end;
			if (end == -1)
				this.end = Long.MAX_VALUE;
		} finally {
			logger.exiting(CLASS, "ArchiveFileMessageProvider");
		}
	}

	/** @see LogMsgProvider */
	@Override
	public LogMsg getMsg() {
		logger.entering(CLASS, "getMsg");

		LogMsg msg = null;
		try {
			if (done)
				return msg;

			// Fetch a file if necessary

			if (reader == null) {
				getNewFileAndReader();
				if (reader == null) {
					// No file at the start time ends the provider for good.
					stop();
					return msg;
				}
			}

			// Do we have waiting messages?

			synchronized (reader) {
				msg = reader.getMsg();

				// No, so wait until moreMessages() or we can't have moreMessages
				// anyway

				if (msg == null && reader.moreMessages()) {
					// May block until the reader gets a message.
					msg = reader.waitForMessage();
				}
			}
			// If no messages, advance to next file, and read from that again

			if (msg == null) {
				// Step one past the last time so the archive lookup moves to the next file.
				start++;
				getNewFileAndReader();
				if (reader != null)
					msg = reader.getMsg();
			}

			// If time of message is after requested end time, no more messages
			// are available in this selection

			if (msg != null)
				start = msg.getTime();

			// end is inclusive. The first message after it stops the provider, and later calls
			// return null through done.
			if (msg != null && msg.getTime() <= end) {
				return msg;
			} else {
				logger.logp(Level.FINEST, CLASS, "getMsg", "Reached end",
						new Object[] { msg });
				msg = null;
				stop();
				return msg;
			}
		} catch (IOException e) {
			logger.logp(Level.WARNING, CLASS, "getMsg", "Got IOException",
					new Object[] { e });
			start = end + 1;
			msg = null;
			if (reader != null)
				reader.stop();
			return msg;
		} catch (InterruptedException e) {
			logger.logp(Level.INFO, CLASS, "getMsg",
					"Interrupted while getting message");
			start = end + 1;
			msg = null;
			if (reader != null)
				reader.stop();
			return msg;
		} finally {
			logger.exiting(CLASS, "getMsg", msg);
		}
	}

	/** @see LogMsgProvider */
	@Override
	public void stop() {

		if (reader != null) {
			reader.stop();
			reader = null;
		}
		done = true;
	}

	/**
	 * Get the next file to produce messages. This method is not synchronized.
	 */
	protected void getNewFile() throws IOException, InterruptedException {
		logger.entering(CLASS, "getNewFile", new Object[] { new Long(start)});

	
		try {
			// Blocks until the archive holds data at start, or until stop() sets done and the
			// callback gives up waiting.
			archive.waitForMessage(start, new LogMsgFileArchive.Callback() {
				@Override
				public boolean stillWaiting() {
					return !done;
				}
			});
			// After stop(), currentFile keeps its previous value.
			if (!done) {
				currentFile = archive.findSingleFile(start);
				if (currentFile != null)
					currentFile.flush(); // Ask for flushing
			}
		} finally {
			logger.exiting(CLASS, "getNewFile", currentFile);
		}
	}


	public void getNewFileAndReader() throws IOException, InterruptedException {
		logger.entering(CLASS, "getNewFileAndReader");

		try {
			if (reader != null) {
				reader.stop();
				reader = null;
			}

			getNewFile();

			// A file that starts after end means nothing is left in the selection.
			if (currentFile != null && currentFile.getStartTime() <= end) {
				try {
					reader = currentFile.getReader();
					// Skip messages before start so reading resumes where the last file left off.
					reader.forwardToTime(start);
				} catch (IOException e) {
					logger.logp(Level.WARNING, CLASS, "getNewFile",
							"Got IO exception trying to read log file "
									+ currentFile + ", skipping to next", e);
					if (reader != null)
						reader.stop();

					// Skip past the unreadable file if its time span is known
					long end = currentFile.getEndTime();
					// Non-positive times mean the file's span is unknown, so there is no safe
					// place to skip to. Each unreadable file adds one recursion level.
					if (start > 0 && end > 0) {
						start = end + 1;
						getNewFileAndReader();
					} else {
						done = true;
					}
				}
			} else {
				done = true;
			}
		} finally {
			logger.exiting(CLASS, "getNewFileAndReader", reader);
		}
	}

	/** @see LogMsgProvider */
	@Override
	public boolean moreMessages() {
		// Compares times only and ignores done.
		return start < end;
	}

	public synchronized int available() {
		logger.entering(CLASS, "available");

		int result = 0;

		try {
			// Go to next file if necessary

			if (reader == null)
				getNewFileAndReader();

			// If file is exhausted, try next

			if (reader != null && (reader.available() == 0
					|| !reader.moreMessages())) {
				// Bump start by one so seen() asks about the time just after the current position.
				start++; // Skip to next message...
				if (archive.seen(start)) {
					// The archive has the next message, open the file holding it
					getNewFileAndReader();
				}
			}

			// If file covers this time, than we have some to read

			if (currentFile != null && currentFile.getEndTime() >= start
					&& reader != null && reader.available() > 0)
				result = 1;

		} catch (IOException e) {
			result = 0;
		} catch (InterruptedException e) {
			result = 0;
		} finally {
			logger.exiting(CLASS, "available", new Integer(result));
		}

		return result;

	}

	/** Get up to a specific amount of messages. */
	public synchronized LogMsg[] getManyMessages(int numberOfMessages) {
		logger.entering(CLASS, "getManyMessages", new Object[] { new Integer(
				numberOfMessages) });

		int msgIndex = 0;

		// Always numberOfMessages long. Slots after the last message stay null, so callers stop at
		// the first null. A negative count throws NegativeArraySizeException.
		LogMsg result[] = new LogMsg[numberOfMessages];

		try {
			LogMsg currentMsg = getMsg();

			// Shouldn't have blocked and can check whether is available...

			while (currentMsg != null && msgIndex < numberOfMessages) {
				result[msgIndex++] = currentMsg;
				// Only fetch again when data is ready, so the call blocks at most for the first
				// message.
				if (available() > 0)
					currentMsg = getMsg();
				else
					currentMsg = null;

			}
		} finally {
			logger.exiting(CLASS, "getManyMessages", result);
		}
		return result;
	}
}
