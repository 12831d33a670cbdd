/*
 * Keeps one finder per servlet name, cached as a ServletContext attribute and built from that
 * servlet's configuration on first request. The constructor is private, so getFinder is the only
 * way to obtain an instance, and its class-level lock stops two threads from both creating one for
 * the same name.
 */
package com.dorvavia.orchid.context.impl;

import com.dorvavia.orchid.context.OrchidFinder;
import com.dorvavia.orchid.util.impl.ApplicationConfigHandlerImpl;
import com.dorvavia.orchid.util.impl.ServletConfigHandler;

import javax.servlet.ServletConfig;

public class OrchidFinderImpl extends OrchidFinderBase implements OrchidFinder {
	protected static final String ORCHID_FINDER = "com.dorvavia.orchid.context.OrchidFinder";

	private OrchidFinderImpl(ServletConfig servletConfig) {
		setServletConfig(servletConfig);
		setApplicationConfigHandler(new ApplicationConfigHandlerImpl(servletConfig));
		setServletConfigHandler(new ServletConfigHandler(servletConfig));
		readBaseConfig();
	}

	public synchronized static OrchidFinder getFinder(ServletConfig servletConfig) {
		// The servlet name is appended with no separator, so a servlet named main is stored under
		// the prefix followed directly by main.
		String key = ORCHID_FINDER + servletConfig.getServletName();

		OrchidFinderImpl finder = (OrchidFinderImpl) servletConfig.getServletContext().getAttribute(key);
		if (finder == null) {
			finder = new OrchidFinderImpl(servletConfig);
			servletConfig.getServletContext().setAttribute(key, finder);
		}

		return finder;
	}
}
