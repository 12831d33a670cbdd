/*
 * A checkbox widget that keeps its checked state in its value. Checked means the value equals
 * initialValue, and unchecked means the empty string. setInitialValue keeps the checked state when
 * initialValue changes. localRender prints initialValue as the value attribute and adds checked
 * only when the two match.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.logging.Logger;

@PublicApi
public class OCheckbox extends OInput {
    protected final static String CLASS = OCheckbox.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);


    /**
     * The value submitted when checked. It defaults to "true", so setChecked(true) stores "true".
     */
    private String initialValue = "true";
    
    
    public OCheckbox() {}
    
    public boolean isChecked() {
        return StringUtil.equals(getValue(), getInitialValue());
    }
    
    
    public void setChecked(boolean b) {
        setValue(b ? getInitialValue() : "");
    }
    
    
    public String getInitialValue() {
        return initialValue;
    }
    
    /**
     * This method sets the original value of the checkbox. 
     */
    public void setInitialValue(String newInitialValue) {
        // The state is read before the change, because isChecked compares against the old
        // initialValue. For example, a value of "true" with a switch to "yes" stores "yes" and
        // stays checked.
        boolean isChecked = isChecked();
        
        this.initialValue = newInitialValue;
 
        setChecked(isChecked);
    }
    
    /**
     * Returns a javascript expression which can be used on the client to 
     * read/write if this checkbox is checked.
     */
    public String getJSChecked() throws OrchidException {
        // Client-side expression on the element's checked property, usable for both reading and
        // assigning.
        return WidgetUtil.getJSElementId(this, null) + ".checked";
    }
    
    
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        
        device.print("<input type='checkbox' name='");
        device.print(getName());
        device.print("' value='");
        device.print(initialValue);
        device.print("' ");
        
        device.print(" id='");
        device.print(getName());
        device.print("'");
        
        // Example: with initialValue "true", a value of "true" prints checked='checked', while ""
        // or any other value does not.
        if (isChecked()) {
            device.print(" checked='checked'");
        }

        device.print(getAttributesString());

        device.print(" />");
    }
}
