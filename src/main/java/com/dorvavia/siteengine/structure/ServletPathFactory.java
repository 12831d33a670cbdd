package com.dorvavia.siteengine.structure;

/**
 * A service to construct the path that comes just after the host and context
 * name part of the URL.
 */
public interface ServletPathFactory {

	/**
	 * @param servletPathPrefix
	 *            a prefix to prepend to the servlet path
	 * @return the servlet path, starting with the given prefix
	 */
	public String createServletPath(String servletPathPrefix);
}
