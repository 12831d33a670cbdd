/*
 * Serves a chart image for each request. It builds a ReportContext from the servlet context,
 * request and response, then looks up a rendered chart by the chartid and charttype parameters and
 * the context's chart width and height. When a chart is found, its bytes are written as PNG;
 * otherwise a warning is logged and the response body is left empty. IOExceptions propagate
 * unchanged, and any other exception is wrapped in a ServletException.
 */
package com.dorvavia.statistics.presentation.servlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
 * Servlet for generating charts. 
 */
public class ChartServlet extends HttpServlet
{
	protected static final String CLASS = ChartServlet.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	public void service(ServletRequest request, ServletResponse response)
		throws ServletException, IOException
	{
		try {
			ReportContext ctx = new ReportContext(getServletConfig().getServletContext(), request, response);
			
			RenderedChart chart = ctx.getRenderedChart(request.getParameter("chartid"), 
													   request.getParameter("charttype"), 
													   ctx.getChartWidth(), ctx.getChartHeight());
			if(chart != null){
				// The content type is set before the output stream is obtained and written to.
				response.setContentType("image/png");
				response.getOutputStream().write(chart.getImageData());
			}
			else{
				logger.logp(Level.WARNING, CLASS, "service", "Couldn't find chart!", 
							new Object[] {request.getParameter("chartid"),
										  request.getParameter("charttype"),
										  new Integer(ctx.getChartWidth()),
										  new Integer(ctx.getChartHeight())});
			}
		}
		catch (IOException ioe){
			throw ioe;
		}
		catch (Exception ex){
			ex.printStackTrace();
			// Only the message of the original exception is carried into the ServletException, not
			// the exception itself as a cause.
			throw new ServletException("Couldn't get context: " + ex.getMessage());
		}
	}
}
