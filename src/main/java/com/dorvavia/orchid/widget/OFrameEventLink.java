package com.dorvavia.orchid.widget;

import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

@PublicApi
public class OFrameEventLink
    extends OWidgetBase 
{
    private static final long serialVersionUID = 1L;

	/** The class of this object. */
    protected static String CLASS = OFrameEventLink.class.getName();

    /** If the link is clicked, this event is posted. */
    private EventData eventData;
    
    /** The javascript snippet used to post the given event data. */
    protected String jsFunctionCall;
    
    /** If the link should be enabled or disabled. */
    private boolean enabled = true;
    
    /** The label shown in the link. */
    protected String label;

    private boolean htmlEncodeNonASCII;

    private boolean htmlEncode = true;

    /** Access key for the link. The user can hit ALT+key to access the link. */
    protected char accessKey;

    protected String title = null;

    protected String stylesheetClass = null;

    private String style;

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
    
    public String getLabel()
    {
        return label;
    }
    
    public void setLabel(String label)
    {
        this.label = label;
    }
    
    public void setEnabled(boolean enabled)
    {
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
    
    public char getAccessKey()
    {
        return accessKey;
    }
    
    public void setAccessKey(char key)
    {
        accessKey = key;
    }

    public void setStyle(String value)
    {
        style = value;
    }

    public String getStyle()
    {
        return style;
    }

    public void setTabIndex(int index)
    {
        tabIndex = index;
    }

    public int getTabIndex()
    {
        return tabIndex;
    }

    public void setHtmlEncode(boolean b)
    {
        htmlEncode = b;
    }

    public boolean getHtmlEncode()
    {
        return htmlEncode;
    }

    public void setHtmlEncodeNonASCII(boolean b)
    {
        htmlEncodeNonASCII = b;
    }

    public boolean getHtmlEncodeNonASCII ()
    {
        return htmlEncodeNonASCII;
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
        
        if (extraAttributeMap != null) {
            Iterator iter = extraAttributeMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                attributes.append(" " + key + "='" + extraAttributeMap.get(key) + "'");
            }
        }
        
        return attributes.toString();
    }

    /** Post this event when the link is clicked. */
    public void setEventData(EventData eventData)
    {
        this.eventData = eventData;

        if (eventData != null) {
            OJavaScriptFunction function = new OJavaScriptFunction();
            
            EventDataCodec.EncodeResult result = EventDataCodec.encodeJS(eventData);
            
            String jsFunctionDef = result.getJSS();
            jsFunctionCall = result.getJSC();
            String functionName = result.getFunctionName();
            
            function.setFunction(functionName, jsFunctionDef);

            // Add the new function to the tree's javascript widget.
            OJavaScript script = (OJavaScript)getTree().getWidget("javascript");
            script.addFunction(function);
        }
    }
    
    public EventData getEventData()
    {
        return eventData;
    }

    /**
     * Set the stylesheet class to use for this link.
     *
     * @param value If supplied, the CSS class to use for this link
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
    
    /** Set the title of the link. */
    public void setTitle(String value)
    {
        this.title = value;
    }

    public String getTitle()
    {
        return title;
    }
    
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        
        if (isEnabled() && jsFunctionCall != null) {
            device.print("<a href='javascript:" + jsFunctionCall);
            device.print("'");
            device.print(" id='" + getCompoundId() + "'");
            device.print(getAttributesString());
        
            device.print(">");
            if (htmlEncode) {
                device.print(CharConv.getCharConv(false, htmlEncodeNonASCII, false).toHTML(label));
            }
            else {
                device.print(label);
            }
            device.println("</a>");
        } else {
            device.print("<span");
            if (title != null) {
                device.print(" title='" + title.replace("'", "&#39;") + "'");
            }
            device.print(">");
            if (htmlEncode) {
                device.print(CharConv.getCharConv(false, htmlEncodeNonASCII, false).toHTML(label));
            }
            else {
                device.print(label);
            }
            device.print("</span>");
        }
    }
}
