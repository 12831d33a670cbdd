package com.dorvavia.statistics.message.example;

import com.dorvavia.statistics.message.LogMsgOldServerText;
import com.dorvavia.statistics.message.LogMsgProvider;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputStreamOldServerLogMsgProvider implements LogMsgProvider {
	protected static final String CLASS = InputStreamOldServerLogMsgProvider.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	protected InputStream is;
	protected long curTime;
	protected long maxTime;
	protected BufferedReader br;
	protected int lineNo;
	/**
	 * Per instance, so the non-decreasing time clamp is kept per stream.
	 */
	protected long lastTime;
	
	public InputStreamOldServerLogMsgProvider(InputStream is) {
		this.is = is;
		curTime = 0;
		// -2 means no upper time bound until selectMessages() sets one.
		maxTime = -2;
		lineNo = 0;
	}
	
	public void selectMessages(long fromTime, long toTime) throws IllegalArgumentException {
		// Only -1, meaning "from the beginning", is accepted; the stream can only be read forward.
		if (fromTime != -1)
			throw new IllegalArgumentException("time seek not supported");
		maxTime = toTime;
	}

	/**
	 * @see com.dorvavia.statistics.message.LogMsgProvider#getMsg()
	 */
	@Override
	public LogMsg getMsg() {
		try {
			if (null == br) {
				// The reader is created lazily on the first call, with a 1 MiB buffer.
				br = new BufferedReader(new InputStreamReader(is), 1024*1024);
			}
			LogMsgOldServerText msg = null;
			while (null == msg) {
				String line = br.readLine();
				if (null == line)
					return null;
				lineNo++;
				try {
					msg = new LogMsgOldServerText(line);
				} catch (IllegalArgumentException e) {
					// A line holding no message is skipped, so the lines after it are still read.
				}
			}
	
			// Keep message times non-decreasing
			if (msg.getTime() < lastTime)
				msg.setTime(lastTime);
			else
				lastTime = msg.getTime();
			
			// The first message past maxTime yields null, even if later lines remain.
			if (maxTime == -2 || msg.getTime() <= maxTime)
				return msg;
			else
				return null;
			
		} catch (Exception e) {
			// A read failure returns null, the same as end of stream, as the stream cannot be read on.
			logger.logp(Level.WARNING, CLASS, "getMsg", "Couldn't read after line " + lineNo, e);
			return null;
		}
	}

	/**
	 * @see com.dorvavia.statistics.message.LogMsgProvider#moreMessages()
	 */
	@Override
	public boolean moreMessages() {
		return available() > 0;
	}

	public int available() {
		try {
			// ready() only tells whether a read won't block, so 0 does not mean the stream has
			// ended.
			if (br.ready())
				return 1;
			else
				return 0;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * @see com.dorvavia.statistics.message.LogMsgProvider#stop()
	 */
	@Override
	public void stop() {
		try {
			// Closing the reader also closes the wrapped stream.
			if (br != null)
				br.close();
			else if (is != null)
				is.close();
		} catch (Exception e) {
			
		}
	}

}
