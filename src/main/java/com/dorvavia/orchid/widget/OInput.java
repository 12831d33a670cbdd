package com.dorvavia.orchid.widget;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.LinkedHashMap;

@PublicApi
public abstract class OInput
	extends OValueWidgetImpl
{
	/** The access key to use on the input. User can access key by hitting ALT+x. */
	private char accessKey;

	/** The title is a tooltip describing the input. */
	private String title;

	/** True if this OInput is enabled in the user interface. */
    private boolean enabled = true;

    /** If present, the CSS class of this widget (class attribute) */
    private String stylesheetClass;

    private String style;
    
    /** The tab index of this field. */
    private int tabIndex = 0;
    
    private String onBlur;
    
    private String onClick;
    
    private String onDblClick;
    
    private String onChange;

    private String onMouseDown;

    private String onMouseUp;

    private String onMouseOver;

    private String onMouseOut;

    private String onMouseMove;
    
    private String onKeyPress;
    
    private String onKeyUp;

    private String onKeyDown;
    
    private String onFocus;
    
    private String onSelect;
    
    private LinkedHashMap extraAttributeMap;	
	    
    /** Set the title of the input. */
	public void setTitle(String value)
	{
		this.title = value;
	}
	
	public String getTitle()
	{
		return title;
	}

    public char getAccessKey()
    {
        return accessKey;
    }

    public void setAccessKey(char key)
    {
        accessKey = key;
    }
    
    public void setEnabled(boolean enabled)
    {
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
	
    /**
     * @param value If supplied, the CSS class to use for this OInput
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
	
    public void setStyle(String value)
    {
        style = value;
    }

    public String getStyle()
    {
        return style;
    }

    /**
     * Set the tab index for the OInput. The tab index is used when tabbing between fields.
     *
     * @param index The tab index.
     */
    public void setTabIndex(int index)
    {
        tabIndex = index;
    }

    public int getTabIndex()
    {
        return tabIndex;
    }

    public String getOnBlur()
    {
        return onBlur;
    }

    public void setOnBlur(String value)
    {
        onBlur = value;
    }

    public String getOnFocus()
    {
        return onFocus;
    }

    public void setOnFocus(String value)
    {
        onFocus = value;
    }

    public String getOnChange()
    {
        return onChange;
    }

    public void setOnChange(String value)
    {
        onChange = value;
    }
    
    public String getOnSelect()
    {
        return onSelect;
    }

    public void setOnSelect(String value)
    {
        onSelect = value;
    }

    public String getOnKeyPress()
    {
        return onKeyPress;
    }

    public void setOnKeyPress(String value)
    {
        onKeyPress = value;
    }

    public String getOnKeyUp()
    {
        return onKeyUp;
    }

    public void setOnKeyUp(String value)
    {
        onKeyUp = value;
    }

    public String getOnKeyDown()
    {
        return onKeyDown;
    }

    public void setOnKeyDown(String value)
    {
        onKeyDown = value;
    }

    public String getOnClick()
    {
        return onClick;
    }

    public void setOnClick(String value)
    {
        onClick = value;
    }

    public String getOnDblClick()
    {
        return onDblClick;
    }

    public void setOnDblClick(String value)
    {
        onDblClick = value;
    }

    public String getOnMouseDown()
    {
        return onMouseDown;
    }

    public void setOnMouseDown(String value)
    {
        onMouseDown = value;
    }

    public String getOnMouseUp()
    {
        return onMouseUp;
    }

    public void setOnMouseUp(String value)
    {
        onMouseUp = value;
    }

    public String getOnMoseOver()
    {
        return onMouseOver;
    }

    public void setOnMouseOver(String value)
    {
        onMouseOver = value;
    }

    public String getMouseOut()
    {
        return onMouseOut;
    }

    public void setOnMouseOut(String value)
    {
        onMouseOut = value;
    }

    public String getOnMouseMove()
    {
        return onMouseMove;
    }

    public void setOnMouseMove(String value)
    {
        onMouseMove = value;
    }

    public void setExtraAttribute(String key, String value)
    {
        if (extraAttributeMap == null) {
            extraAttributeMap = new LinkedHashMap();
        }

        extraAttributeMap.put(key, value);
    }

    public String getExtraAttribute(String key)
    {
        if (extraAttributeMap != null) {
            return (String) extraAttributeMap.get(key);
        }
        else {
            return null;
        }
    }

    public String getAttributesString()
    {
        StringBuffer attributes = new StringBuffer();
        if (title != null) {
            attributes.append(" title='" + title.replace("'", "&#39;") + "'");
        }

        if (!enabled) {
            attributes.append(" disabled='disabled'");
        }

        if (stylesheetClass != null) {
            attributes.append(" class='" + getStylesheetClass() + "'");
        }

        if (style != null) {
            attributes.append(" style='" + getStyle() + "'");
        }

        if (getAccessKey() != '\u0000') {
            attributes.append(" accesskey='" + getAccessKey() + "'");
        }

        if (getTabIndex() != 0) {
            attributes.append(" tabindex='" + getTabIndex() + "'");
        }

        if (onBlur != null) {
            attributes.append(" onblur='" + onBlur + "'");
        }                

        if (onFocus != null) {
            attributes.append(" onfocus='" + onFocus + "'");
        }                

        if (onClick != null) {
            attributes.append(" onclick='" + onClick + "'");
        }

        if (onDblClick != null) {
            attributes.append(" ondblclick='" + onDblClick + "'");
        }

        if (onChange != null) {
            attributes.append(" onchange='" + onChange + "'");
        }
        
        if (onSelect != null) {
            attributes.append(" onselect='" + onSelect + "'");
        }

        if (onKeyPress != null) {
            attributes.append(" onkeypress='" + onKeyPress + "'");
        }
        
        if (onKeyUp != null) {
            attributes.append(" onkeyup='" + onKeyUp + "'");
        }

        if (onKeyDown != null) {
            attributes.append(" onkeydown='" + onKeyDown + "'");
        }

        if (onMouseUp != null) {
            attributes.append(" onmouseup='" + onMouseUp + "'");
        }

        if (onMouseDown != null) {
            attributes.append(" onmousedown='" + onMouseDown + "'");
        }

        if (onMouseOver != null) {
            attributes.append(" onmouseover='" + onMouseOver + "'");
        }
        
        if (onMouseOut != null) {
            attributes.append(" onmouseout='" + onMouseOut + "'");
        }
        
        if (onMouseMove != null) {
            attributes.append(" onmousemove='" + onMouseMove + "'");
        }

        String extra = getExtraAttributes();
		if (extra != null) {
			attributes.append(" ").append(extra);
		}

		return attributes.toString();
    }

	String getExtraAttributes()
	{	
            if (extraAttributeMap != null) {
                StringBuilder attributes = new StringBuilder();
                for (Iterator<?> iter = extraAttributeMap.keySet().iterator(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    if (attributes.length() > 0) {
                            attributes.append(" ");
                    }
                    attributes.append(key + "='" + extraAttributeMap.get(key) + "'");
                }

                return attributes.toString();
            }

            return null;
	}
}
