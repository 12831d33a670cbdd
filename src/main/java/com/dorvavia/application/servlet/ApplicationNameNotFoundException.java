package com.dorvavia.application.servlet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when the application name can't be found. The application name must
 * be set as an init parameter in the servlet container, like this:
 * 
 * <pre>
 * &lt;context-param&gt;
 * &lt;param-name&gt;p.applicationName&lt;/param-name&gt;
 * &lt;param-value&gt;myDorvaviaApplication&lt;/param-value&gt;
 * &lt;/context-param&gt;
 * </pre>
 * 
 */
@PublicApi
public class ApplicationNameNotFoundException extends RuntimeException {

	/**
	 * Thrown when the p.applicationName context init parameter is missing. It is unchecked, so
	 * callers need not declare it.
	 */
	private static final long serialVersionUID = 1L;

	public ApplicationNameNotFoundException(String message) {
		super(message);
	}

	public ApplicationNameNotFoundException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
