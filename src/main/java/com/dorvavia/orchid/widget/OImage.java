/*
 * Renders a self-closing img tag. localRender prints the id first, then each non-null attribute in
 * a fixed order, and ends with any extra attributes in the order they were added. Only the alt and
 * title text go through escapeApostrophes; src, class, style and the event handlers are printed
 * exactly as they were set.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

@PublicApi
public class OImage
	extends OWidgetBase 
{
	private String src;
	
	/** The alternate text to use, if provided (if not provided, a blank will be used). */
	private String altText;
	
	/**
	 * Null means the title attribute is left out.
	 */
	private String title = null;
	
	private String stylesheetClass = null;

    private String style = null;

    private String onClick;
    
    private String onMouseDown;
    
    private String onMouseUp;

    private String onMouseOut;

    /**
     * Null until setExtraAttribute is first called, which means no extra attributes are printed.
     */
    private LinkedHashMap extraAttributeMap;

	/**
	 * Because altText starts out empty, alt='' is printed by default; the alt attribute is dropped
	 * only if setAltText(null) is called.
	 */
	public OImage()
	{
		this.altText = "";
	}
	
	public String getAltText()
	{
		return altText;
	}
	
	public String getSrc()
	{
		return src;
	}

	public void setSrc(String src)
	{
		this.src = src;
	}

	/** Set the image alt text to use by browsers that cannot display images. */
	public void setAltText(String altText)
	{
		this.altText = altText;
	}
	
    /**
     * @param value If supplied, the CSS class to use for this image
     *      ("class" attribute).
     */
	public void setStylesheetClass(String value)
	{
		stylesheetClass = value;
	}

	public String getStylesheetClass()
	{
		return stylesheetClass;
	}

	public void setStyle(String style) 
	{
		this.style = style;
	}
	
	public String getStyle() 
	{
		return this.style;
	}

	/** Set the title of the image. */
	public void setTitle(String value)
	{
		this.title = value;
	}
	public String getTitle()
	{
		return title;
	}

    public String getOnClick()
    {
        return onClick;
    }

    public void setOnClick(String newOnClick)
    {
        this.onClick = newOnClick;
    }

    public String getOnMouseDown()
    {
        return onMouseDown;
    }

    public void setOnMouseDown(String newOnMouseDown)
    {
        this.onMouseDown = newOnMouseDown;
    }

    public String getOnMouseUp()
    {
        return onMouseUp;
    }

    public void setOnMouseUp(String newOnMouseUp)
    {
        this.onMouseUp = newOnMouseUp;
    }

    /** Get the JavaScript snippet invoked when this image is moused out */  
    public String getOnMouseOut()
    {
        return onMouseOut;
    }

    public void setOnMouseOut(String newOnMouseOut)
    {
        this.onMouseOut = newOnMouseOut;
    }

    /**
     * The map is created on first use. Setting a key again replaces its value but keeps the key in
     * its first position.
     */
    public void setExtraAttribute(String key, String value)
    {
        if (extraAttributeMap == null) {
            extraAttributeMap = new LinkedHashMap();
        }

        extraAttributeMap.put(key, value);
    }

    /**
     * Returns null both when no extra attribute has been set and when this key is not present.
     */
    public String getExtraAttribute(String key)
    {
        if (extraAttributeMap != null) {
            return (String) extraAttributeMap.get(key);
        }
        else {
            return null;
        }
    }

	public void localRender(OrchidContext oc) throws IOException, OrchidException
	{
		Device device = oc.getDevice();	

		device.print("<img id='" + getCompoundId() + "'");
	
		if (src != null) {
	        device.print(" src='" + src + "'");
		}
		
        if (altText != null) {
            device.print(" alt='" + escapeApostrophes(altText) + "'");
        }
        
		if (stylesheetClass != null) {
			device.print(" class='" + stylesheetClass + "'");
		}

		if (title != null) {
			device.print(" title='" + escapeApostrophes(title) + "'");
		}

        if (style != null) {
            device.print(" style='" + this.style  + "'");
        }

        if (onClick != null) {
            device.print(" onclick='" + this.onClick  + "'");
        }

        if (onMouseDown != null) {
            device.print(" onmousedown='" + this.onMouseDown  + "'");
        }

        if (onMouseUp != null) {
            device.print(" onmouseup='" + this.onMouseUp  + "'");
        }

        if (this.onMouseOut != null) {
            device.print(" onmouseout='" + this.onMouseOut  + "'");
        }

        // Extra attributes follow insertion order. For example, adding "width" "20" and then
        // "height" "10" prints width='20' height='10'.
        if (extraAttributeMap != null) {
            Iterator iter = extraAttributeMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                device.print(" " + key + "='" + extraAttributeMap.get(key) + "'");
            }
        }

		device.print(" />");
	}

	/**
	 * Replaces only the apostrophe, which would otherwise close the single-quoted attribute; for
	 * example "it's" becomes "it&#39;s".
	 */
	private static String escapeApostrophes(String value)
	{
		return value.replace("'", "&#39;");
	}
}
