/*
 * Lists the report names for the context's report type and time selection, as returned by its
 * Presenter and sorted in natural String order. The result is an empty array when the type or
 * presenter is null, and null if the presenter returns null. getReports adds entry and exit
 * logging around getAllReports; ParentReportLister calls getAllReports directly.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.statistics.Presenter;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Generates reports directly from a presenter, with no limiting by parent reports.
 */
public class PresenterReportLister implements ReportLister
{
	public static final long serialVersionUID = 1L;
	
	protected static final String CLASS = PresenterReportLister.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	public String[] getAllReports(ReportContext context){
		String[] reports = new String[] {};
		String type = context.getReportType();
		if(type != null){
			Presenter presenter = context.getPresenter();
			// With no presenter, the empty array set above is kept.
			if(presenter == null)
			;
			else
				reports = presenter.getReports(type, context.getTimeSelection());
		}
		// The sort works in place on the array the presenter returned.
		if(reports != null)
			Arrays.sort(reports);
		return reports;
	}
	
	public String[] getReports(ReportContext context){
		logger.entering(CLASS, "getReports", new Object[] { context });
		String[] reports = new String[] {};
		try {
			reports = getAllReports(context);
		} finally {
			// The exit log records no result value.
			logger.exiting(CLASS, "getReports");
		} 
        return reports; 
	}
}
