/*
 * A button widget whose value doubles as its label, rendered as a button element from a set of
 * plain properties. Setters only store values. getAttributesString turns each property that
 * differs from its default into a quoted attribute. localRender writes name, id, value and type,
 * then that attribute string, then either the child widgets or the value as the button content.
 * checkValues returns false for any input.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

@PublicApi
public class OButton extends OValueWidgetImpl {
    protected final static String CLASS = OButton.class.getName();
    protected final static Logger logger = Logger.getLogger( CLASS );
    /**
     * Default "button", so under standard HTML the element does not submit a form unless the type
     * is set to "submit".
     */
    private String type = "button";
    /**
     * The char default of 0 means no accesskey attribute is written.
     */
    private char accessKey;
    private String title = null;
    private boolean enabled = true;
    private String stylesheetClass = null;
    /**
     * 0 counts as unset and is left out. Any other value, negative or positive, is written as
     * tabindex.
     */
    private int tabIndex = 0;
    private String onBlur = null;
    private String onClick = null;
    private String onDblClick = null;
    private String onMouseDown = null;
    private String onMouseUp = null;
    private String onMouseOver = null;
    private String onMouseOut = null;
    private String onMouseMove = null;
    private String onKeyPress = null;
    private String onKeyUp = null;
    private String onKeyDown = null;
    private String onFocus = null;
    /**
     * Created on the first setExtraAttribute call. LinkedHashMap keeps output in insertion order,
     * and a repeated key replaces its value without moving its position.
     */
    private LinkedHashMap extraAttributeMap;

    /**
     * Set the label of the button
     * - same thing as <code>setValue</code>
     */
    public void setLabel(String label) {
        // Label and value are one field, so setting the label also changes the value attribute and
        // the default content.
        setValue(label);
    }


    /**
     * Return the label of the button
     * - same thing as <code>getValue</code>
     */
    public String getLabel() {
        return getValue();
    }
    
    /**
     * Set the title of the button
     */
    public void setTitle(String value) { this.title = value; }
    
    /**
     * Get the title of the button
     */
    public String getTitle() { return title; }
    
    
    /**
     * Set the type of button
     * Standard values: submit, reset, button (default)
     */
    public void setType(String type) {
        this.type = type;
    }



    /**
     * Get the type of button
     */
    public String getType() {
        return type;
    }



    public char getAccessKey()
    {
            return accessKey;
    }



    public void setAccessKey(char key)
    {
            accessKey = key;
    }



    /**
     * Whether the button should be enabled or not
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }




    
    /**
     * Whether the button should be enabled or not
     */
    public boolean isEnabled() {
        return enabled;
    }

    
    /**
     * Set the stylesheet class
     */
    public void setStylesheetClass(String value) {
        this.stylesheetClass = value;
    }

    
    /**
     * Get the stylesheet class
     */
    public String getStylesheetClass() {
        return stylesheetClass;
    }


    /**
     * Set the tab index for this widget.
     * Default is 0
     */
    public void setTabIndex(int index) {
        this.tabIndex = index;
    }
    
    
    /**
     * Get the tab index for this widget.
     */
    public int getTabIndex() {
        return tabIndex;
    }

    
    public String getOnBlur() { return onBlur;  }
    public void setOnBlur(String value) { this.onBlur = value; }

    public String getOnFocus() { return onFocus; }
    public void setOnFocus(String value) { this.onFocus = value; }

    public String getOnKeyPress() { return onKeyPress;  }
    public void setOnKeyPress(String value) { this.onKeyPress = value; }

    public String getOnKeyUp() { return onKeyUp;  }
    public void setOnKeyUp(String value) { this.onKeyUp = value; }

    public String getOnKeyDown() { return onKeyDown;  }
    public void setOnKeyDown(String value) { this.onKeyDown = value; }
    
    public String getOnClick() { return onClick;  }
    public void setOnClick(String value) { this.onClick = value; }

    public String getOnDblClick() { return onDblClick;  }
    public void setOnDblClick(String value) { this.onDblClick = value; }

    public String getOnMouseDown() { return onMouseDown; }
    public void setOnMouseDown(String value) { this.onMouseDown = value; }

    public String getOnMouseUp() { return onMouseUp; }
    public void setOnMouseUp(String value) { this.onMouseUp = value; }

    public String getOnMouseOver() { return onMouseOver; }
    public void setOnMouseOver(String value) { this.onMouseOver = value; }

    public String getOnMouseOut() { return onMouseOut; }
    public void setOnMouseOut(String value) { this.onMouseOut = value; }

    public String getOnMouseMove() { return onMouseMove; }
    public void setOnMouseMove(String value) { this.onMouseMove = value; }
    
    public void setExtraAttribute(String key, String value) {
        if (extraAttributeMap == null) {
            extraAttributeMap = new LinkedHashMap();
        }

        extraAttributeMap.put(key, value);
    }

    /**
     * Returns null both when the map was never created and when the key is absent.
     */
    public String getExtraAttribute(String key) { 
        if (extraAttributeMap != null) {
            return (String) extraAttributeMap.get(key);
        } 
        else {
            return null;
        }
    }

    /**
     * Builds attributes in a fixed order: title, disabled, class, accesskey, tabindex, the event
     * handlers, then extra attributes. Each entry starts with a space so the result can follow
     * other text directly; an empty string means none are set.
     */
    public String getAttributesString() {
        StringBuffer attributes = new StringBuffer();

        // Only the title gets its single quotes replaced with &#39;. The other values are inserted
        // as given.
        if (getTitle() != null)
            attributes.append(" title='" + getTitle().replace("'", "&#39;") + "'");

        // Written only when disabled, since the attribute's presence alone disables the button.
        if (!isEnabled())
            attributes.append(" disabled='disabled'");

        if (getStylesheetClass() != null)
            attributes.append(" class='" + getStylesheetClass() + "'");

        // Example: setAccessKey('s') adds accesskey='s', while the default char 0 adds nothing.
        if (getAccessKey() != 0)
            attributes.append(" accesskey='" + getAccessKey() + "'");

        if (getTabIndex() != 0)
            attributes.append(" tabindex='" + getTabIndex() + "'");

        if (getOnBlur() != null)
            attributes.append(" onblur='" + getOnBlur() + "'");

        if (getOnFocus() != null)
            attributes.append(" onfocus='" + getOnFocus() + "'");

        if (getOnClick() != null)
            attributes.append(" onclick='" + getOnClick() + "'");

        if (getOnDblClick() != null)
            attributes.append(" ondblclick='" + getOnDblClick() + "'");

        if (getOnKeyPress() != null)
            attributes.append(" onkeypress='" + getOnKeyPress() + "'");

        if (getOnKeyUp() != null)
            attributes.append(" onkeyup='" + getOnKeyUp() + "'");

        if (getOnKeyDown() != null)
            attributes.append(" onkeydown='" + getOnKeyDown() + "'");

        if (getOnMouseUp() != null)
            attributes.append(" onmouseup='" + getOnMouseUp() + "'");

        if (getOnMouseDown() != null)
            attributes.append(" onmousedown='" + getOnMouseDown() + "'");

        if (getOnMouseOver() != null)
            attributes.append(" onmouseover='" + getOnMouseOver() + "'");

        if (getOnMouseOut() != null)
            attributes.append(" onmouseout='" + getOnMouseOut() + "'");

        if (getOnMouseMove() != null)
            attributes.append(" onmousemove='" + getOnMouseMove() + "'");

        // Extra attributes come out in insertion order. For example, setting "data-x" to "1" and
        // then "aria-label" to "Go" yields data-x='1' aria-label='Go'.
        if (extraAttributeMap != null) {
            for (Iterator iter = extraAttributeMap.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                
                attributes.append(" " + key + "='" + extraAttributeMap.get(key) + "'");
            }
        }

        return attributes.toString();
    }

    public boolean checkValues(OrchidContext orchidContext, String[] values) {
        return false;
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        device.print("<button ");

        // getName is used for both the name and the id attributes.
        device.print(" name='" + getName() + "'");
        device.print(" id='" + getName() + "'");
        device.print(" value='" + getValue() + "'");
        device.print(" type='" + getType() + "'");

        device.print(getAttributesString());

        device.print(">");


        // Child widgets, when present, replace the value as the button content. The value
        // attribute is printed either way.
        if(getChildren().hasNext()) {
            renderChildren(oc);
        } else {
            // without children, the value is rendered as the label
            device.print(getValue());
        }


        device.print("</button>");
    }
}
