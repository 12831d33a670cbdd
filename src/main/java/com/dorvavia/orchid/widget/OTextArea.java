/*
 * Renders a multi-line text input as an HTML textarea. The rows, cols, name, id, read-only flag,
 * inline style and extra attributes come from the widget's settings, and the current value is
 * escaped and written as the element body. getText and setText delegate to the inherited value, so
 * they always agree with getValue and setValue.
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
 *  Widget for multi-line text input, rendered as a textarea.
 */
@PublicApi
public class OTextArea extends OInput {
    protected static final String CLASS = OTextArea.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Rows and columns default to zero when never set, and localRender writes both
     * unconditionally, so an unconfigured widget renders rows='0' cols='0'.
     */
    private int rows;
    private int columns;
    /**
     * Defaults to true; the readonly attribute is written only when this is false.
     */
    private boolean editable = true;
    
    /**
     * Returns text: same as getValue()
     * @return the text
     */
    public String getText() {
        return getValue();
    }

    /**
     * Sets the text: same as setValue()
     * @param text
     */
    public void setText(String text) {
        setValue(text);
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }
    
    public void localRender(OrchidContext oc)
    throws IOException, OrchidException {
        Device device = oc.getDevice();
        // Name and id both come from getName(), so the element can be located on the client by
        // either attribute.
        device.print("<textarea rows='" + rows + "' cols='" + columns + "' name='" + getName() + "'");
        device.print(" id='"+getName()+"'");
        if (!editable)
            device.print(" readonly='readonly'");
        
        if (getStyle() != null) {
            device.print(" style='" + getStyle() + "'");
        }
        device.print(getAttributesString());

        device.print(">");

        // A null value leaves the body empty, so the textarea renders with no content rather than
        // the text null.
        String value = getValue();
        if (value != null) {
            value = WidgetUtil.escapeString(value);
            device.print(value);
        }

        device.print("</textarea>");
    }

}
