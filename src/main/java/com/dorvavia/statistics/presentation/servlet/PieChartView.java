/*
 * Interface for views that report how many items their chart may show; PieChartTopListView returns
 * its chartsize value.
 */
package com.dorvavia.statistics.presentation.servlet;

public interface PieChartView
{

	public int getChartItemLimit();
}
