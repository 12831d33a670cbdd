/*
 * Holds the configuration for a bar-chart view with a main top list and an optional secondary one,
 * and answers per-list questions by the names "main" and "secondary". Each constructor runs the
 * superclass constructor first and then init, which reads the remaining keys from the same
 * ConfigRead. Any other top-list name makes the lookup methods throw IllegalArgumentException,
 * either directly or through throwUnknownTopList. getLatestTimeWithData overrides the superclass
 * search so that it tries the resolution from maxRes.getLower() before maxRes itself.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Describes details of a bar-chart view that can contain a top-list
 */

public class BarChartTopListView extends ServletViewConfiguration implements TopListView
{
	public static final long serialVersionUID = 1L;
	
	protected static final String CLASS = BarChartTopListView.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/**
	 * These stay at Integer.MAX_VALUE when the configured size is negative, so a count compared
	 * against them is never capped; the secondary size also stays at this value when no secondary
	 * category is configured.
	 */
	int mainToplistSize = Integer.MAX_VALUE;
	int secondaryToplistSize = Integer.MAX_VALUE;
	boolean mainItemsAreReports;
	String mainTopListName;
	String secondaryTopListName;
	private String _mainTopListType;
	private String _secondaryTopListType;
	private String _secondaryTopListReportType;
	private String _secondaryTopListCategory;
	private boolean _includeBarChart;
	private boolean _includeTable;
	private boolean _includeTopList;

	public BarChartTopListView(ConfigRead conf)
		throws Exception
    {
		super(conf);
		// init runs after super(conf), so it reads only the top-list keys, on top of whatever the
		// superclass has already set up.
		init(conf);
	}

	public BarChartTopListView(ConfigRead conf, Object dependency)
		throws Exception
    {
		super(conf, dependency);
		init(conf);
	}

    public BarChartTopListView(ConfigRead conf, Object[] modules)
            throws Exception
    {
        super(conf, modules);
        init(conf);
    }

	/**
	 * Example: maintoplistsize = -1 gives mainToplistSize = Integer.MAX_VALUE. The secondary size
	 * and secondary name are read only when secondarytoplistcategory is set; otherwise the size
	 * keeps its default and the name stays null.
	 */
	void init(ConfigRead conf){
		mainToplistSize = conf.getInt("maintoplistsize");
		if(mainToplistSize < 0)
			mainToplistSize = Integer.MAX_VALUE;

		mainItemsAreReports = conf.getBoolean("mainitemsarereports");
		
		// The presence of the category key is what decides whether a secondary list exists.
		if(conf.isSet("secondarytoplistcategory")){
			// A secondary toplist is defined
			secondaryToplistSize = conf.getInt("secondarytoplistsize");
			if(secondaryToplistSize < 0)
				secondaryToplistSize = Integer.MAX_VALUE; 
			secondaryTopListName = conf.getString("secondarytoplistname");
		}
	
		mainTopListName = conf.getString("maintoplistname");
		_mainTopListType = conf.getString("maintoplisttype");
		// Unlike the size and name, these secondary fields are read whether or not the category
		// key is set.
		_secondaryTopListType = conf.getString("secondarytoplisttype", false);
		_secondaryTopListReportType = conf.getString("secondarytoplistreporttype",
                                                     false);
		_secondaryTopListCategory = conf.getString("secondarytoplistcategory", false);
		_includeBarChart = conf.getBoolean("includebarchart");
		_includeTable = conf.getBoolean("includetable");
		_includeTopList = conf.getBoolean("includetoplist");
	}

	/**
	 * Get the maximum number of items to display in a top list.
	 */
	public int getMaxTopListItems(String topListName){
		// The comparison is written as a literal followed by equals, so a null name falls through
		// to the exception instead of causing a NullPointerException.
		if("main".equals(topListName))
			return mainToplistSize;
		else if("secondary".equals(topListName))
			return secondaryToplistSize;
		else
			throw new IllegalArgumentException("Unknown top list: " + topListName);
	}
	
