/*
 * init stores one MissRateCollector in the servlet context under this class's name. Every request
 * fetches that instance, so all requests share one sample history. The response is JSON holding
 * miss deltas and elapsed milliseconds, or the JSON string "No data".
 */
package com.dorvavia.management.troubleshooting.cmclient.cache;

import com.dorvavia.common.lang.CurrentTimeProvider;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class MissRateServlet extends HttpServlet {

	public void init() throws ServletException {
		getServletContext().setAttribute(MissRateServlet.class.getName(),
				new MissRateCollector(new CurrentTimeProvider()));
	}

	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		response.setContentType("application/json");

		// Parameters a, cm and c choose the target and form the history key. Requests with the
		// same values reuse the same samples.
		String applicationName = request.getParameter("a");
		String moduleName = request.getParameter("cm");
		String componentName = request.getParameter("c");

		ServletContext servletContext = getServletContext();

		MissRateCollector collector = (MissRateCollector) servletContext.getAttribute(MissRateServlet.class.getName());

		MissRateStatistics missRates = collector.getMissRates(applicationName, moduleName, componentName);

		// The first request for a key always gets "No data", since only one sample exists then. A
		// later request supplies the second sample.
		if (missRates != null) {
			response.getWriter().println("{\"MemoryContentDataMisses\":" + missRates.getMemoryMisses() + ", \"PersistentContentDataMisses\": " + missRates.getPersistentMisses() + ", \"MilliSecondsElapsed\": " + missRates.getElapsed() + "}");
		} else {
			response.getWriter().println("\"No data\"");
		}
	}
}
