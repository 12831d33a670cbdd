/*
 * Renders a hidden form input that holds the inherited widget value. getText and setText read and
 * write that same value, so the two pairs of accessors are interchangeable. isEnabled reports true
 * whatever has been set elsewhere.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public class OHidden extends OValueWidgetImpl
{
    public boolean isEnabled()
    {
        return true;
    }
    
    public String getText()
    {
        return getValue();
    }
    
    public void setText(String text)
    {
        setValue(text);
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        device.print("<input type='hidden' name='" + getName() + "' id='" + getCompoundId() + "' value='");
        
        String value = getValue();
        
        // A null value gives an empty value attribute, value='', so the tag is still well formed.
        if (value != null) {
            device.print(encodeAttributeValue(value));            
        }

        device.print("' />");
    }

    /**
     * Scans the string one character at a time and writes each character out once, so an entity it
     * has just produced is never escaped again; for example "a'b&c" becomes "a&#39;b&amp;c".
     */
    private static String encodeAttributeValue(String value)
    {
        StringBuilder encoded = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': encoded.append("&amp;"); break;
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '"': encoded.append("&quot;"); break;
                case '\'': encoded.append("&#39;"); break;
                default: encoded.append(c);
            }
        }
        return encoded.toString();
    }
}