	/**
	 * Returns whether items in a top list are names of reports or
	 * categories.
	 */
	public boolean getTopListItemsAreReports(String topListName){
		if("main".equals(topListName))
			return mainItemsAreReports;
		else if("secondary".equals(topListName))
			return false;
		else
			throw new IllegalArgumentException("Unknown top list: " + topListName);
	}

	/**
	 * For "secondary" this returns null if the type was not read. For an unknown name,
	 * throwUnknownTopList throws, so the return is reached only for the two known names.
	 */
	public String getTopListType(String topListName){
		String topListType = null;
		if("main".equals(topListName)){
			topListType = _mainTopListType;
		}
		else if("secondary".equals(topListName))
			topListType = _secondaryTopListType;
		else
			throwUnknownTopList(topListName);
		return topListType;
	}

	/**
	 * Get the type of report to use for a toplist in the view.
	 */
	public String getReportTypeForTopList(String name){
		String reportType = null;
		if("main".equals(name))
			; // Main top list has no separate report type.
		else if("secondary".equals(name))
			reportType = _secondaryTopListReportType;
		else
			throwUnknownTopList(name);
		return reportType;
	}

	public String getCategoryForTopList(String name){
		String category = null;
		if("main".equals(name))
			; // Main top list has no separate category.
		else if("secondary".equals(name))
			category = _secondaryTopListCategory;
		else
			throwUnknownTopList(name);
		return category;
	}

	public String getTopListResourceName(String topListName){
		if ("secondary".equals(topListName))
			return secondaryTopListName;
		else if("main".equals(topListName))
			return mainTopListName;
		else
			throwUnknownTopList(topListName);
		// This is only reached if an override of throwUnknownTopList returns instead of throwing.
		return null; // Unreachable code
	}

	/**
	 * Every getter above that calls this depends on it throwing. If a subclass overrides it and
	 * returns normally, those getters return null for unknown names.
	 */
	protected void throwUnknownTopList(String topListName){
		throw new IllegalArgumentException("No top list named " + topListName + " exists in this view (" + getName()+")");
	}

	public boolean getIncludeBarChart(){
		return _includeBarChart;
	}

	public boolean getIncludeTable(){
		return _includeTable;
	}

	public boolean getIncludeTopList(){
		return _includeTopList;
	}

	/**
	 * Tries the lower resolution first, and if no data is found there, the
	 * same resolution.
	 */
	public TimeSelection getLatestTimeWithData(Manager manager,
											   TimeResolution maxRes)
	{
		logger.entering(CLASS, "getLatestTimeWithData", new Object[] {manager,
																	  maxRes});
		TimeSelection latest = null;
		try {
			// Try with the lower resolution first
			TimeSelection latestLower = super.getLatestTimeWithData(manager, 
												 maxRes.getLower());
			// If the lower resolution has data starting at time t, the result is rebuilt at maxRes
			// starting at maxRes.getStartTime(t), so callers always receive a selection at maxRes.
			if (latestLower != null ){
				// Replace with correct resolution
				latest = new TimeSelection(maxRes, 
										   maxRes.getStartTime(latestLower.getStartTime()));
				logger.logp(Level.FINE, CLASS, "getLatestTimeWithData", 
							"Found data in lower resolution", new Object[] {latest});
			} else {
				// There were no data in the lower resolution, try again 
				// with the current resolution.
				latest = super.getLatestTimeWithData(manager, maxRes);
				// This is a second superclass lookup, made only when the lower resolution found
				// nothing. It may still return null.
				logger.logp(Level.FINE, CLASS, "getLatestTimeWithData", 
							"No data in lower resolution, finding same resolution", 
							new Object[] {latest});
			}
			return latest;
		} finally {
			// Runs even when a lookup throws; in that case the logged result is null.
			logger.exiting(CLASS, "getLatestTimeWithData", latest);
		}
	}
}
