/*
 * Defines the output and request surface that Orchid components render against: chained print
 * methods that return the device, localized printing by message id, JSP inclusion, and access to
 * the servlet context, request, response and request parameters as strings or objects.
 */
package com.dorvavia.orchid.context;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@PublicApi
public interface Device {
    Device print(String s) throws java.io.IOException;
    Device println(String s) throws java.io.IOException;
    Device printLocalized(String id) throws OrchidException, IOException;
    Device printLocalized(String id, Object[] paramsObject) throws OrchidException, IOException;
	void include(String jsp) throws ServletException, java.io.IOException;

	ServletContext getServletContext();
	ServletRequest getRequest();
	ServletResponse getResponse();

	String getParameter(String psKey);
	String[] getParameterValues(String psKey);
	Object getParameterObject(String psKey);
	Object[] getParameterValueObjects(String psKey);
    /**
     * Values are arrays because one key may carry several values.
     */
    Map<String, ? extends Object[]> getParameterMap();
}
