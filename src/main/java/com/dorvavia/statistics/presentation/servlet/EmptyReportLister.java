/*
 * A ReportLister whose getReports returns a new empty array for any context; both constructors
 * ignore their configuration, so callers get an array to iterate rather than null.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Logger;

/**
 * Generates no reports.
 */
public class EmptyReportLister 
	implements ReportLister
{
	public static final long serialVersionUID = 1L;
	
	protected static final String CLASS = EmptyReportLister.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	public EmptyReportLister()
	{
	}

	public EmptyReportLister(ConfigRead conf)
	{
	}

	public String[] getReports(ReportContext c){
		return new String[] {};
	}
}
