/*
 * Answers every request, whatever its method, with a fixed plain-text notice and does nothing
 * else.
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public class ServiceCallTimingPresenter extends GenericServlet {
	public void service(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {
        // The cast means it works only with HTTP responses; any other response type throws
        // ClassCastException.
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        
	    httpResponse.setContentType("text/plain");
	    PrintWriter writer = httpResponse.getWriter();
	    writer.println("This servlet has been deprecated");
	}
}
