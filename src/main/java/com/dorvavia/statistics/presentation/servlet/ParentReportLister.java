/*
 * Turns the sorted report names from PresenterReportLister into their parent names by cutting each
 * name at its last separator. A name is kept whole when there is nothing to cut. Duplicates
 * collapse in a HashSet. The separator comes from the old property if it is set, otherwise from
 * "separator", otherwise it defaults to "/".
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.pear.config.ConfigRead;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates parent node reports.
 */
public class ParentReportLister extends PresenterReportLister
{
	public static final long serialVersionUID = 1L;

	protected static final String CLASS = ParentReportLister.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/**
	 * Old property name for the separator value; takes precedence over SEPARATOR_PROPERTY when set.
	 */
	static final String SEPARATOR_PROPERTY_OLD = "parentReportLister.separator";
	static final String SEPARATOR_PROPERTY = "separator";

	String separator = "/";

	public ParentReportLister(ConfigRead conf)
    {
		if(conf.isSet(SEPARATOR_PROPERTY_OLD))
			separator = conf.getString(SEPARATOR_PROPERTY_OLD);
		else if (conf.isSet(SEPARATOR_PROPERTY)) {
		        separator = conf.getString(SEPARATOR_PROPERTY);
		}
	}

	public String[] getReports(ReportContext context)
    {
		logger.entering(CLASS, "getReports", new Object[] { context });
		String[] parentArray = new String[0];
		try {
			Set parents = new HashSet();

			String[] all = getAllReports(context);
			logger.logp(Level.FINEST, CLASS, "getReports", "Extracting parents", 
						all);
			// A null result from getAllReports yields an empty array.
			for(int i = 0; all != null && i < all.length; i++){
				String full = all[i];
				int lastSepIndex = full.lastIndexOf(separator);
				// Examples with "/": "a/b/c" gives "a/b"; "/x" has its separator at index 0 and is
				// kept whole; "a/" has nothing after the separator and is kept whole; "abc" gives
				// -1 and is kept whole.
				if(lastSepIndex > 0 && full.length()>lastSepIndex+separator.length()){
					parents.add(full.substring(0, lastSepIndex));
				}
				else{
					parents.add(full);
				}
			}
			// The HashSet discards the sorted order produced by getAllReports, so the parents come
			// back in no particular order.
			parentArray = (String[])parents.toArray(new String[0]);
		} finally {
			// Logged even if an exception escapes; in that case the logged array is still the
			// initial empty one.
			logger.exiting(CLASS, "getReports", parentArray);
		}
		return parentArray;
	}
}
