/*
 * Shows an output template's name in a text input, editable only in mode 2. initValueFromPolicy
 * reads the name through getPolicyAsOutputTemplate and storeSelf writes the input's text back the
 * same way. The policy must therefore implement OutputTemplate; otherwise the cast helper logs a
 * warning and returns null.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a default widget which shows information about its content
 * and lets the user change that information when in editor mode.
 */
@SuppressWarnings("serial")
public class ODefaultOutputTemplatePolicyWidget extends OAbstractPolicyWidget
	implements Editor, Viewer
{
    protected static final String CLASS = ODefaultOutputTemplatePolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    private OTextInput nameField;
    
    @Override
	public void initSelf(OrchidContext oc) throws OrchidException
    {
        nameField = new OTextInput();
        addAndInitChild(oc, nameField);
        
		// Only handle editing in editor mode.
		if (getContentSession().getMode() != 2) {
			nameField.setEditable(false);
		}
    }
    
    /**
     * Catches a failed cast so the actual policy class and the expected interface are logged
     * before null is returned.
     */
    protected OutputTemplate getPolicyAsOutputTemplate() {
        try {
            return (OutputTemplate)getPolicy();
        }
        catch (ClassCastException cce) {
            logger.logp(
                Level.WARNING, CLASS, "getPolicyAsOutputTemplate",
                "Wrong policy class, got " + getPolicy().getClass().getName() +
                " expected " + OutputTemplate.class.getName(), cce);
            return null;
        }
    }
    
    @Override
	public void initValueFromPolicy() throws CMException
    {
        OutputTemplate thePolicy = getPolicyAsOutputTemplate();
        
    	nameField.setText(thePolicy.getName());
    }

    @Override
	public void storeSelf() throws CMException
    {
        OutputTemplate thePolicy = getPolicyAsOutputTemplate();
        
        // The name is set through the OutputTemplate interface, not through getContent().
        thePolicy.setName(nameField.getText());
    }

    @Override
	public void releaseSelf()
    {
    	// Releases the inherited state first, then drops the input reference; initSelf creates a
    	// new input.
    	super.releaseSelf();
        nameField = null;
    }

    @Override
	public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device device = oc.getDevice();
        
        // The heading is a fixed English 'Name' and the fieldset has no class.
        device.println("<fieldset><h2>");
        device.println("Name");
        device.println("</h2>");
        nameField.render(oc);
        device.println("</fieldset>");
    }
}
