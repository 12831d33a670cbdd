/*
 * Holds the configuration for a pie-chart view that has a single top list, so each per-list method
 * ignores the name it is given. The fields are set only in init, which calls super.init first and
 * then reads chartsize, toplistsize, itemsarereports, includepiechart and includetoplist. The
 * constructors here only delegate to the superclass. Report type, category and resource name are
 * null for any name, and getTopListType always throws ConfigReadException.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

import java.util.logging.Logger;

public class PieChartTopListView 
    extends ServletViewConfiguration implements TopListView, PieChartView
{
    public static final long serialVersionUID = 1L;

    protected static final String CLASS = PieChartView.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    private int _chartSize;
    private int _topListSize;
    private boolean _itemsAreReports;
    private boolean _includePieChart;
    private boolean _includeTopList;

    public PieChartTopListView(ConfigRead conf)
        throws Exception
    {
        super(conf);
    }

    public PieChartTopListView(ConfigRead conf, Object dependency)
        throws Exception
    {
        super(conf, dependency);
    }

    public PieChartTopListView(ConfigRead conf, Object[] mods)
        throws Exception
    {
        super(conf, mods);
    }

    protected void init(ConfigRead conf, Object[] mods)
        throws Exception
    {
        super.init(conf, mods);
        // No negative-value handling is applied here, unlike the sizes in BarChartTopListView.
        _chartSize = conf.getInt("chartsize");
        _topListSize = conf.getInt("toplistsize");
        _itemsAreReports = conf.getBoolean("itemsarereports");
        _includePieChart = conf.getBoolean("includepiechart");
        _includeTopList = conf.getBoolean("includetoplist");
    }

    public int getChartItemLimit()
    {
        return _chartSize;
    }

    /**
     * Any name, including null, gets the same size, with no check for unknown names.
     */
    public int getMaxTopListItems(String topListName)
    {
        return _topListSize;
    }

	public boolean getTopListItemsAreReports(String name){
		return getTopListItemsAreReports();
	}

    public boolean getTopListItemsAreReports()
    {
        return _itemsAreReports;
    }

    public String getTopListType(String topListName) {
        return getTopListType();
    }

    
    /**
     * Thrown without a throws clause, so ConfigReadException is unchecked; both getTopListType
     * overloads always end here.
     */
    public String getTopListType() {
        throw new ConfigReadException("PieChartTopListView does not have a topListType");
    }

	public String getReportTypeForTopList(String name){
		return null;
	}

	public String getCategoryForTopList(String name){
		return null;
	}

	public String getTopListResourceName(String name){
		return null;
	}

    public boolean getIncludePieChart() {
        return _includePieChart;
    }

    public boolean getIncludeTopList() {
        return _includeTopList;
    }
}
