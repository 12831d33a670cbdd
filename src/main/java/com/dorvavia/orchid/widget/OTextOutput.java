/*
 * Renders text as an HTML span whose id is the widget's compound id and whose class always starts
 * with p_textOutput, followed by an optional title, inline style and free-form extra attributes.
 * The body text is HTML-encoded by default through CharConv, and encoding of non-ASCII characters
 * is a separate opt-in. getJSElementId and getJSValue build JavaScript expressions that find the
 * same span by its compound id, so the id written in localRender is the one the client reads.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Renders text enclosed in a &lt;span&gt; tag.
 */

@PublicApi
public class OTextOutput extends OWidgetBase {
    private String stylesheetClass = null;
    private String style = null;
    private String text;
    private String title;
    private boolean htmlEncode = true;
    private boolean htmlEncodeNonASCII = false;

    /**
     * Created lazily on the first setExtraAttribute call. Being a LinkedHashMap, it renders
     * attributes in the order their keys were first set, and setting an existing key replaces the
     * value without moving it.
     */
    private LinkedHashMap extraAttributeMap;

    public OTextOutput() {
    }

    public OTextOutput(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the stylesheet class.
     * @param value
     */
    public void setStylesheetClass(String value) {
        this.stylesheetClass = value;
    }

    /**
     * Returns the stylesheet class.
     * @return (the stylesheet class)
     */
    public String getStylesheetClass() {
        return stylesheetClass;
    }

    public void setStyle(String value) {
        this.style = value;
    }

    public String getStyle() {
        return style;
    }

    public void setHtmlEncode(boolean htmlEncode) {
        this.htmlEncode = htmlEncode;
    }

    public boolean getHtmlEncode() {
        return htmlEncode;
    }

    public void setHtmlEncodeNonASCII(boolean htmlEncodeNonASCII) {
        this.htmlEncodeNonASCII = htmlEncodeNonASCII;
    }

    public boolean getHtmlEncodeNonASCII() {
        return htmlEncodeNonASCII;
    }

    public void setExtraAttribute(String key, String value) {
        if (extraAttributeMap == null) {
            extraAttributeMap = new LinkedHashMap<>();
        }

        extraAttributeMap.put(key, value);
    }

    /**
     * Returns null both when no extra attribute was ever set and when the key is absent.
     */
    public String getExtraAttribute(String key) {
        if (extraAttributeMap != null) {
            return (String) extraAttributeMap.get(key);
        } else {
            return null;
        }
    }

    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        Device device = oc.getDevice();

        device.print("<span id='" + getCompoundId() + "' class='p_textOutput");

        // The class attribute opened above is closed in either branch, so stylesheetClass 'big'
        // gives class='p_textOutput big' and null gives class='p_textOutput'.
        if (stylesheetClass != null) {
            device.print(" " + stylesheetClass + "'");
        } else {
            device.print("'");
        }

        // Only the title goes through CharConv here; the style and the extra attribute values are
        // printed as given.
        if (title != null) {
            device.print(" title='" + CharConv.CC.toHTML(title) + "'");
        }

        if (style != null) {
            device.print(" style='" + style + "'");
        }

        if (extraAttributeMap != null) {
            Iterator iter = extraAttributeMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();

                device.print(" " + key + "='" + extraAttributeMap.get(key) + "'");
            }
        }

        device.print(">");

        // When htmlEncode is false, the text is printed unchanged, so any markup in it reaches the
        // page as markup.
        if (htmlEncode) {
            device.print(CharConv.getCharConv(true, htmlEncodeNonASCII, false).toHTML(text));
        } else {
            device.print(text);
        }

        device.println("</span>");
    }

    /**
     * Evaluates on the client to the span's first child node value, or to the empty string when
     * the span has no child or that value is empty.
     */
    public String getJSValue() throws OrchidException {
        return "(" + getJSElementId() + ".firstChild &&  " + 
               getJSElementId() + ".firstChild.nodeValue ) ?  " +
               getJSElementId() + ".firstChild.nodeValue : \"\" ";
    }

    public String getJSElementId() throws OrchidException {
        return "document.getElementById(\"" + getCompoundId() + "\")";
    }
}
