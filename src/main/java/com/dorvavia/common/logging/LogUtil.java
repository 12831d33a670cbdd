package com.dorvavia.common.logging;

import java.util.logging.Logger;

/**
 * Gives java.util.logging loggers named after the class that asks for them.
 */
public class LogUtil
{
	private LogUtil()
	{
	}

	/**
	 * Returns the logger of the class that calls this method.
	 */
	public static Logger getLog()
	{
		StackTraceElement[] stack = new Throwable().getStackTrace();
		String name = stack.length > 1 ? stack[1].getClassName() : LogUtil.class.getName();
		int inner = name.indexOf('$');
		if (inner > 0) {
			name = name.substring(0, inner);
		}
		return Logger.getLogger(name);
	}

	public static Logger getLog(Class<?> clazz)
	{
		return Logger.getLogger(clazz.getName());
	}

	public static Logger getLog(String name)
	{
		return Logger.getLogger(name);
	}
}
