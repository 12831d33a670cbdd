/*
 * Holds the common HTML attributes of an element widget (title, class, inline style, access key,
 * tab index, script handlers for focus, key and mouse events, and any number of extra name/value
 * pairs) and turns them into one attribute string for a tag. Setters and getters only store and
 * return values. getAttributesString reads them back in a fixed order, skips those left unset, and
 * passes each value through escapeAttribute before writing it.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.LinkedHashMap;

@PublicApi
public abstract class OElementBase extends OWidgetBase {
    /**
     * The char value 0, the default, means no access key, and getAttributesString leaves the
     * attribute out in that case.
     */
    private char accessKey;
    private String title;
    private String stylesheetClass;
    private String style;
    /**
     * Zero means unset: getAttributesString omits tabindex at 0, so an explicit tabindex of 0
     * cannot be rendered, while a negative value such as -1 is written as tabindex='-1'.
     */
    private int tabIndex = 0;
    /**
     * Each onXxx field holds script text for the matching event attribute, and null leaves that
     * attribute out.
     */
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
    /**
     * Created on the first setExtraAttribute call, so it stays null for elements without extras.
     * As a LinkedHashMap it keeps keys in the order they were first set, and setting a key again
     * replaces its value without moving it.
     */
    private LinkedHashMap extraAttributeMap;

    public void setTitle(String value) {
        this.title = value;
    }

    public String getTitle() {
        return this.title;
    }

    public char getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(char key) {
        accessKey = key;
    }

    public void setStylesheetClass(String value) {
        this.stylesheetClass = value;
    }

    public String getStylesheetClass() {
        return this.stylesheetClass;
    }

    public void setStyle(String value) {
        this.style = value;
    }

    public String getStyle() {
        return this.style;
    }

    public void setTabIndex(int index) {
        this.tabIndex = index;
    }

    public int getTabIndex() {
        return this.tabIndex;
    }

    public String getOnBlur() {
        return onBlur;
    }

    public void setOnBlur(String value) {
        onBlur = value;
    }

    public String getOnFocus() {
        return onFocus;
    }

    public void setOnFocus(String value) {
        onFocus = value;
    }

    public String getOnChange() {
        return onChange;
    }

    public void setOnChange(String value) {
        onChange = value;
    }

    public String getOnSelect() {
        return onSelect;
    }

    public void setOnSelect(String value) {
        onSelect = value;
    }

    public String getOnKeyPress() {
        return onKeyPress;
    }

    public void setOnKeyPress(String value) {
        onKeyPress = value;
    }

    public String getOnKeyUp() {
        return onKeyUp;
    }

    public void setOnKeyUp(String value) {
        onKeyUp = value;
    }

    public String getOnKeyDown() {
        return onKeyDown;
    }

    public void setOnKeyDown(String value) {
        onKeyDown = value;
    }

    public String getOnClick() {
        return onClick;
    }

    public void setOnClick(String value) {
        onClick = value;
    }

    public String getOnDblClick() {
        return onDblClick;
    }

    public void setOnDblClick(String value) {
        onDblClick = value;
    }

    public String getOnMouseDown() {
        return onMouseDown;
    }

    public void setOnMouseDown(String value) {
        onMouseDown = value;
    }

    public String getOnMouseUp() {
        return onMouseUp;
    }

    public void setOnMouseUp(String value) {
        onMouseUp = value;
    }

    public String getOnMoseOver() {
        return onMouseOver;
    }

    public void setOnMouseOver(String value) {
        onMouseOver = value;
    }

    public String getMouseOut() {
        return onMouseOut;
    }

    public void setOnMouseOut(String value) {
        onMouseOut = value;
    }

    public String getOnMouseMove() {
        return onMouseMove;
    }

    public void setOnMouseMove(String value) {
        onMouseMove = value;
    }

    /**
     * A null value is stored as given, and getAttributesString turns it into the text null through
     * String.valueOf, so setExtraAttribute("k", null) renders k='null'.
     */
    public void setExtraAttribute(String key, String value) {
        if (extraAttributeMap == null)
            extraAttributeMap = new LinkedHashMap();

        extraAttributeMap.put(key, value);
    }

    /**
     * Returns null when no extras exist and also when the key is missing or was set to null, so
     * callers cannot tell these cases apart.
     */
    public String getExtraAttribute(String key) {
        if (extraAttributeMap != null)
            return (String) extraAttributeMap.get(key);
        else
            return null;
    }

    /**
     * Each attribute starts with a space and has its value single-quoted and escaped. The order is
     * fixed: standard attributes, then event handlers, then extras. For example, title a'b gives "
     * title='a&#39;b'". The result is an empty string when nothing is set.
     */
    public String getAttributesString() {
        StringBuffer attributes = new StringBuffer();

        // Class, style, access key and tab index are read through their getters, while the event
        // handlers below read the fields directly, so only those four reflect a subclass override.
        if (title != null) {
            attributes.append(" title='" + escapeAttribute(title) + "'");
        }
        if (stylesheetClass != null) {
            attributes.append(" class='" + escapeAttribute(getStylesheetClass()) + "'");
        }
        if (style != null) {
            attributes.append(" style='" + escapeAttribute(getStyle()) + "'");
        }
        if (getAccessKey() != 0) {
            attributes.append(" accesskey='" + escapeAttribute(String.valueOf(getAccessKey())) + "'");
        }
        if (getTabIndex() != 0) {
            // The int is written as is, since digits and a minus sign need no escaping.
            attributes.append(" tabindex='" + getTabIndex() + "'");
        }
        if (onBlur != null) {
            attributes.append(" onblur='" + escapeAttribute(onBlur) + "'");
        }
        if (onFocus != null) {
            attributes.append(" onfocus='" + escapeAttribute(onFocus) + "'");
        }
        if (onClick != null) {
            attributes.append(" onclick='" + escapeAttribute(onClick) + "'");
        }
        if (onDblClick != null) {
            attributes.append(" ondblclick='" + escapeAttribute(onDblClick) + "'");
        }
        if (onChange != null) {
            attributes.append(" onchange='" + escapeAttribute(onChange) + "'");
        }
        if (onSelect != null) {
            attributes.append(" onselect='" + escapeAttribute(onSelect) + "'");
        }
        if (onKeyPress != null) {
            attributes.append(" onkeypress='" + escapeAttribute(onKeyPress) + "'");
        }
        if (onKeyUp != null) {
            attributes.append(" onkeyup='" + escapeAttribute(onKeyUp) + "'");
        }
        if (onKeyDown != null) {
            attributes.append(" onkeydown='" + escapeAttribute(onKeyDown) + "'");
        }
        if (onMouseUp != null) {
            attributes.append(" onmouseup='" + escapeAttribute(onMouseUp) + "'");
        }
        if (onMouseDown != null) {
            attributes.append(" onmousedown='" + escapeAttribute(onMouseDown) + "'");
        }
        if (onMouseOver != null) {
            attributes.append(" onmouseover='" + escapeAttribute(onMouseOver) + "'");
        }
        if (onMouseOut != null) {
            attributes.append(" onmouseout='" + escapeAttribute(onMouseOut) + "'");
        }
        if (onMouseMove != null) {
            attributes.append(" onmousemove='" + escapeAttribute(onMouseMove) + "'");
        }

        // Extras come last, in the map's insertion order; for example, setting width then height
        // gives " width='…' height='…'" after every standard attribute.
        if (extraAttributeMap != null) {
            Iterator iter = extraAttributeMap.keySet().iterator();

            while (iter.hasNext()) {
                String key = (String) iter.next();
                attributes.append(" " + key + "='" + escapeAttribute(String.valueOf(extraAttributeMap.get(key))) + "'");
            }
        }

        return attributes.toString();
    }

    /**
     * Escapes both quote kinds and the HTML markup characters, so a value cannot end its quoted
     * attribute. The text is scanned one char at a time, so output is never escaped twice. For
     * example, a<b&c becomes a&lt;b&amp;c. The value must not be null; every caller checks first.
     */
    private static String escapeAttribute(String value) {
        // The starting capacity is only the input length; each replaced char adds three to five
        // chars, and the buffer grows as needed.
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only these five chars are replaced; every other char, non-ASCII text included, is
            // copied unchanged.
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                // The apostrophe matters most here because getAttributesString wraps every value
                // in single quotes.
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
