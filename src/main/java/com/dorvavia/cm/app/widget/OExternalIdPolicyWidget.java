/*
 * Text input for an external id. The field is locked once it holds a value, an empty entry is
 * stored as null, and a localized warning is printed above the input.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Logger;

@PublicApi
public class OExternalIdPolicyWidget extends OTextInputPolicyWidget
{
    protected final static String CLASS = OExternalIdPolicyWidget.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    @Override
    protected String getDefaultValue()
    {
        // With a null default, a new object's field starts empty, so the lock in
        // initValueFromPolicy only applies to ids already loaded.
        return null;
    }

    
    @Override
    public void initValueFromPolicy() throws CMException
    {
        super.initValueFromPolicy();
        
        // Existing externalIds are not editable.
        if(textInputWidget.getText() != null) {
            // Locking here makes storeSelf skip the write, so a loaded id is never overwritten
            // from this widget.
            textInputWidget.setEditable(false);
        }
    }
    
    @Override
    public void storeSelf() throws CMException
    {
        String value = getValue();

        // An empty string is stored as null.
        if(value != null && value.length() == 0) {
            value = null;
        }
        
        // Only set the externalId if it was editable.
        if (textInputWidget.isEditable()) {
            getSingleValued().setValue(value);
        }
    }

    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device device = oc.getDevice();
        
        // The warning is printed on every render, whether or not the input is editable.
        device.printLocalized("cm.field.ExternalId.warning");
        device.println("<br />");
        
        textInputWidget.render(oc);
    }
}
