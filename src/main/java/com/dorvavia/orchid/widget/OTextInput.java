/*
 * Renders a single-line text field as an HTML input of type text. The current value is escaped
 * into its value attribute, and the readonly, size, maxlength, style and extra attributes are
 * added when set. getText and setText delegate to the inherited value.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * A text input.
 */
@PublicApi
public class OTextInput extends OInput {
    protected static final String CLASS = OTextInput.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    private boolean editable = true;
    /**
     * Both start at -1 to mean unset; localRender writes each only when it is greater than zero,
     * so setSize(20) yields size='20' while 0 or any negative value leaves the attribute out.
     */
    private int size = -1;
    private int maxLength = -1;

    /**
     * Returns the text. Equivalent to <code>getValue()</code>
     * @return (same as getValue())
     */
    public String getText() {
        return getValue();
    }
    
    /**
     * Sets the text. Equivalent to <code>setValue()</code>.
     * @param text
     */
    public void setText(String text) {
        setValue(text);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setSize (int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void localRender(OrchidContext oc)
    throws IOException, OrchidException {
        Device device = oc.getDevice();
        device.print("<input type='text' name='" + getName() + "'");

        String value = getValue();
        // The id repeats the name, so the field can be found by either attribute on the client.
        device.print(" id='"+getName()+"'");
        // With a null value the value attribute is omitted entirely and the field renders empty.
        if (value != null) {
            value = WidgetUtil.escapeString(value);

            device.print(" value='" + value + "'");
        }

        if (!editable) {
            device.print(" readonly='readonly'");
        }

        if (size > 0) {
            device.print(" size='" + size + "'");
        }

        if (maxLength > 0) {
            device.print(" maxlength='" + maxLength + "'");
        }

        if (getStyle() != null) {
            device.print(" style='" + getStyle() + "'");
        }
        device.print(getAttributesString());

        // The input element has no body, so it is closed with a self-closing tag.
        device.print(" />");
     }
}
