/*
 * Renders an iframe element from fields that its setters fill in. localRender first prints the id
 * and src, then height, width, margins and frameborder, and after those the optional name, style,
 * class, scrolling and onload attributes, always in this order. Width and height start at 100 and
 * 50 and have no unit unless they are marked relative, in which case a percent sign is added.
 * Scrolling is kept as the attribute text itself and not as the int constant.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public class OIFrame extends OWidgetBase {

	/**
	 * These constants are accepted only by setScrolling, which turns them into "auto", "yes" or
	 * "no".
	 */
	public final static int SCROLLING_AUTO = 0;
	public final static int SCROLLING_YES = 1;
	public final static int SCROLLING_NO = 2;

	private int width = 100;
	private int height = 50;

	private boolean widthRelative = false;
	private boolean heightRelative = false;

	private boolean frameBorder = true;
	private int marginWidth = 0;
	private int marginHeight = 0;
	private String scrolling = "auto";

	private String stylesheetClass;

	private String URL;

	private String name;

	private String onLoad;

	private String style;

	/**
	 * @param width The width of this iFrame
	 * @param relative Set relative=true if the width is given as a percentage ("80%").
	 */
	public void setWidth(int width, boolean relative)
	{
		this.width = width;
		widthRelative = relative;
	}

	/**
	 * @param height The height of this iFrame
	 * @param relative Set relative=true if the height is given as a percentage ("80%").
	 */
	public void setHeight(int height, boolean relative)
	{
		this.height = height;
		heightRelative = relative;
	}
	
	public void setStylesheetClass(String stylesheetClass)
	{
		this.stylesheetClass = stylesheetClass;
	}	
		
	public void setStyle(String style)
	{
		this.style = style;	
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * @param URL The URL of the content in the iframe.
	 */
	public void setSrc(String URL)
	{
		this.URL = URL;
	}
	
	public String getSrc()
	{
		return URL;
	}
	
	public void setFrameBorder(boolean frameBorder)
	{
		this.frameBorder = frameBorder;
	}
	
	public boolean getFrameBorder()
	{
		return frameBorder;
	}
	
	public void setMarginWidth(int width)
	{
		marginWidth = width;
	}
	
	public int getMarginWidth()
	{
		return marginWidth;
	}
	
	public void setMarginHeight(int height) 
	{
		marginHeight = height;
	}
	
	public int getMarginHeight()
	{
		return marginHeight;
	}
	
	/**
	 * Any int other than the three constants leaves the earlier scrolling value as it was.
	 */
	public void setScrolling(int scrolling) 
	{
		if (scrolling == SCROLLING_AUTO) {
			this.scrolling = "auto";
		} else if (scrolling == SCROLLING_YES) {
			this.scrolling = "yes";
		} else if (scrolling == SCROLLING_NO) {
			this.scrolling = "no";
		}
	}
	
	public String getScrolling() 
	{
		return scrolling;
	}
	
	public String getOnLoad()
	{
		return onLoad;
	}
	
	public void setOnLoad(String newOnLoad)
	{
		this.onLoad = newOnLoad;
	}
	
	public void localRender(OrchidContext oc) throws OrchidException, IOException {
		Device device = oc.getDevice();
		
		device.print("<iframe id='" + this.getCompoundId() + "' " +  "src='" + URL + "' ");

		// A negative height leaves the attribute out. For example, setHeight(80, true) prints
		// height='80%', and setHeight(-1, false) prints no height at all.
		if (height > -1) {
			device.print("height='" + height);
			
			if (heightRelative) {
				device.print("%");
			}
			
			device.print("' ");
		}
		
		if (width > -1) {
			device.print("width='" + width);
			
			if (widthRelative) {
				device.print("%");
			}
			
			device.print("' ");
		}
				
		// The margins start at 0, so marginheight='0' and marginwidth='0' are printed unless a
		// negative value is set.
		if (marginHeight > -1) {
			device.print("marginheight='" + marginHeight + "' ");
		} 
		
		if (marginWidth > -1) {
			device.print("marginwidth='" + marginWidth + "' ");
		} 
		
		// Unlike the other attributes, frameborder is always printed, as '1' or '0'.
		if (frameBorder) {
			device.print("frameborder='1' ");
		} else {
			device.print("frameborder='0' ");
		}
		
		// Name, style, class and onload are left out when they are null or empty.
		if (name != null && name.length() > 0) {
			device.print("name='" + name + "' ");
		}
		
		if (style != null && style.length() > 0) {
			device.print("style='" + style + "' ");
		}
		
		if (stylesheetClass != null && stylesheetClass.length() > 0) {
			device.print("class='" + stylesheetClass + "' ");
		}
		
		// Scrolling starts as "auto" and setScrolling assigns only non-empty strings, so this
		// attribute is always printed.
		if (scrolling != null && scrolling.length() > 0) {
			device.print("scrolling='" + scrolling + "' ");
		}	
		
		if (onLoad != null && onLoad.length() > 0) {
			device.print("onload='" + onLoad + "' ");
		}
		
		device.println("></iframe>");
	}
}
