/*
 * Holds the image bytes and HTML map string of a rendered chart. It keeps the given references as
 * they are and returns them unchanged; ChartServlet writes the bytes out as PNG.
 */
package com.dorvavia.statistics.presentation.servlet;

import java.util.logging.Logger;

public class RenderedChart
{
	protected static final String CLASS = RenderedChart.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	byte[] imageData;
	String htmlMap;

	public RenderedChart(byte[] data, String map){
		imageData = data;
		htmlMap = map;
	}

	public byte[] getImageData(){
		return imageData;
	}

	public String getHTMLMap(){
		return htmlMap;
	}
}
