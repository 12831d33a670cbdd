package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * An input for passwords. 
 * Renders as &lt;input type='password'&gt;.
 * Use the setValue and getPassword methods  to set and get values.
 */
@PublicApi
public class OPasswordInput extends OInput {
    protected final static String CLASS = OPasswordInput.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    private int size = -1;

    /**
     * Returns the entered value.
     */
    public String getPassword() {
        return getValue();
    }

    /**
     * Sets the entered value.
     */
    public void setPassword(String password) {
        setValue(password);
    }

    /**
     * Sets the initial size of the input.
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Returns the initial size of the input.
     */
    public int getSize() {
        return size;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        device.print("<input type='password' name='" + getName() + "'");
        device.print(" id='" + getName() + "'");

        // The previous value is not written back into the page.
        String value = getValue();
        if (value != null) {
            device.print(" value=''");
        }

        if (size > 0) {
            device.print(" size='" + size + "'");
        }

        device.print(getAttributesString());
        device.print(" />");
    }

    private static String escapeAttribute(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&#39;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
