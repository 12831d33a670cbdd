/*
 * A text field for a localization variant value that turns read-only once a value exists, so the
 * value can be set only once and is never overwritten afterwards.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;
import java.util.logging.Logger;

public class OLocalizationVariantPolicyWidget 
    extends OTextInputPolicyWidget
{
    protected final static String CLASS =
        OExternalIdPolicyWidget.class.getName();
    protected final static Logger logger =
        Logger.getLogger(CLASS);
    

    /**
     * With a null default, new content starts with no value and the field stays editable.
     */
    protected String getDefaultValue() {
        return null;
    }

    public void initValueFromPolicy()
        throws CMException
    {
        super.initValueFromPolicy();
        
        if (textInputWidget.getText() != null) {
            textInputWidget.setEditable(false);
        }
    }

    /**
     * An empty string is stored as null, and nothing is stored once the field is read-only, so an
     * existing value is kept.
     */
    public void storeSelf() throws CMException
    {
        String value = getValue();
        if (value != null && value.length() == 0)
            value = null;
        if (textInputWidget.isEditable()) {
            getSingleValued().setValue(value);
        }
    }
    
    public void localRender(OrchidContext oc)
            throws OrchidException, IOException {
        Device device = oc.getDevice();

        // A localized warning and a line break are printed above the text field.
        device.printLocalized("cm.field.ExternalId.warning");
        device.println("<br />");

        textInputWidget.render(oc);
    }
}
