package com.dorvavia.statistics.presentation.servlet;

/**
 * Per-top-list display settings for the statistics views. Each method is keyed by a top-list or
 * view name.
 */
public interface TopListView {

	/**
	 * Get the maximum number of rows to show on the top list.
	 */
	public int getMaxTopListItems(String topListName); 

	/**
	 * Get a value describing whether or not the items to show in this top list is a
	 * report or another top list. 
	 */
	public boolean getTopListItemsAreReports(String topListName);

	/**
	 * Get the top list type to show for the current top list.
	 */
	public String getTopListType(String topListName);

	/**
	 * Get the report type to show for the given top list.
	 */
	public String getReportTypeForTopList(String topListName);

	/**
	 * Returns the category that the named view belongs to.
	 */
	public String getCategoryForTopList(String viewName);
	
	public String getTopListResourceName(String viewName);	
}
