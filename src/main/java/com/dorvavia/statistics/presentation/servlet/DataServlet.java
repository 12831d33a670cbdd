/*
 * Writes plain-text "report.type=value" lines for a fixed time selection string and the
 * "visitorstat" bin group. For each of the report types Hits, Visits and Visitors, it sets the
 * type on the ReportContext, gets that context's data extractor and report list, and extracts each
 * report's value from the shared TimeBinGroup. Intermediate objects are printed to standard error.
 * Any exception is wrapped in a ServletException.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.TimeBinDataExtractor;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataServlet extends HttpServlet
{
    protected static final String CLASS = DataServlet.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);
	
    public void service(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException
	{
		try{
			// This is set before getWriter is called, so the ISO-8859-1 charset applies to the
			// writer used below.
			response.setContentType("text/plain; charset=ISO-8859-1");
			ReportContext rc = new ReportContext(getServletContext(), request, response);

			Manager mgr = rc.getManager();
			TimeSelection ts = TimeSelection.createTimeSelection("YEAR_16_-1_20030101_0000_C", 
																 mgr.getCalendar());
			System.err.println(ts.getTimeResolution());
			TimeMultiSelection tms = 
				mgr.getAvailableTimeBinGroups("visitorstat", ts.getTimeResolution());
			System.err.println("tms=" + tms);
			TimeBinGroup tbg = mgr.getTimeBinGroup("visitorstat", ts, false);
			System.err.println(tbg);

			// The context keeps the selection and report type as state, so both are set before
			// getDataExtractor and getReports are called.
			rc.setTimeSelection(ts);
			String[] reportTypes = { "Hits", "Visits", "Visitors" };
			
			for(int i = 0; i < reportTypes.length; i++){
				rc.setReportType(reportTypes[i]); 
				TimeBinDataExtractor tbde = rc.getDataExtractor();
				String[] reports = rc.getReports();
				if(reports != null){
					for(int j = 0; j < reports.length; j++){
						String report = reports[j];
						Number data = tbde.extractData(tbg.getTimeBin(report));
						// Reports whose extracted value is null are skipped. Example: report "a"
						// with type "Visits" and value 5 produces "a.visits=5\r\n".
						if(data != null){
							response.getWriter().write(report+"."+reportTypes[i].toLowerCase()+"="+data+"\r\n");
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new ServletException(e);
		}
	}
}
